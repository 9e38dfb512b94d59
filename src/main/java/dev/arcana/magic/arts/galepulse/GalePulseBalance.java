package dev.arcana.magic.arts.galepulse;

/** Every tunable Gale Pulse has: mastery and tier both strengthen it. */
public final class GalePulseBalance {
    private GalePulseBalance() {}

    public static final String SPELL = "arcana:gale_pulse";
    public static final int STYLE = 714;

    public static final int CHARGE = 80;
    public static final int FADE = 10;
    public static final double RADIUS = 0.35;
    public static final double RANGE = 36.0;

    /**
     * Tiers outside 0..2 are clamped, so every formula below sees at most tier 2.
     */
    public static int tier(int tier) {
        return Math.clamp(tier, 0, 2);
    }

    public static int mastery(int mastery) {
        return Math.clamp(mastery, 0, 10);
    }

    /** Horizontal shove strength. */
    public static double push(int mastery, int tier) {
        // Ranges from 2.2 at mastery 0 and tier 0 up to 2.2 + 0.4 + 1.2 = 3.8 at mastery 10 and
        // tier 2. That ceiling equals the per-axis clamp in GalePulse.knock.
        return 2.2 + 0.04 * mastery(mastery) + 0.6 * tier(tier);
    }

    /** Added upward speed; only the tier raises it. */
    public static double lift(int tier) {
        return 0.55 + 0.15 * tier(tier);
    }

    /** Damage dealt on hit. */
    public static float damage(int mastery, int tier) {
        // Ranges from 3.5 at minimum up to 3.5 + 2.5 + 4 = 10.0 at mastery 10 and tier 2.
        return (float) (3.5 + 0.25 * mastery(mastery) + 2 * tier(tier));
    }

    /** Shot speed in blocks per tick. */
    public static double speed(int mastery, int tier) {
        return 1.6 + 0.03 * mastery(mastery) + 0.2 * tier(tier);
    }

    public static double castFactor(int tier) {
        return switch (tier(tier)) {
            case 1 -> 0.75;
            case 2 -> 0.60;
            default -> 1.0;
        };
    }

    /**
     * For example, mastery 10 and tier 2 give 80 * 0.6 * 0.6 = 28.8 ticks. Mastery 0 and tier 0
     * give the full 80.
     */
    public static double chargeTicks(int mastery, int tier) {
        return CHARGE * (1.0 - 0.04 * mastery(mastery)) * castFactor(tier);
    }
}
