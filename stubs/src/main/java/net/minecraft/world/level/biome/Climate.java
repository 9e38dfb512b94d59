// Stand-in for net.minecraft.world.level.biome.Climate, which can't be had here.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
    }
}
