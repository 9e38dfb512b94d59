/*
 * Static balance values and curves for telekinesis. Every curve clamps mastery to 0..10 and tier
 * to 0..2 before scaling, so out-of-range inputs act like the nearest bound.
 */
package dev.arcana.magic.telekinesis;

public final class TelekinesisBalance {
    public static final String SPELL = "arcana:telekinesis";
    public static final int PIN_TICKS = 200;
    public static final int PLAYER_PIN_TICKS = 60;
    public static final int UPKEEP = 2;

    public static final double GROUP_RADIUS = 3.5;
    public static final double CLUSTER = 2.2;

    public static final double PLAYER_GAIN = 0.8;
    public static final double THROW_MIN = 0.3;
    public static final double LIFT = 0.12;

    public static final double SLAM_SPEED = 0.45;
    public static final double KNOCK_SPEED = 0.35;
    public static final double KNOCK_SHARE = 0.5;
    public static final int WATCH_TICKS = 100;

    private TelekinesisBalance() {}

    /**
     * Caps at mastery 10 and tier 2, for example 14 + 12 + 10 = 36.
     */
    public static double range(int mastery, int tier) { return 14 + Math.clamp(mastery, 0, 10) * 1.2 + Math.clamp(tier, 0, 2) * 5; }
    public static double movePerTick(int mastery, int tier) { return 0.25 + Math.clamp(mastery, 0, 10) * 0.03 + Math.clamp(tier, 0, 2) * 0.08; }
    public static int maxHoldTicks(int tier) { return 400 + Math.clamp(tier, 0, 2) * 80; }
    public static double epReach(int tier) { return 1.0 + Math.clamp(tier, 0, 2) * 0.5; }
    /**
     * Tier is not clamped here, so any tier of 2 or more gives 5 and anything lower gives 1.
     */
    public static int bodies(int tier) { return tier >= 2 ? 5 : 1; }

    /**
     * The sweep scaled by 1.35, limited by a cap that rises with tier and mastery; at tier 0 and
     * mastery 0 the cap is 1.5.
     */
    public static double throwSpeed(double sweep, int mastery, int tier) {
        return Math.min(sweep * 1.35, 1.5 + Math.clamp(tier, 0, 2) * 0.4 + Math.clamp(mastery, 0, 10) * 0.02);
    }

    public static float slam(double speed, int mastery, int tier) {
        double cap = 10 + 2 * Math.clamp(tier, 0, 2);
        // Negative speed counts as zero. For example, speed 1 at tier 0 gives min(10, 7.5) = 7.5,
        // and mastery 5 lifts it to 8.25.
        double base = Math.min(cap, 3.0 + 4.5 * Math.max(0, speed));
        return (float) (base * (1 + 0.02 * Math.clamp(mastery, 0, 10)));
    }
}
