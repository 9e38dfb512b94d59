/*
 * Finds the floor a fire pillar stands on, a floor height below a point, and the free height above
 * a base. ground moves a starting point out of up to two solid cells and then up through free
 * cells, and scans down for the first block with a collision shape. It returns a Ground with a
 * base point, or one of the shared WATER and NONE results. floor is a simpler downward scan, and
 * ceiling casts a block-collider ray upward. All three stop with no result as soon as a cell lies
 * in an unloaded chunk.
 */
package dev.arcana.magic.firepillar;

import dev.arcana.magic.fire.FireWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Reads the floor for the fire pillars at their target column. Every
 * state lookup is guarded by {@link FireWorld#loaded}, so a column in an
 * unloaded chunk yields no ground instead of being read.
 */
final class FirePillarGround {
    enum Kind { GROUND, WATER, NONE }

    /**
     * base and block are set only for GROUND; the shared NONE and WATER constants carry null for
     * both, so callers must check kind before reading them.
     */
    record Ground(Kind kind, Vec3 base, BlockPos block) {
        static final Ground NONE = new Ground(Kind.NONE, null, null);
        static final Ground WATER = new Ground(Kind.WATER, null, null);
    }

    private FirePillarGround() {
    }

    private static BlockState state(ServerLevel level, BlockPos pos) {
        return FireWorld.loaded(level, pos) ? level.getBlockState(pos) : null;
    }

    private static VoxelShape collision(ServerLevel level, BlockPos pos, BlockState state) {
        return state.getCollisionShape(level, pos);
    }

    private static boolean water(FluidState fluid) {
        return !fluid.isEmpty() && Fluids.WATER.isSame(fluid.getType());
    }

    static Ground ground(ServerLevel level, double x, double z, double refY, int rise, int drop) {
        if (!Double.isFinite(x) || !Double.isFinite(z) || !Double.isFinite(refY)) return Ground.NONE;
        int X = (int) Math.floor(x);
        int Z = (int) Math.floor(z);
        int y = (int) Math.floor(refY);

        // Climb out of solid blocks, at most two steps, until a free cell is found.
        for (int attempts = 0; ; attempts++) {
            BlockPos pos = new BlockPos(X, y, Z);
            BlockState groundState = state(level, pos);
            if (groundState == null) return Ground.NONE;
            if (collision(level, pos, groundState).isEmpty()) {
                break;
            } else {
                if (attempts == 2) return Ground.NONE;
                y++;
            }
        }

        // Moves the start up while the next cell is free, for at most rise cells, so the downward
        // scan begins as high as open space allows.
        for (int riseStep = 1; riseStep <= rise; riseStep++) {
            BlockPos headPos = new BlockPos(X, y + 1, Z);
            BlockState headState = state(level, headPos);
            if (headState == null || !collision(level, headPos, headState).isEmpty()) break;
            y++;
        }

        boolean seenFree = false;
        boolean wet = false;
        // Example: refY 64.3 with rise 2, free cells 64 to 66 and a full block at 63 climbs y to
        // 66, scans 66, 65 and 64 as free, and stops at 63 with base y 63 + 1 = 64.
        for (int yy = y; yy >= y - drop; yy--) {
            BlockPos cellPos = new BlockPos(X, yy, Z);
            BlockState cellState = state(level, cellPos);
            if (cellState == null) return Ground.NONE;
            VoxelShape shape = collision(level, cellPos, cellState);
            if (shape.isEmpty()) {
                seenFree = true;
                if (water(cellState.getFluidState())) wet = true;
                continue;
            }
            if (!seenFree) return Ground.NONE;
            // Water in any free cell passed above the floor turns the result into WATER rather
            // than ground.
            if (wet) return Ground.WATER;
            // The floor needs two cells of headroom that are free of both collision and water.
            for (int aboveOffset = 1; aboveOffset <= 2; aboveOffset++) {
                BlockPos above = cellPos.above(aboveOffset);
                BlockState aboveState = state(level, above);
                if (aboveState == null
                        || !collision(level, above, aboveState).isEmpty()
                        || water(aboveState.getFluidState())) return Ground.NONE;
            }
            // The base keeps the original x and z, and its height is capped at 1.5 above the cell
            // for shapes taller than a block.
            return new Ground(Kind.GROUND, new Vec3(x, yy + Math.min(shape.max(Direction.Axis.Y), 1.5), z), cellPos);
        }
        return Ground.NONE;
    }

    /**
     * Returns the top of the first colliding shape at or below fromY, scanning drop + 1 cells, or
     * NaN if none is found or a cell is unloaded.
     */
    static double floor(ServerLevel level, double x, double z, double fromY, int drop) {
        int X = (int) Math.floor(x);
        int Z = (int) Math.floor(z);
        int top = (int) Math.floor(fromY);
        for (int y = top; y >= top - drop; y--) {
            BlockPos pos = new BlockPos(X, y, Z);
            BlockState blockState = state(level, pos);
            if (blockState == null) return Double.NaN;
            VoxelShape shape = collision(level, pos, blockState);
            if (!shape.isEmpty()) return y + shape.max(Direction.Axis.Y);
        }
        return Double.NaN;
    }

    /**
     * Example: base y 100, full 10 and a hit at 104.2 gives 4.2. Results never fall below 0.5, and
     * a miss returns full even when the ray was shortened at the build limit.
     */
    static double ceiling(ServerLevel level, Entity owner, Vec3 base, double full) {
        Vec3 to = base.add(0, Math.max(0.5, Math.min(full, level.getMaxBuildHeight() - base.y - 0.05)), 0);
        BlockHitResult hit = level.clip(new ClipContext(
                base.add(0, 0.05, 0), to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                owner));
        return hit.getType() == HitResult.Type.BLOCK ? Math.max(0.5, hit.getLocation().y - base.y) : full;
    }
}
