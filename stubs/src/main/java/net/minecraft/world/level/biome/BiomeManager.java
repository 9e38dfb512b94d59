// Stand-in for net.minecraft.world.level.biome.BiomeManager, which can't be had here.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
