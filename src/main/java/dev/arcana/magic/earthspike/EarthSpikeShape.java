/*
 * Pure geometry for a tapered six-sided spike: how far it has grown over time, its radius along
 * its length, and vertex positions for the body and for side shards, measured from the base. right
 * and the axis give a perpendicular frame, and angles around that frame place each vertex.
 */
package dev.arcana.magic.earthspike;

import net.minecraft.world.phys.Vec3;

public final class EarthSpikeShape {
    public static final int SIDES = 6;

    private EarthSpikeShape() {}

    public static double growthFraction(double elapsed, int grow, int hold, int crumble) {
        // Non-finite or non-positive time gives 0. The fraction then rises linearly during grow
        // and stays 1 through hold; with grow 8 and elapsed 2 it is 0.25. After hold it is 0.
        if (!Double.isFinite(elapsed) || elapsed <= 0) return 0;
        if (elapsed < grow) return Math.clamp(elapsed / Math.max(1, grow), 0, 1);
        if (elapsed < grow + hold) return 1;
        return 0;
    }

    public static double radiusAt(double width, double normalizedDistance) {
        // Radius tapers linearly from half the width at the base to 0 at the tip; width 2 at
        // distance 0.25 gives 0.75.
        return Math.max(0, width) * 0.5
                * (1 - Math.clamp(normalizedDistance, 0, 1));
    }

    public static Vec3 right(Vec3 axis) {
        // The reference switches when the axis is nearly vertical, so the cross product never
        // comes close to zero before normalizing.
        var reference = Math.abs(axis.y) > 0.95 ? new Vec3(1, 0, 0)
                : new Vec3(0, 1, 0);
        return axis.cross(reference).normalize();
    }

    public static int sections(double length) {
        // One section per 1.4 blocks, rounded up and kept within 2..64; a length of 7 gives 5.
        return Math.clamp((int) Math.ceil(length / 1.4), 2, 64);
    }

    public static Vec3 vertex(
            Vec3 axis,
            Vec3 right,
            double length,
            double width,
            double v,
            int side,
            int seed
    ) {
        var up = axis.cross(right).normalize();
        // Sides are evenly spaced and twisted by the seed; the irregular factor ranges from 0.82
        // to 1.0 to roughen the ring.
        var angle = side * Math.PI * 2 / SIDES + (seed & 15) * 0.071;
        var irregular = 0.91 + 0.09 * Math.sin(side * 7.17 + (seed & 0xff));
        var radius = radiusAt(width, v) * 0.83 * irregular;
        return axis.scale(length * v)
                .add(right.scale(Math.cos(angle) * radius))
                .add(up.scale(Math.sin(angle) * radius));
    }

    public static Vec3 shardVertex(
            Vec3 axis,
            Vec3 right,
            double length,
            double width,
            int shard,
            int vertex,
            int seed
    ) {
        // Shards step 0.145 up the axis from 0.05; odd shards reach 0.035 farther, tips are capped
        // at 0.97, and shard 2 spans 0.34 to 0.51.
        var base = 0.05 + shard * 0.145;
        var tip = Math.min(0.97, base + 0.17 + (shard % 2) * 0.035);
        var angle = shard * 2.399963 + (seed & 31) * 0.11;
        var v = vertex == 3 ? tip : base;
        // Vertices 0 and 1 are base corners at 0.62 of the radius, 0.55 rad to either side; vertex
        // 2 sits near the axis; vertex 3 is the tip at almost the full radius.
        var spread = vertex == 0 ? -0.55 : vertex == 1 ? 0.55 : 0;
        var offset = vertex == 3 ? 0.995 : vertex == 2 ? 0.15 : 0.62;
        var up = axis.cross(right).normalize();
        var radius = radiusAt(width, v) * offset;
        return axis.scale(length * v)
                .add(right.scale(Math.cos(angle + spread) * radius))
                .add(up.scale(Math.sin(angle + spread) * radius));
    }
}
