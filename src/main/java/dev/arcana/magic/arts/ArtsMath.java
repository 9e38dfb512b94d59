package dev.arcana.magic.arts;

import net.minecraft.world.phys.Vec3;

/**
 * Shared geometry for the arts. Where randomness is wanted, it is derived from
 * a hash of the inputs rather than a live RNG.
 */
public final class ArtsMath {
    /**
     * A pure hash of (seed, index) → [0,1): the same "random" for the same
     * inputs, every observer, every replay. A splitmix-style mix.
     */
    public static double unit(int seed, int index) {
        // Both inputs are widened to long before multiplying, so int overflow never collapses
        // distinct seeds.
        long h = (long) seed * 0x9E3779B97F4A7C15L + (long) index * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0,1) that can never reach 1.0.
        return (h >>> 11) * 0x1.0p-53d;
    }

    /**
     * Rotates {@code p} about the normalized {@code axis} by {@code radians} —
     * Rodrigues' formula.
     */
    public static Vec3 rotate(Vec3 p, Vec3 axis, double radians) {
        Vec3 k = axis.normalize();
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return p.scale(c)
                .add(k.cross(p).scale(s))
                .add(k.scale(k.dot(p) * (1 - c)));
    }

    /**
     * The horizontal component of {@code v}, normalized (or +Z when vertical).
     */
    public static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // Below a squared length of 1e-8 the vector is treated as vertical, avoiding a normalize
        // of near zero.
        return f.lengthSqr() < 1.0E-8 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /**
     * Some unit vector perpendicular to {@code n}.
     */
    public static Vec3 perpendicular(Vec3 n) {
        // The helper axis is switched near vertical so its cross product with n never approaches
        // zero.
        Vec3 helper = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return helper.cross(n).normalize();
    }

    /**
     * A deterministic serpentine drift path: circles at a varying angular rate
     * while its radius (about 3.1 blocks) and height (about 2.6 blocks) also
     * wander, so it swims rather than orbits. A pure function of
     * {@code (t, seed)}; returns a relative offset.
     */
    public static Vec3 serpent(double t, int seed) {
        // Three 10-bit slices of the seed give phases a, b, c in [0,1]; bits above 30 are ignored.
        double a = (seed & 0x3FF) / 1023.0;
        double b = ((seed >>> 10) & 0x3FF) / 1023.0;
        double c = ((seed >>> 20) & 0x3FF) / 1023.0;
        double ang = t * (0.045 + 0.020 * a) + 1.2 * Math.sin(t * (0.011 + 0.006 * b) + c * 6.28) + a * 6.28;
        // The radius stays within 3.10 ± 1.30 and the height within 2.60 ± 1.80, so y is always
        // above 0.8.
        double radius = 3.10 + 0.90 * Math.sin(t * (0.023 + 0.010 * c) + b * 6.28)
                + 0.40 * Math.sin(t * 0.061 + a * 3.0);
        double y = 2.60 + 1.30 * Math.sin(t * (0.031 + 0.012 * a) + c * 3.0)
                + 0.50 * Math.sin(t * 0.077 + b * 5.0);
        return new Vec3(Math.cos(ang) * radius, y, Math.sin(ang) * radius);
    }

    private ArtsMath() {}
}
