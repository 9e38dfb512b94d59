/*
 * Places one small decoration at the feature origin on steppe ground. place accepts only an empty
 * origin without fluid that rests on grass, coarse dirt or gravel. It then picks one of three
 * builders with a single random roll: a tuff pillar, a scorched disc topped with tinted glass, or
 * scattered dead bushes and grass. Most writes go through put, which replaces only replaceable
 * blocks in writable cells, and the chosen builder's boolean becomes place's result.
 */
package dev.arcana.magic.spirit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * <p>Scatters steppe details on grass, coarse dirt or gravel: a tuff pillar, a
 * scorched patch with tinted glass, or a spread of brush.</p>
 */
public final class StormveilGrowth extends Feature<NoneFeatureConfiguration> {

    public StormveilGrowth() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        RandomSource random = context.random();
        if (!level.isEmptyBlock(origin) || !level.getFluidState(origin).isEmpty()) return false;
        BlockState ground = level.getBlockState(origin.below());
        if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.COARSE_DIRT) && !ground.is(Blocks.GRAVEL)) return false;

        // One variant, chosen per placement.
        float roll = random.nextFloat();
        // The thresholds are cumulative: rolls below 0.40 (40%) build a pillar, rolls from 0.40 to
        // 0.62 (22%) a scorch, and the remaining 38% brush.
        if (roll < 0.40f) return stone(level, origin, random);
        if (roll < 0.62f) return scorch(level, origin, random);
        return brush(level, origin, random);
    }

    private static boolean stone(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Pillar height is 3 to 6 blocks.
        int height = 3 + random.nextInt(4);
        // Checks height + 1 cells, one more than is built, so at least one air cell stays above
        // the top; any obstruction aborts before anything is written.
        for (int y = 0; y <= height; y++) {
            if (!level.isEmptyBlock(origin.above(y))) return false;
        }
        // One pillar in three leans toward a random horizontal direction.
        Direction lean = random.nextInt(3) == 0 ? Direction.Plane.HORIZONTAL.getRandomDirection(random) : null;
        BlockPos.MutableBlockPos at = origin.mutable();
        for (int y = 0; y < height; y++) {
            // The shift happens once, two blocks below the top, so the top two blocks sit one
            // column over; those cells were not in the clearance check and rely on put's
            // replaceable test.
            if (lean != null && y == height - 2) at.move(lean);
            // For height 4 the stack is polished tuff, tuff bricks, polished tuff, then chiseled
            // tuff bricks on top.
            BlockState block = y == height - 1
                    ? Blocks.CHISELED_TUFF_BRICKS.defaultBlockState()
                    : y % 3 == 1 ? Blocks.TUFF_BRICKS.defaultBlockState() : Blocks.POLISHED_TUFF.defaultBlockState();
            put(level, at, block);
            at.move(Direction.UP);
        }
        // Tuff slabs scattered around the base.
        for (int i = 0; i < 3; i++) {
            // Each try picks a cell in the 3×3 square at base height; the origin normally already
            // holds the pillar base, so it fails the empty test.
            BlockPos foot = origin.offset(random.nextInt(3) - 1, 0, random.nextInt(3) - 1);
            if (random.nextBoolean() && level.isEmptyBlock(foot) && !level.isEmptyBlock(foot.below())) {
                put(level, foot, Blocks.TUFF_SLAB.defaultBlockState());
            }
        }
        // Returns true once the clearance check passes, even if put skipped some cells.
        return true;
    }

    private static boolean scorch(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Radius is 2 or 3.
        int radius = 2 + random.nextInt(2);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // The random 0 or 1 roughens the edge: at radius 2 the cell (1,2) scores 5 against
                // 4 or 5, so it is kept half the time.
                if (x * x + z * z > radius * radius + random.nextInt(2)) continue;
                BlockPos floor = origin.offset(x, -1, z);
                BlockState state = level.getBlockState(floor);
                // A gravel floor is left as it is; grass and coarse dirt become gravel one time in
                // three and coarse dirt otherwise.
                if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.COARSE_DIRT)) {
                    if (level.ensureCanWrite(floor)) {
                        level.setBlock(floor, (random.nextInt(3) == 0 ? Blocks.GRAVEL : Blocks.COARSE_DIRT).defaultBlockState(),
                                Block.UPDATE_CLIENTS);
                    }
                }
                BlockPos above = floor.above();
                // Short grass is cleared even above floors that were not changed.
                if (level.getBlockState(above).is(Blocks.SHORT_GRASS) && level.ensureCanWrite(above)) {
                    level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // A short column of tinted glass in the middle.
        int height = 1 + random.nextInt(3);
        // A glass column of 1 to 3 blocks starting at the origin; put leaves any non-replaceable
        // cell untouched.
        for (int y = 0; y < height; y++) put(level, origin.above(y), Blocks.TINTED_GLASS.defaultBlockState());
        return true;
    }

    private static boolean brush(WorldGenLevel level, BlockPos origin, RandomSource random) {
        boolean any = false;
        for (int i = 0; i < 6; i++) {
            // Six tries in the 5×5 square at origin height; a spot that is drawn again after being
            // filled fails the empty test.
            BlockPos at = origin.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            if (!level.isEmptyBlock(at)) continue;
            BlockState below = level.getBlockState(at.below());
            // Coarse dirt always gets a dead bush and grass one time in three; gravel gets
            // nothing.
            if (below.is(Blocks.COARSE_DIRT) || (below.is(Blocks.GRASS_BLOCK) && random.nextInt(3) == 0)) {
                put(level, at, Blocks.DEAD_BUSH.defaultBlockState());
                any = true;
            } else if (below.is(Blocks.GRASS_BLOCK)) {
                put(level, at, Blocks.SHORT_GRASS.defaultBlockState());
                any = true;
            }
        }
        // False when none of the six tries found an empty spot over grass or coarse dirt.
        return any;
    }

    private static void put(WorldGenLevel level, BlockPos pos, BlockState state) {
        // The replaceable test stops the builders from overwriting solid blocks; UPDATE_CLIENTS
        // writes without neighbour updates.
        if (level.ensureCanWrite(pos) && level.getBlockState(pos).canBeReplaced()) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }
}
