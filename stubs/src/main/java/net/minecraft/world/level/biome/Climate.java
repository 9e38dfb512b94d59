// Stand-in for Minecraft's Climate: the climate a biome source is asked about (here only the seed it samples with).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static final class Sampler {
        /**
         * Holds just a seed, unlike Minecraft's sampler of noise functions.
         */
        private final long seed;

        public Sampler(long seed) {
            this.seed = seed;
        }
    }
}
