/*
 * Decorates a quarter of the chunks it runs in with one or two soulglass clusters stuck to the
 * faces of amethyst blocks. place first rolls CHANCE. It then scans every column of the origin's
 * 16×16 chunk, from the worldgen surface height down DEPTH blocks, and collects each writable air
 * cell beside an amethyst block together with the face it touches, in two lists kept
 * index-aligned. Finally it draws clusters at random from those candidates and orients each one by
 * its stored face.
 */
package dev.arcana.magic.spirit;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * <p>Grows soulglass clusters on exposed amethyst blocks near the surface of a
 * chunk. Roughly one chunk in four gets one or two clusters.</p>
 */
public final class SoulglassSpires extends Feature<NoneFeatureConfiguration> {

    /**
     * Chance per call that any cluster is tried; a roll of 0.25 or more ends the call with false.
     */
    static final float CHANCE = 0.25f;
    /**
     * The cluster count is 1 + nextInt(MOST), so 1 or 2 while MOST is 2.
     */
    static final int MOST = 2;
    static final int DEPTH = 14;

    public SoulglassSpires() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        if (random.nextFloat() >= CHANCE) return false;

        // Clearing the low four bits rounds down to the chunk corner, also for negative
        // coordinates: x = -5 gives -16.
        int cx = context.origin().getX() & ~15;
        int cz = context.origin().getZ() & ~15;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        ArrayList<BlockPos> open = new ArrayList<>();
        ArrayList<Direction> faces = new ArrayList<>();

        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // Both ends are inclusive, so each column checks 15 levels, from the height itself
                // down to 14 below it.
                for (int y = top; y >= top - DEPTH; y--) {
                    pos.set(x, y, z);
                    if (!level.getBlockState(pos).is(Blocks.AMETHYST_BLOCK)) continue;
                    // only writable air faces (never below) can hold a cluster
                    for (Direction dir : Direction.values()) {
                        if (dir == Direction.DOWN) continue;
                        BlockPos at = pos.relative(dir);
                        if (level.ensureCanWrite(at) && level.getBlockState(at).isAir()) {
                            // The same air cell can be listed more than once, once for each
                            // neighbouring amethyst block, with a different face each time.
                            open.add(at.immutable());
                            faces.add(dir);
                        }
                    }
                }
            }

        boolean placed = false;
        // Stops early when candidates run out; a chunk with no exposed amethyst returns false even
        // after the chance roll passed.
        for (int n = 1 + random.nextInt(MOST); n > 0 && !open.isEmpty(); n--) {
            int k = random.nextInt(open.size());
            // Removing the same index from both lists keeps each cell paired with its face and
            // stops that entry from being drawn again.
            BlockPos at = open.remove(k);
            Direction dir = faces.remove(k);
            // Checked again because a duplicate of a cell already filled earlier in this loop may
            // be drawn second.
            if (level.getBlockState(at).isAir()) {
                level.setBlock(at, SpiritContent.SOULGLASS_CLUSTER.defaultBlockState()
                        .setValue(AmethystClusterBlock.FACING, dir), Block.UPDATE_CLIENTS);
                placed = true;
            }
        }
        return placed;
    }
}
