// Stand-in for Minecraft's BiomeResolver: gives the biome of a 4x4x4 cell at quart coordinates.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
