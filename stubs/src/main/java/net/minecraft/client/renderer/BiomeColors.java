// Stand-in for Minecraft's BiomeColors: grass tint at a position, from the climate (temperature, downfall) of the biomes around it.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class BiomeColors {
    private static final int DRY = 0xBFB755;
    private static final int LUSH = 0x47CD33;
    private static final int COLD = 0x80B497;

    /** The grass colour, averaged over the 3x3 columns around the position. */
    public static int getAverageGrassColor(Level level, BlockPos pos) {
        int r = 0;
        int g = 0;
        int b = 0;
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int color = grassColor(level.getBiome(pos.offset(dx, 0, dz)).value());
                r += color >> 16 & 255;
                g += color >> 8 & 255;
                b += color & 255;
                n++;
            }
        }
        return (r / n & 255) << 16 | (g / n & 255) << 8 | b / n & 255;
    }

    /** Cold biomes lean blue-green, warm dry ones yellow, warm wet ones deep green. */
    private static int grassColor(Biome biome) {
        // Minecraft looks the colour up in the grass colormap and honours biome overrides; this
        // mixes three fixed colours.
        float temperature = Math.clamp(biome.getBaseTemperature(), 0.0F, 1.0F);
        float wetness = Math.clamp(biome.getDownfall(), 0.0F, 1.0F) * temperature;
        int warm = mix(DRY, LUSH, wetness);
        return mix(COLD, warm, temperature);
    }

    private static int mix(int from, int to, float t) {
        int r = (int) ((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * t);
        int g = (int) ((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * t);
        int b = (int) ((from & 255) + ((to & 255) - (from & 255)) * t);
        return r << 16 | g << 8 | b;
    }
}
