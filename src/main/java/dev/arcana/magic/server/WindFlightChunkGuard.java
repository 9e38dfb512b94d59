package dev.arcana.magic.server;

import java.util.function.BiPredicate;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * Checks that every chunk a bounded movement would touch is loaded.
 *
 * <p>Stateless: the caller supplies the body's hitbox, the movement delta and
 * a loaded-chunk test; non-finite or oversized deltas are refused outright.
 */
public final class WindFlightChunkGuard {
    /**
     * Largest per-axis move tested, in blocks; larger or non-finite deltas fail before any chunk
     * is looked at.
     */
    private static final double MAX_PACKET_MOVE = 16.0;
    /**
     * Slightly over one block of padding, so blocks the body could touch at the path's edge are
     * covered.
     */
    private static final double COLLISION_MARGIN = 1.001;

    private WindFlightChunkGuard() {}

    public static boolean ready(AABB body, double dx, double dy, double dz,
                                BiPredicate<Integer, Integer> loaded) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
            || Math.abs(dx) > MAX_PACKET_MOVE
            || Math.abs(dy) > MAX_PACKET_MOVE
            || Math.abs(dz) > MAX_PACKET_MOVE) {
            return false;
        }

        // expandTowards stretches the box along the whole move, so every chunk along the path is
        // included.
        AABB path = body.expandTowards(dx, dy, dz).inflate(COLLISION_MARGIN);
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring negatives;
        // e.g. block -1 is chunk -1.
        int minX = Mth.floor(path.minX) >> 4;
        int maxX = Mth.floor(path.maxX) >> 4;
        int minZ = Mth.floor(path.minZ) >> 4;
        int maxZ = Mth.floor(path.maxZ) >> 4;

        // With at most 16 blocks of move plus margin, this covers only a few chunks per axis.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!loaded.test(x, z)) {
                    return false;
                }
            }
        }

        return true;
    }
}
