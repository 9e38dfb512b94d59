package dev.arcana.magic.meteor;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Pure orientation and sizing helpers for a compact stone mass. */
public final class MeteorVisualShape {
    /** Radius of the main body. */
    public static final double CORE_RADIUS = 0.410D;
    /** Radius of each facet. */
    public static final double FACET_RADIUS = 0.145D;
    /** Scale applied to the radii for the crack shell. */
    public static final double CRACK_SHELL = 1.004D;
    /** Bounded extrapolation past the newest received sample. */
    public static final int MAX_PREDICT_TICKS = 6;
    /** Lifetime of a flight visual without updates, in ticks. */
    public static final int FLIGHT_TTL_TICKS = 24;

    private MeteorVisualShape() {}

    /** Stable phase from the seed's low 16 bits. */
    public static double phase(int seed) {
        // The low 16 bits give a phase between 0 and 65.535 radians.
        return (seed & 0xFFFF) * 0.001D;
    }

    /** Rotation of the stone at a given age. */
    public static Quaternionf rotation(double age, int seed) {
        double phase = phase(seed);
        return new Quaternionf().rotationXYZ(
                (float) (phase + age * 0.017D),
                (float) (phase * 0.6D + age * 0.013D),
                (float) (phase * 0.4D + age * 0.009D));
    }

    /** Offset of one of the four fixed facets. */
    public static Vec3 facet(int index, int seed) {
        double angle = phase(seed) + index * Math.PI / 2D;
        // Only the signs of the angle's cosine and sine are used, so every facet sits at x and z
        // of plus or minus 0.33, and y alternates by index.
        return new Vec3(
                Math.cos(angle) >= 0D ? 0.330D : -0.330D,
                index % 2 == 0 ? 0.240D : -0.240D,
                Math.sin(angle) >= 0D ? 0.330D : -0.330D);
    }

    /**
     * Scale that keeps the rotated stone, core and facets, within a
     * half-extent of 0.499 on every world axis.
     */
    public static float fitScale(double age, int seed) {
        Quaternionf rotation = rotation(age, seed);
        Matrix3f matrix = new Matrix3f().rotation(rotation);
        double required = 0D;
        // Each sum of absolute column entries is how far a unit-radius sphere reaches on the world
        // axes after rotation.
        double localX = Math.abs(matrix.m00())
                + Math.abs(matrix.m10())
                + Math.abs(matrix.m20());
        double localY = Math.abs(matrix.m01())
                + Math.abs(matrix.m11())
                + Math.abs(matrix.m21());
        double localZ = Math.abs(matrix.m02())
                + Math.abs(matrix.m12())
                + Math.abs(matrix.m22());
        // Part -1 is the core; parts 0 to 3 are the four facets.
        for (int part = -1; part < 4; part++) {
            Vec3 center = part < 0 ? Vec3.ZERO : facet(part, seed);
            double radius = (part < 0 ? CORE_RADIUS : FACET_RADIUS) * CRACK_SHELL;
            Vector3f wrapped = new Vector3f(
                    (float) center.x,
                    (float) center.y,
                    (float) center.z)
                    .rotate(rotation);
            // Bound each rotated part on every world axis.
            double x = Math.abs(wrapped.x) + radius * localX;
            double y = Math.abs(wrapped.y) + radius * localY;
            double z = Math.abs(wrapped.z) + radius * localZ;
            required = Math.max(required, Math.max(x, Math.max(y, z)));
        }
        // For example, if the widest reach is 0.998, the scale is 0.5.
        return (float) (0.499D / required);
    }

    public static Vec3 predict(MeteorVisuals.Flight flight, double elapsed) {
        // Elapsed time is clamped to 0 through 6 ticks, and non-finite values count as 0, so
        // extrapolation stays bounded.
        return flight.position().add(flight.velocity().scale(Double.isFinite(elapsed)
                ? Math.clamp(elapsed, 0D, MAX_PREDICT_TICKS)
                : 0D));
    }
}
