/*
 * Geometry for spike hits and chunk coverage, without any world state. contact treats a spike as a
 * segment from origin to tip whose radius comes from EarthSpikeShape.radiusAt, and returns the
 * first point along it that touches a box. extend pushes a tip further along the spike axis.
 * chunks lists the chunk columns a widened segment may cross. Bad input gives an empty result,
 * except in extend, which throws.
 */
package dev.arcana.magic.earthspike;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EarthSpikeGeometry {
    private EarthSpikeGeometry() {
    }

    /**
     * Needs a radius in (0, 8] and a spike length in [0.001, 96]. The result is origin + delta *
     * best, with best in [0, 1].
     */
    public static Optional<Vec3> contact(AABB box, Vec3 origin, Vec3 tip, double radius) {
        if (box == null || !finite(origin) || !finite(tip) || !Double.isFinite(radius) || radius <= 0.0D || radius > 8.0D) return Optional.empty();
        Vec3 delta = tip.subtract(origin);
        double length = delta.length();
        if (length < 0.001D || length > 96.0D) return Optional.empty();
        Vec3 axis = delta.scale(1.0D / length);
        Vec3 relative = box.getCenter().subtract(origin);
        double center = relative.dot(axis);
        // Half-extent of the box projected onto the spike axis.
        double reach = 0.5D * (box.maxX - box.minX) * Math.abs(axis.x) + 0.5D * (box.maxY - box.minY) * Math.abs(axis.y)
                + 0.5D * (box.maxZ - box.minZ) * Math.abs(axis.z);
        // This is a cheap rejection: the box's interval along the axis must overlap [0, length].
        // For example, a centre 3 behind the origin with reach 1 gives -3 + 1 < 0, so the result
        // is empty.
        if (center + reach < 0.0D || center - reach > length) return Optional.empty();
        AABB inflated = box.inflate(radius * 0.5D);
        // The segment must hit the box inflated by half the radius, unless the origin already lies
        // inside that inflated box.
        if (!inflated.contains(origin) && inflated.clip(origin, tip).isEmpty()) return Optional.empty();
        double best = 0.0D;
        // If the origin itself touches the box, best stays 0 and the origin is returned.
        if (!(gap(box, origin, delta, radius, best) <= 0.0D)) {
            // Ternary search for the point along the spike closest to the box.
            double left = 0.0D;
            double right = 1.0D;
            for (int i = 0; i < 30; i++) {
                double one = left + (right - left) / 3.0D;
                double two = right - (right - left) / 3.0D;
                // This relies on the gap having a single minimum along the segment, and keeps the
                // third that holds the smaller gap.
                if (gap(box, origin, delta, radius, one) < gap(box, origin, delta, radius, two)) right = two;
                else left = one;
            }
            best = (left + right) * 0.5D;
            // The search settles between the ends, so the tip is checked separately in case it is
            // closer.
            if (gap(box, origin, delta, radius, 1.0D) < gap(box, origin, delta, radius, best)) best = 1.0D;
            // If even the closest approach misses by more than 1e-5, there is no contact.
            if (gap(box, origin, delta, radius, best) > 1.0e-5D) return Optional.empty();
            // Bisect for the first point along the spike that touches the box.
            double low = 0.0D;
            double high = best;
            for (int i = 0; i < 25; i++) {
                double middle = (low + high) * 0.5D;
                // The gap is positive at 0 and touching at best, so 25 halvings place the first
                // touch within best / 2^25 of the spike length.
                if (gap(box, origin, delta, radius, middle) <= 1.0e-5D) high = middle;
                else low = middle;
            }
            best = high;
        }
        return Optional.of(origin.add(delta.scale(best)));
    }

    /**
     * Measures the distance from the point at fraction position to the box (0 inside it), minus
     * radiusAt for that position. A value of 0 or less means overlap.
     */
    private static double gap(AABB box, Vec3 origin, Vec3 delta, double radius, double position) {
        double x = origin.x + delta.x * position;
        double y = origin.y + delta.y * position;
        double z = origin.z + delta.z * position;
        double nearestX = x - Math.clamp(x, box.minX, box.maxX);
        double nearestY = y - Math.clamp(y, box.minY, box.maxY);
        double nearestZ = z - Math.clamp(z, box.minZ, box.maxZ);
        return Math.sqrt(nearestX * nearestX + nearestY * nearestY + nearestZ * nearestZ) - EarthSpikeShape.radiusAt(radius, position);
    }

    public static Vec3 closest(AABB box, Vec3 point) {
        return new Vec3(Math.clamp(point.x, box.minX, box.maxX), Math.clamp(point.y, box.minY, box.maxY),
                Math.clamp(point.z, box.minZ, box.maxZ));
    }

    /**
     * For example, origin (0,0,0), tip (0,4,0) and distance 2 give (0,6,0). A zero-length axis has
     * no direction, so the tip is returned unchanged.
     */
    public static Vec3 extend(Vec3 origin, Vec3 tip, double distance) {
        if (!finite(origin) || !finite(tip) || !Double.isFinite(distance) || distance < 0.0D || distance > 18.0D)
            throw new IllegalArgumentException("Invalid spike endpoint");
        Vec3 axis = tip.subtract(origin);
        return axis.lengthSqr() < 1.0e-6D ? tip : tip.add(axis.normalize().scale(distance));
    }

    public static List<ChunkPos> chunks(Vec3 start, Vec3 end, double radius) {
        // Gives an empty list for invalid input or for segments longer than 256.
        if (!finite(start) || !finite(end) || !Double.isFinite(radius) || radius < 0.0D || radius > 8.0D
                || start.distanceToSqr(end) > 256.0D * 256.0D) return List.of();
        double margin = radius * 0.5D + 0.05D;
        AABB range = new AABB(start, end).inflate(margin);
        ArrayList<ChunkPos> selected = new ArrayList<>();
        // Taking floor and then shifting right by 4 also works for negatives: -0.5 floors to -1,
        // and -1 >> 4 is -1.
        int firstX = (int) Math.floor(range.minX) >> 4;
        int lastX = (int) Math.floor(range.maxX) >> 4;
        int firstZ = (int) Math.floor(range.minZ) >> 4;
        int lastZ = (int) Math.floor(range.maxZ) >> 4;
        for (int x = firstX; x <= lastX; x++) {
            for (int z = firstZ; z <= lastZ; z++) {
                // Each chunk column is widened by margin and vertically by 1 beyond the range, so
                // the segment test also counts chunks grazed by the spike's thickness.
                AABB bounds = new AABB(x * 16.0D - margin, range.minY - 1.0D, z * 16.0D - margin,
                        (x + 1) * 16.0D + margin, range.maxY + 1.0D, (z + 1) * 16.0D + margin);
                if (bounds.contains(start) || bounds.contains(end) || bounds.clip(start, end).isPresent())
                    selected.add(new ChunkPos(x, z));
            }
        }
        return List.copyOf(selected);
    }

    public static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
