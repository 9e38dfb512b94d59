package dev.arcana.magic.fire;

import dev.arcana.ability.server.RayAbilityAction;

import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The geometric questions the fire spells ask, answered only over chunks that are already
 * loaded, inside the build height and the world border, so no query loads a chunk.
 */
public final class FireWorld {

    /** The longest line the aim queries walk. */
    private static final double MAX_RANGE = 1024.0;

    /** The widest span, in chunks per axis, a box query may cover. */
    private static final int MAX_CHUNK_SPAN = 64;

    /** The deepest downward scan {@link #ground} performs. */
    private static final int MAX_DROP = 512;

    private FireWorld() {}

    /**
     * Whether {@code pos} is inside the build height and the world border, in a chunk that is
     * already loaded.
     */
    public static boolean loaded(ServerLevel level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /** As {@link #loaded(ServerLevel, BlockPos)} for a point, also rejecting out-of-bounds coordinates. */
    public static boolean loaded(ServerLevel level, Vec3 at) {
        // The bounds check comes first, so NaN or huge coordinates never reach
        // BlockPos.containing.
        return FireNet.coordinate(at) && loaded(level, BlockPos.containing(at));
    }

    /**
     * Whether every chunk under {@code box} is loaded, with the box inside the world border and
     * spanning at most {@link #MAX_CHUNK_SPAN} chunks per axis.
     */
    public static boolean loaded(ServerLevel level, AABB box) {
        if (box == null
                || !FireNet.coordinate(box.minX) || !FireNet.coordinate(box.maxX)
                || !Double.isFinite(box.minY) || !Double.isFinite(box.maxY)
                || !FireNet.coordinate(box.minZ) || !FireNet.coordinate(box.maxZ)) {
            return false;
        }
        if (!level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        // Shifting right by 4 turns a block coordinate into a chunk coordinate and rounds toward
        // negative infinity, so -1 falls in chunk -1.
        int minX = Mth.floor(box.minX) >> 4, maxX = Mth.floor(box.maxX) >> 4;
        int minZ = Mth.floor(box.minZ) >> 4, maxZ = Mth.floor(box.maxZ) >> 4;
        // The span is the difference in chunk coordinates, so up to 65 chunks per axis pass, about
        // 4225 lookups at most.
        if (maxX - minX > MAX_CHUNK_SPAN || maxZ - minZ > MAX_CHUNK_SPAN) {
            return false;
        }
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The farthest point of the line from {@code start} along {@code dir}, sampled every half
     * block up to {@code range} (capped at {@link #MAX_RANGE}), before the first sample that is
     * not loaded. Returns {@code start} when no sample is loaded or the inputs are invalid.
     */
    public static Vec3 loadedAim(ServerLevel level, Vec3 start, Vec3 dir, double range) {
        Vec3 end = start;
        if (!FireNet.coordinate(start) || !FireNet.coordinate(dir) || !(range > 0)) {
            return end;
        }
        range = Math.min(range, MAX_RANGE);
        // The last sample is clamped to exactly range: with range 1.2, samples fall at 0.5, 1.0
        // and 1.2.
        for (double d = 0.5; d < range + 0.5; d += 0.5) {
            // dir is not normalised, so the distance walked scales with its length.
            Vec3 next = start.add(dir.scale(Math.min(d, range)));
            if (!loaded(level, next)) {
                break;
            }
            end = next;
        }
        return end;
    }

    /**
     * As {@link #loadedAim} with quarter-block samples, returning {@code origin} when the origin
     * itself is not loaded.
     */
    public static Vec3 loadedEnd(ServerLevel level, Vec3 origin, Vec3 dir, double range) {
        // Unlike loadedAim, the origin itself must be loaded; otherwise origin is returned at
        // once.
        if (!loaded(level, origin) || !FireNet.coordinate(dir) || !(range > 0.0)) {
            return origin;
        }
        range = Math.min(range, MAX_RANGE);
        Vec3 end = origin;
        double d = 0.25;
        while (d < range + 0.25) {
            Vec3 next = origin.add(dir.scale(Math.min(range, d)));
            if (!loaded(level, next)) {
                break;
            }
            end = next;
            d += 0.25;
        }
        return end;
    }

    /**
     * The top of the highest collision shape in the column at {@code x}/{@code z} with an empty
     * (or out-of-build-height) block above it, scanning down from {@code fromY} by at most
     * {@code maxDrop} blocks (capped at {@link #MAX_DROP}). Empty when none is found or the scan
     * reaches a block that is not loaded.
     */
    public static OptionalDouble ground(ServerLevel level, double x, double z, double fromY, int maxDrop) {
        if (!FireNet.coordinate(x) || !FireNet.coordinate(z) || !Double.isFinite(fromY) || maxDrop < 0) {
            return OptionalDouble.empty();
        }
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // Clamp the start height so the arithmetic below cannot overflow.
        int top = Mth.floor(Math.max(Math.min(fromY, 1.0E6), -1.0E6));
        // With fromY 70.5 and maxDrop 10, the scan visits y 70 down to 60 inclusive, 11 blocks.
        int floor = top - Math.min(maxDrop, MAX_DROP);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= floor; y--) {
            pos.set(bx, y, bz);
            // Heights at or above the build limit are skipped without the loaded check, which
            // would fail there.
            if (y >= level.getMaxBuildHeight()) {
                continue;
            }
            if (!loaded(level, pos)) {
                // Stop at the first block that is not loaded rather than answer from below it.
                return OptionalDouble.empty();
            }
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                BlockPos above = pos.above();
                // The block above must have no collision shape, so a block covered by another
                // solid block is not taken as ground.
                if (level.isOutsideBuildHeight(above)
                        || level.getBlockState(above).getCollisionShape(level, above).isEmpty()) {
                    // Adds the shape's top, so a bottom slab at y 64 gives 64.5.
                    return OptionalDouble.of(y + shape.max(Direction.Axis.Y));
                }
            }
        }
        return OptionalDouble.empty();
    }

    /**
     * Place fire where the aim ray struck, but only when both the hit block and the block on the
     * struck face are loaded; otherwise returns {@code "unloaded"}.
     */
    public static String ignite(ServerPlayer player, BlockHitResult hit) {
        ServerLevel level = player.serverLevel();
        // The hit block and the neighbouring block on the struck face, where fire would go, must
        // both be loaded before igniting.
        if (!loaded(level, hit.getBlockPos()) || !loaded(level, hit.getBlockPos().relative(hit.getDirection()))) {
            return "unloaded";
        }
        return RayAbilityAction.ignite(player, hit);
    }
}
