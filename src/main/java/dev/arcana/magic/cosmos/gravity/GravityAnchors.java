package dev.arcana.magic.cosmos.gravity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The register of anchor fields per level. Each anchor's field radius is its
 * CURRENT standing radius, written by the anchor's own block entity as it
 * grows; {@link #whole} answers "does this point lie inside any anchor's
 * field" for any position.
 */
public final class GravityAnchors {

    /**
     * Weak keys let an unloaded level's fields be collected without explicit cleanup.
     */
    private static final Map<Level, Map<Long, Double>> FIELDS = new WeakHashMap<>();

    private GravityAnchors() {}

    /** Set (or re-set) an anchor's standing radius — called as it grows. */
    static synchronized void put(Level level, BlockPos pos, double radius) {
        // Inner maps are concurrent so whole can iterate outside the lock while anchors are put or
        // removed.
        FIELDS.computeIfAbsent(level, k -> new ConcurrentHashMap<>()).put(pos.asLong(), radius);
    }

    /** Drops an anchor's field. */
    static synchronized void remove(Level level, BlockPos pos) {
        Map<Long, Double> fields = FIELDS.get(level);
        if (fields != null) fields.remove(pos.asLong());
    }

    /** Does any anchor's field hold this point? */
    public static boolean whole(Level level, double x, double y, double z) {
        Map<Long, Double> fields;
        // Only the outer map lookup is locked; the scan runs on the concurrent inner map unlocked.
        synchronized (GravityAnchors.class) { fields = FIELDS.get(level); }
        if (fields == null || fields.isEmpty()) return false;
        for (var entry : fields.entrySet()) {
            long pos = entry.getKey();
            double dx = x - (BlockPos.getX(pos) + 0.5);
            double dy = y - (BlockPos.getY(pos) + 0.5);
            double dz = z - (BlockPos.getZ(pos) + 0.5);
            double r = entry.getValue();
            // Strict less-than, so a point exactly at the radius is outside; distance is measured
            // from the block centre.
            if (dx * dx + dy * dy + dz * dz < r * r) return true;
        }
        return false;
    }
}
