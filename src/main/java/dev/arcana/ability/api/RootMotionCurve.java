/*
 * Models keyframed root motion and answers two questions from it. sample gives the offset at one
 * tick by linear interpolation between the surrounding keys. worldDelta subtracts two samples,
 * converts pixels to blocks, and rotates the result by body yaw into world axes. The keys are
 * validated once in the constructor, so sampling can assume they are ordered, finite and bounded.
 */
package dev.arcana.ability.api;

import java.util.List;

/** Keyframed root-motion offsets in model pixels, linearly interpolated between keys. */
public record RootMotionCurve(List<Key> keys) {
    public record Key(float tick, double x, double y, double z) {}
    public record Displacement(double x, double y, double z) {
        public double lengthSquared() { return x * x + y * y + z * z; }
    }

    public RootMotionCurve {
        keys = List.copyOf(keys);
        if (keys.isEmpty() || keys.size() > 2_400 || keys.getFirst().tick() != 0.0F)
            throw new IllegalArgumentException("Root motion must start at tick zero");
        // Starting at -1 lets the required first key at tick 0 pass. Strictly increasing ticks
        // mean no two keys share a tick, so the interpolation divisor in sample is never zero.
        float previous = -1.0F;
        for (var key : keys) {
            if (!Float.isFinite(key.tick()) || key.tick() <= previous
                    || key.tick() > 1_200.0F || !Double.isFinite(key.x())
                    || !Double.isFinite(key.y()) || !Double.isFinite(key.z())
                    || Math.abs(key.x()) > 256.0 || Math.abs(key.y()) > 256.0
                    || Math.abs(key.z()) > 256.0)
                throw new IllegalArgumentException("Invalid numeric root-motion curve");
            previous = key.tick();
        }
    }

    public static RootMotionCurve stationary() { return new RootMotionCurve(List.of(new Key(0.0F, 0.0, 0.0, 0.0))); }

    /**
     * Ticks before the first key clamp alpha to 0 and return the first key. Ticks after the last
     * key fall through and hold the last key, and a single-key curve always returns that key. For
     * example, keys at tick 0 (x 0) and tick 10 (x 16) give x 8 at tick 5.
     */
    public Displacement sample(float tick) {
        Key before = keys.getFirst();
        for (int i = 1; i < keys.size(); i++) {
            var after = keys.get(i);
            if (tick <= after.tick()) {
                double alpha = Math.clamp((tick - before.tick()) / (after.tick() - before.tick()), 0.0F, 1.0F);
                return new Displacement(before.x() + (after.x() - before.x()) * alpha,
                        before.y() + (after.y() - before.y()) * alpha,
                        before.z() + (after.z() - before.z()) * alpha);
            }
            before = after;
        }
        return new Displacement(before.x(), before.y(), before.z());
    }

    /**
     * Movement between two ticks, converted from model pixels to blocks and rotated by the body yaw.
     */
    public Displacement worldDelta(float from, float to, float bodyYaw) {
        var first = sample(from);
        var second = sample(to);
        // Divides by 16 to convert model pixels to blocks, and negates X to flip the model's
        // sideways axis.
        double localX = -(second.x() - first.x()) / 16.0;
        double localY = (second.y() - first.y()) / 16.0;
        double localZ = (second.z() - first.z()) / 16.0;
        // At yaw 180 the angle is 0, so local X and Z pass through unchanged. At yaw 0 the angle
        // is π, so both are negated.
        double radians = Math.toRadians(180.0F - bodyYaw);
        return new Displacement(localX * Math.cos(radians) + localZ * Math.sin(radians),
                localY,
                -localX * Math.sin(radians) + localZ * Math.cos(radians));
    }
}
