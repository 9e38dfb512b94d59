/*
 * Holds the engine-free math behind Deflecting Aura: hit and upkeep pricing, the dispersed bounce
 * direction for a deflected ray, and a segment-versus-box intercept that gives the contact
 * fraction, point and face normal. Everything is static and stateless, and Vec rejects non-finite
 * components, so each derived vector is finite or the call throws.
 */
package dev.arcana.magic.deflectingaura;

/** Pure geometry and cost functions for Deflecting Aura. Never imports Minecraft. */
public final class DeflectingAuraBalance {
    public static final String SPELL = "arcana:deflecting_aura";
    public static final double MIN_UPKEEP = 2.5;
    public static final double SHELL_PADDING = 0.12;

    private DeflectingAuraBalance() {}

    /**
     * Every arithmetic result passes through the compact constructor, so an operation that
     * overflows to infinity throws instead of returning a bad vector.
     */
    public record Vec(double x, double y, double z) {
        public Vec {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
                throw new IllegalArgumentException("Non-finite vector");
        }

        public Vec add(Vec other) { return new Vec(x + other.x, y + other.y, z + other.z); }
        public Vec scale(double scale) { return new Vec(x * scale, y * scale, z * scale); }
        public double dot(Vec other) { return x * other.x + y * other.y + z * other.z; }
        public double length() { return Math.sqrt(dot(this)); }

        /**
         * Throws when the length is below 1.0E-9 or overflowed, so callers get a unit vector or an
         * exception, never NaN.
         */
        public Vec unit() {
            double value = length();
            if (!Double.isFinite(value) || value < 1.0E-9)
                throw new IllegalArgumentException("Zero or excessive vector");
            return scale(1.0 / value);
        }
    }

    public record Contact(double fraction, Vec position, Vec normal) {}

    /**
     * Base 8 + 0.65·threat is capped at 40 before discounts, and the result is floored at 6;
     * mastery is clamped to 0–10 (2.5% off each) and tier to 0–2. Example: threat 20, mastery 4,
     * tier 1 gives 21 × 0.9 × 0.9 = 17.01, while threat 0 at mastery 10, tier 2 gives 4.8, raised
     * to 6.
     */
    public static double hitCost(double threat, int mastery, int tier) {
        if (!Double.isFinite(threat) || threat < 0.0)
            throw new IllegalArgumentException("Invalid incoming threat");
        double masteryFactor = 1.0 - 0.025 * Math.clamp(mastery, 0, 10);
        double tierFactor = switch (Math.clamp(tier, 0, 2)) { case 1 -> 0.90; case 2 -> 0.80; default -> 1.0; };
        return Math.max(6.0, Math.min(40.0, 8.0 + 0.65 * threat) * (masteryFactor * tierFactor));
    }

    /**
     * Example: catalog 4 with multiplier 0.5 yields 2.0, which is raised to MIN_UPKEEP 2.5.
     */
    public static double upkeep(double catalogUpkeep, double costMultiplier) {
        if (!Double.isFinite(catalogUpkeep) || !Double.isFinite(costMultiplier) || catalogUpkeep < 0.0
                || costMultiplier < 0.0) throw new IllegalArgumentException("Invalid upkeep");
        double price = catalogUpkeep * costMultiplier;
        if (!Double.isFinite(price)) throw new IllegalArgumentException("Excessive upkeep");
        return Math.max(MIN_UPKEEP, price);
    }

    /**
     * Normalized reflection with deterministic per-ray dispersion. If the dispersed
     * direction points too little away from the shell, only the away-from-shell
     * component is corrected.
     */
    public static Vec direction(Vec incoming, Vec outwardNormal, long seed) {
        Vec ray = incoming.unit();
        Vec normal = outwardNormal.unit();
        // Mirror reflection r = d − 2(d·n)n; straight down (0,−1,0) off an upward normal gives
        // (0,1,0).
        Vec reflected = ray.add(normal.scale(-2.0 * ray.dot(normal)));
        long mixed = seed ^ (seed >>> 33);
        mixed *= 0xff51afd7ed558ccdL;
        mixed ^= mixed >>> 33;
        // The low 16 bits of the mixed seed pick one of 65,536 evenly spaced angles, so the same
        // seed always gives the same direction.
        double angle = (mixed & 0xffffL) * Math.PI * 2.0 / 65_536.0;
        // (−nz, 0, nx) is horizontal and perpendicular to the normal; near-vertical normals, whose
        // horizontal part is too small, use the fixed x axis instead.
        Vec axis = Math.abs(normal.y()) < 0.85 ? new Vec(-normal.z(), 0.0, normal.x()).unit()
                : new Vec(1.0, 0.0, 0.0);
        Vec bitangent = new Vec(normal.y() * axis.z() - normal.z() * axis.y(),
                normal.z() * axis.x() - normal.x() * axis.z(),
                normal.x() * axis.y() - normal.y() * axis.x());
        Vec out = reflected.scale(0.65)
                .add(axis.scale(Math.cos(angle) * 0.5))
                .add(bitangent.scale(Math.sin(angle) * 0.5));
        double normalComponent = out.dot(normal);
        // Adds just enough normal to bring the component to exactly 0.45 before normalizing; the
        // straight-down example already has 0.65, so it is left alone.
        if (normalComponent < 0.45) out = out.add(normal.scale(0.45 - normalComponent));
        return out.unit();
    }

    /** Minecraft-independent slab intercept of a segment against an axis-aligned box. */
    public static Contact intercept(Vec start, Vec end, Vec min, Vec max) {
        // d is the whole segment, so entry times run from 0 at start to 1 at end, the scale of
        // Contact.fraction.
        double[] p = {start.x(), start.y(), start.z()}, d = {end.x() - start.x(), end.y() - start.y(), end.z() - start.z()};
        double[] lo = {min.x(), min.y(), min.z()}, hi = {max.x(), max.y(), max.z()};
        for (int i = 0; i < 3; i++) if (lo[i] >= hi[i]) throw new IllegalArgumentException("Invalid shield bounds");
        double enter = 0.0, exit = 1.0; int axis = -1; double sign = 0.0;
        boolean inside = true;
        for (int i = 0; i < 3; i++) inside &= p[i] >= lo[i] && p[i] <= hi[i];
        // From inside, the contact is the start point (fraction 0) on the nearest face; strict
        // comparisons make ties keep the earlier axis and its min face.
        if (inside) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i < 3; i++) {
                double negative = p[i] - lo[i], positive = hi[i] - p[i];
                if (negative < best) { best = negative; axis = i; sign = -1.0; }
                if (positive < best) { best = positive; axis = i; sign = 1.0; }
            }
            // Returns null unless the segment heads inward through that face, i.e. its component
            // along the outward normal is below −1.0E-8.
            if (d[axis] * sign >= -1.0E-8) return null;
        } else {
            for (int i = 0; i < 3; i++) {
                if (Math.abs(d[i]) < 1.0E-9) {
                    if (p[i] <= lo[i] || p[i] >= hi[i]) return null;
                    continue;
                }
                // n marks the entered face: the min face (−1) when moving positive, the max face
                // (+1) after the swap.
                double first = (lo[i] - p[i]) / d[i], second = (hi[i] - p[i]) / d[i];
                double n = -1.0;
                if (first > second) { double swap = first; first = second; second = swap; n = 1.0; }
                // The latest entry across axes is the true one; for start (−1,0.5,0.5), end
                // (1,0.5,0.5) and box [0,1]³ it is fraction 0.5 at (0,0.5,0.5) with normal
                // (−1,0,0).
                if (first > enter) { enter = first; axis = i; sign = n; }
                exit = Math.min(exit, second);
                if (enter >= exit) return null;
            }
            if (axis < 0 || enter < 0.0 || enter > 1.0) return null;
        }
        Vec normal = new Vec(axis == 0 ? sign : 0.0, axis == 1 ? sign : 0.0, axis == 2 ? sign : 0.0);
        return new Contact(enter, new Vec(p[0] + d[0] * enter, p[1] + d[1] * enter, p[2] + d[2] * enter), normal);
    }
}
