/*
 * Holds fixed tuning values and pure formulas that turn a spell level and tier into charge time,
 * area radius, circle count, strike interval, shots, beam width, blast radius, damage and a
 * keep-clear distance. Every formula first clamps level to 0..10 and tier to 0..2 through level
 * and tier, so out-of-range inputs give the end values.
 */
package dev.arcana.magic.beamingsky;

/** Pure tuning for Beaming Sky. */
public final class BeamingSkyBalance {
    public static final String SPELL = "arcana:beaming_sky";
    public static final int BARRAGE_TICKS = 240;
    public static final double SAFE_RADIUS = 20.0;
    public static final int MAX_STRIKES_PER_TICK = 4;
    public static final int PLACEMENT_ATTEMPTS = 64;

    private BeamingSkyBalance() {
    }

    public static int level(int value) {
        return Math.clamp(value, 0, 10);
    }

    public static int tier(int value) {
        return Math.clamp(value, 0, 2);
    }

    public static int chargeTicks(int level) {
        // Level 0 gives 400 ticks and level 10 gives 100, dropping 30 per level.
        return 400 - level(level) * 30;
    }

    public static double radius(int tier) {
        return switch (tier(tier)) {
            case 1 -> 150.0;
            case 2 -> 500.0;
            default -> 100.0;
        };
    }

    public static int circles(int level, int tier) {
        // Integer division steps up at levels 5 and 10; level 10, tier 2 gives 1 + 2 + 4 = 7.
        return 1 + level(level) / 5 + 2 * tier(tier);
    }

    public static int interval(int level, int tier) {
        return switch (tier(tier)) {
            case 1 -> 6 - level(level) / 5;
            case 2 -> 2;
            default -> 12 - level(level) / 5;
        };
    }

    public static int shots(int tier) {
        return tier(tier) == 0 ? 1 : 2;
    }

    public static float width(int level, int tier) {
        return (float) (0.9 + 0.06 * level(level) + 1.15 * tier(tier));
    }

    public static float blastRadius(int level, int tier) {
        return (float) (2.5 + 0.08 * level(level) + 1.2 * tier(tier));
    }

    public static float damage(int level, int tier) {
        // Level 10, tier 2: 16 × 1.6 = 25.6, times 2.70 = 69.12.
        double base = 16.0 * (1.0 + 0.06 * level(level));
        double factor = switch (tier(tier)) {
            case 1 -> 1.65;
            case 2 -> 2.70;
            default -> 1.0;
        };
        return (float) (base * factor);
    }

    public static double exclusion(int level, int tier) {
        // Level 0, tier 0: 20 + 2 × 2.5 + 0.9 × 0.5 + 1 = 26.45.
        return 20.0 + 2.0F * blastRadius(level, tier) + width(level, tier) * 0.5 + 1.0;
    }

    public static boolean outside(double x, double z, double centerX, double centerZ, double radius) {
        double dx = x - centerX;
        double dz = z - centerZ;
        // Any non-finite offset or radius, or a negative radius, returns false; a point exactly on
        // the circle is not outside.
        return Double.isFinite(dx)
                && Double.isFinite(dz)
                && Double.isFinite(radius)
                && radius >= 0.0
                && dx * dx + dz * dz > radius * radius;
    }
}
