// Stand-in for Minecraft's RandomState: the seeded randomness a level's generator works with.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.seed = seed;
        this.sampler = new Climate.Sampler(seed);
    }

    public Climate.Sampler sampler() {
        return sampler;
    }
}
