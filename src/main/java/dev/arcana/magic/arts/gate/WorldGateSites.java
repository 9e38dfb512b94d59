package dev.arcana.magic.arts.gate;

import dev.arcana.magic.arts.ArtsMath;
import dev.arcana.magic.shield.ProtectionShields;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Landing geometry search for world gates: whether a feet position is safe and
 * how to search for a nearby alternative.
 */
final class WorldGateSites {
    private WorldGateSites() {}

    /** Player-sized feet-anchored box: 0.6 wide, 1.8 tall, with a 0.01 lift so ground contact is not a collision. */
    static AABB body(Vec3 feet) {
        return new AABB(
                feet.x - 0.3, feet.y + 0.01, feet.z - 0.3,
                feet.x + 0.3, feet.y + 1.8, feet.z + 0.3
        );
    }

    /** No hazard block overlaps the body box. */
    static boolean harmless(ServerLevel level, AABB box) {
        // Walks every block cell the box touches, so a 0.6-wide box straddling a block edge checks
        // up to two columns per axis and two or three layers of height.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof Portal
                    || state.is(BlockTags.FIRE)
                    || state.getFluidState().is(FluidTags.LAVA)
                    || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.SWEET_BERRY_BUSH)
                    || state.is(Blocks.CACTUS)
                    || state.is(Blocks.WITHER_ROSE)
                    || state.is(Blocks.COBWEB)) {
                return false;
            }
        }
        return true;
    }

    /** There is solid footing under the feet with no hazard on it. */
    static boolean footing(ServerLevel level, Vec3 feet) {
        // Probes 0.05 below the feet so a player standing exactly on a block top reads that block
        // rather than the air cell at feet height.
        BlockPos below = BlockPos.containing(feet.x, feet.y - 0.05, feet.z);
        BlockState state = level.getBlockState(below);
        // Blocks with no collision shape, such as air, fluids or plants, never count as footing.
        if (state.getCollisionShape(level, below).isEmpty()) return false;
        return !(state.getBlock() instanceof Portal)
                && !state.is(Blocks.MAGMA_BLOCK)
                && !state.is(Blocks.CAMPFIRE) && !state.is(Blocks.SOUL_CAMPFIRE)
                && !state.is(Blocks.CACTUS)
                && !state.getFluidState().is(FluidTags.LAVA);
    }

    /** The player stands on safe ground in a reachable level. */
    static boolean standing(ServerPlayer p) {
        if (!p.isAlive() || p.isSpectator() || p.isPassenger() || p.isSleeping()
                || !p.onGround() || p.isInLava() || p.isUnderWater()) {
            return false;
        }
        if (!WorldGate.reachable(p.serverLevel())) return false;
        AABB box = p.getBoundingBox();
        return harmless(p.serverLevel(), box) && footing(p.serverLevel(), p.position());
    }

    /** A feet position an entity could actually fit at, in the given level. */
    static boolean safe(ServerLevel level, Entity mover, Vec3 feet) {
        AABB box = body(feet);
        BlockPos pos = BlockPos.containing(feet);
        // The chunk check comes first so later block lookups do not read unloaded terrain; the
        // protection check runs last, once geometry has passed.
        return level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.noCollision(mover, box)
                && harmless(level, box)
                && footing(level, feet)
                && ProtectionShields.admits(level, mover, box);
    }

    /**
     * Nearest safe feet position to {@code wanted}: the wanted position itself
     * if it is fit, otherwise the first fit spot in expanding square rings
     * out to six blocks. {@code null} if nothing fits that close.
     */
    @Nullable
    static Vec3 landing(ServerLevel level, Entity mover, Vec3 wanted) {
        if (safe(level, mover, wanted)) return wanted;
        // Ring candidates are centred on block columns (+0.5) and use whole-block heights, so a
        // fractional wanted position snaps to the grid once the exact spot fails.
        int bx = (int) Math.floor(wanted.x);
        int by = (int) Math.floor(wanted.y);
        int bz = (int) Math.floor(wanted.z);
        // Heights alternate up and down from the wanted level, so the smallest vertical change
        // wins within a column.
        int[] heights = {0, 1, -1, 2, -2, 3, -3, 4, -4};
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's perimeter are tested; the inner cells were covered
                    // at smaller r. Ring 0 retries the wanted block's own centre.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy : heights) {
                        Vec3 feet = new Vec3(bx + dx + 0.5, by + dy, bz + dz + 0.5);
                        if (safe(level, mover, feet)) return feet;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Where a portal opens: floor of a three-wide, three-high gap roughly two
     * blocks out in the player's facing. Falls back to the player's own feet
     * when there isn't room.
     */
    static Vec3 gate(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 ahead = ArtsMath.flat(p.getLookAngle());
        // Horizontal unit vector perpendicular to the facing; the three-wide gap is measured along
        // it at offsets -1, 0 and +1.
        Vec3 side = ahead.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        // Tries the farther spot first and falls back to a closer one before giving up.
        for (double distance : new double[]{2.2, 1.7}) {
            Vec3 base = p.position().add(ahead.scale(distance));
            boolean open = true;
            for (double s = -1.0; s <= 1.0 && open; s += 1.0) {
                for (int h = 0; h < 3 && open; h++) {
                    // Samples each block at mid-height (h + 0.5) so that partial-height collision
                    // at the base still counts.
                    BlockPos pos = BlockPos.containing(base.add(side.scale(s)).add(0.0, h + 0.5, 0.0));
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                        open = false;
                    }
                }
            }
            if (open) return base;
        }
        return p.position();
    }
}
