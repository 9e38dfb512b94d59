// Stand-in for Minecraft's FeaturePlaceContext: where and with what a feature is placed (the level, the generator, the randomness, the spot, the settings).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    private final WorldGenLevel level;
    private final ChunkGenerator chunkGenerator;
    private final RandomSource random;
    private final BlockPos origin;
    /**
     * Stored, but this stub has no config() getter, which Minecraft's context has.
     */
    private final FC config;

    public FeaturePlaceContext(WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin, FC config) {
        this.level = level;
        this.chunkGenerator = chunkGenerator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public WorldGenLevel level() { return level; }
    public ChunkGenerator chunkGenerator() { return chunkGenerator; }
    public RandomSource random() { return random; }
    public BlockPos origin() { return origin; }
}
