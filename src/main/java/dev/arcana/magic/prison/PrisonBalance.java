/*
 * Pure balance arithmetic for the prison capture spell. Duration and range depend on practice and
 * tier, and the caster-to-target power ratio picks the required count, the time window and the
 * capture chance.
 */
package dev.arcana.magic.prison;

/** Balance values for the prison capture spell. */
public final class PrisonBalance {
    private PrisonBalance() {}

    public static final String SPELL = "arcana:prison_capture";
    public static final int RELEASE_TICK = 240;
    public static final int PAGE_SIZE = 8;
    public static final int RELEASE_DURATION = 60;
    public static final int RECAPTURE_COOLDOWN = 120;
    public static final int PLAYER_COOLDOWN = 600;

    public static int duration(int practice, int tier) {
        // Inputs are clamped first. Practice 0 at tier 0 gives 240, and practice 10 at tier 2
        // gives 240 - 60 - 60 = 120, which is also the floor.
        return Math.max(120, 240 - 6 * Math.clamp(practice, 0, 10) - 30 * Math.clamp(tier, 0, 2));
    }

    /**
     * 32, 40 or 48 for tiers 0, 1 and 2.
     */
    public static double range(int tier) { return 32 + 8 * Math.clamp(tier, 0, 2); }

    /** Caster-to-target ratio, with each side floored at 1. */
    public static double ratio(double caster, double target) {
        // Flooring the target keeps zero or negative power from dividing by zero. Caster 1 against
        // target 4 gives 0.25, so the ratio can fall below 1.
        return Math.max(1, caster) / Math.max(1, target);
    }

    /** True when the caster has at least three times the target's power. */
    public static boolean overwhelmed(double caster, double target) { return ratio(caster, target) >= 3.0; }

    public static int required(double caster, double target) {
        double r = ratio(caster, target);
        // Thresholds are checked from the top. A ratio of 1.5 gives 7 and a ratio of 0.25 gives 2.
        return r >= 2.0 ? 8 : r >= 1.35 ? 7 : r >= 0.8 ? 5 : r >= .5 ? 3 : 2;
    }

    public static int window(double caster, double target) {
        double r = ratio(caster, target);
        // Uses the same thresholds as required: a stronger caster gets a shorter window, so 1.5
        // gives 16 and 0.25 gives 40.
        return r >= 2.0 ? 12 : r >= 1.35 ? 16 : r >= 0.8 ? 22 : r >= .5 ? 30 : 40;
    }

    public static double captureChance(double casterEp, double targetEp) {
        // A ratio of 1 gives 0.72. A ratio of 2 gives about 0.72 × 1.80 ≈ 1.30, which is clamped
        // to 1.0, and very weak casters never drop below 0.04.
        return Math.clamp(0.72 * Math.pow(ratio(casterEp, targetEp), 0.85), 0.04, 1.0);
    }
}
