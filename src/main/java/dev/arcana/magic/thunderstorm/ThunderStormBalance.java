package dev.arcana.magic.thunderstorm;

/**
 * Thunder Storm balance curves. Storm size, strike rate, targeting bias and duration
 * all scale with mastery and channel tier.
 */
public final class ThunderStormBalance {
    private ThunderStormBalance() {}

    /** Spell and mode ids. */
    public static final String SPELL = "arcana:thunder_storm";
    public static final String ENEMIES = "enemies";
    public static final String EVERYTHING = "everything";

    public static final int RELEASE_TICK = 300;
    /** Cap on strikes issued in a single tick. */
    public static final int MAX_STRIKES_PER_TICK = 6;
    /** Spot rolls allowed per strike. */
    public static final int PLACEMENT_ATTEMPTS = 24;
    /** No ambient bolt ever lands nearer the caster than this. */
    public static final double SAFE_RADIUS = 6.0;
    public static final int RAMP_TICKS = 60;
    public static final double CLOUD_HEIGHT = 70.0;
    /** How often the enemy scan refreshes. */
    public static final int TARGET_REFRESH_TICKS = 20;

    // — tornadoes —
    /** The first funnel forms this long after release. */
    public static final int TORNADO_DELAY = 100;
    public static final int TORNADO_LAST = 200;
    /** Funnel lifetime range, in ticks. */
    public static final int TORNADO_LIFE_MIN = 420;
    public static final int TORNADO_LIFE_MAX = 680;
    /** Gap between funnels, in ticks. */
    public static final int TORNADO_GAP_MIN = 60;
    public static final int TORNADO_GAP_MAX = 160;
    /** A funnel lands this far from the caster at the nearest — never on their head. */
    public static final double TORNADO_NEAREST = 36.0;
    /** The farthest it can take root is this far out. */
    public static final double TORNADO_FARTHEST = 110.0;
    /** Minimum clearance from the caster while it wanders. */
    public static final double TORNADO_CLEAR = 28.0;
    /** It may wander this far from the cast before it has to turn for home. */
    public static final double TORNADO_ROAM = 140.0;
    /** Angular drift rate of the wandering walk. */
    public static final double TORNADO_SPIN = 0.12;
    public static final int TORNADO_COLOR = 0xB4C3D8;

    /** Clamp an augmentation level into the curve range. */
    public static int level(int augmentationLevel) { return Math.clamp(augmentationLevel, 0, 10); }
    public static int tier(int channelTier) { return Math.clamp(channelTier, 0, 2); }

    /** Charge time in ticks: 15s, one second shorter per level. */
    public static int chargeTicks(int mastery) {
        // Level 10 gives 300 - 200 = 100 ticks; level clamping keeps the result at 100 or more.
        return RELEASE_TICK - 20 * level(mastery);
    }

    /** Horizontal storm radius: 300→400→500 (+5/level) for channel tiers 0→1→2. */
    public static double radius(int mastery, int channelTier) {
        // Unknown tiers are clamped first, so the default branch only ever means tier 0.
        int base = switch (tier(channelTier)) { case 1 -> 400; case 2 -> 500; default -> 300; };
        return base + 5 * level(mastery);
    }

    /** Storm lifetime after release, in ticks. */
    public static int durationTicks(int mastery, int channelTier) {
        int base = switch (tier(channelTier)) { case 1 -> 900; case 2 -> 1200; default -> 600; };
        // For example tier 1, level 10 gives 900 + 300 = 1200 ticks.
        return base + 30 * level(mastery);
    }

    /** Target strike rate: 2/4/7 bolts per second, raised by level. */
    public static double strikesPerSecond(int mastery, int channelTier) {
        double base = switch (tier(channelTier)) { case 1 -> 4.0; case 2 -> 7.0; default -> 2.0; };
        // For example tier 2, level 10 gives 7 × 1.6 = 11.2 bolts per second.
        return base * (1.0 + 0.06 * level(mastery));
    }

    /** Share of strikes aimed near hostiles in enemies mode. */
    public static double targetedShare(int channelTier) {
        return switch (tier(channelTier)) { case 1 -> 0.50; case 2 -> 0.65; default -> 0.35; };
    }

    /** Direct strike damage: 10, scaled by level and channel tier. */
    public static float damage(int mastery, int channelTier) {
        double mult = switch (tier(channelTier)) { case 1 -> 1.6; case 2 -> 2.5; default -> 1.0; };
        // Top value is tier 2, level 10: 10 × 1.6 × 2.5 = 40.
        return (float) (10.0 * (1.0 + 0.06 * level(mastery)) * mult);
    }

    /** Area damage radius around an impact — mastery and channel widen it. */
    public static float strikeRadius(int mastery, int channelTier) {
        // This ranges from 2.5 at level 0, tier 0 to 4.2 at level 10, tier 2.
        return (float) (2.5 + 0.05 * level(mastery) + 0.6 * tier(channelTier));
    }

    /** Fire duration, in seconds. */
    public static int fireSeconds(int channelTier) {
        return switch (tier(channelTier)) { case 1 -> 6; case 2 -> 8; default -> 4; };
    }

    /** Bolt visual width — the bolt grows with the channel. */
    public static float boltWidth(int channelTier) {
        return switch (tier(channelTier)) { case 1 -> 1.4F; case 2 -> 2.0F; default -> 1.0F; };
    }

    // — tornadoes —

    /** How many funnels the storm keeps alive at once: 1/2/3 for channel tiers 0→1→2. */
    public static int tornadoes(int channelTier) {
        return switch (tier(channelTier)) { case 1 -> 2; case 2 -> 3; default -> 1; };
    }

    /** Funnel size: 8/10/12.5, +2% per level. */
    public static float tornadoSize(int mastery, int channelTier) {
        double base = switch (tier(channelTier)) { case 1 -> 10.0; case 2 -> 12.5; default -> 8.0; };
        // For example tier 2, level 10 gives 12.5 × 1.2 = 15.
        return (float) (base * (1.0 + 0.02 * level(mastery)));
    }

    /** Wandering walk speed: 0.11/0.10/0.09 for tiers 0/1/2. */
    public static double tornadoSpeed(int channelTier) {
        return switch (tier(channelTier)) { case 1 -> 0.10; case 2 -> 0.09; default -> 0.11; };
    }

    /** Damage a funnel deals: 0.06 × the strike damage. */
    public static double tornadoDamage(int mastery, int channelTier) {
        // For example tier 0, level 0 gives 10 × 0.06 = 0.6.
        return damage(mastery, channelTier) * 0.06;
    }

    /** True when (x, z) lies outside the circle; false on non-finite input or a negative radius. */
    public static boolean outside(double x, double z, double originX, double originZ, double safeRadius) {
        double dx = x - originX, dz = z - originZ;
        // NaN or infinity would make the comparison false anyway. Rejecting it up front makes bad
        // input count as inside, which blocks placement.
        if (!Double.isFinite(dx) || !Double.isFinite(dz) || !Double.isFinite(safeRadius) || safeRadius < 0) return false;
        // The squared distance avoids a square root. The strict comparison treats a point exactly
        // on the edge as inside.
        return dx * dx + dz * dz > safeRadius * safeRadius;
    }
}
