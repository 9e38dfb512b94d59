// Stand-in for Minecraft's BiomeManager: finds the biome at a block from a source of noise biomes.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeManager {
    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
