// Stand-in for Minecraft's BlockGetter: reads block states, fluids and block entities, and casts rays through them.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    // The first block or fluid shape the ray meets, else a miss at its end.
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            BlockHitResult blockHit = clipWithInteractionOverride(ctx.getFrom(), ctx.getTo(), pos, ctx.getBlockShape(state, this, pos), state);
            BlockHitResult fluidHit = ctx.getFluidShape(state.getFluidState(), this, pos).clip(ctx.getFrom(), ctx.getTo(), pos);
            if (blockHit == null) return fluidHit;
            if (fluidHit == null) return blockHit;
            return ctx.getFrom().distanceToSqr(blockHit.getLocation()) <= ctx.getFrom().distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
        }, ctx -> {
            Vec3 d = ctx.getFrom().subtract(ctx.getTo());
            return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(ctx.getTo()));
        });
    }

    // The first block on the ray whose state the context accepts, else a miss at the ray's end.
    default BlockHitResult isBlockInLine(ClipBlockStateContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context, (ctx, pos) -> {
            BlockState state = getBlockState(pos);
            Vec3 d = ctx.getFrom().subtract(ctx.getTo());
            return ctx.isTargetBlock().test(state) ? new BlockHitResult(ctx.getTo(), Direction.getNearest(d.x, d.y, d.z), pos.immutable(), false) : null;
        }, ctx -> {
            Vec3 d = ctx.getFrom().subtract(ctx.getTo());
            return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(ctx.getTo()));
        });
    }

    /**
     * The block state is ignored: the game also clips the state's interaction shape and, when that
     * is hit nearer, keeps this hit's point but takes the interaction shape's face.
     */
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        return shape.clip(from, to, pos);
    }

    // Walks the block cells the segment from..to passes through, in order, until the tester gives a non-null answer.
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        // The ends are used as given; the game first stretches the segment by a tiny fraction at
        // each end, so a ray ending exactly on a cell face may visit one more cell there.
        double x0 = from.x, y0 = from.y, z0 = from.z;
        double dx = to.x - x0, dy = to.y - y0, dz = to.z - z0;
        int x = (int) Math.floor(x0), y = (int) Math.floor(y0), z = (int) Math.floor(z0);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        T first = tester.apply(context, cursor);
        if (first != null) return first;
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? (x + 1 - x0) : (x0 - x));
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? (y + 1 - y0) : (y0 - y));
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? (z + 1 - z0) : (z0 - z));
        int guard = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 3;
        while (guard-- > 0 && (x != endX || y != endY || z != endZ)) {
            if (maxX < maxY && maxX < maxZ) {
                if (maxX > 1.0) break;
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                if (maxY > 1.0) break;
                y += stepY;
                maxY += deltaY;
            } else {
                if (maxZ > 1.0) break;
                z += stepZ;
                maxZ += deltaZ;
            }
            T result = tester.apply(context, cursor.set(x, y, z));
            if (result != null) return result;
        }
        return onFail.apply(context);
    }
}
