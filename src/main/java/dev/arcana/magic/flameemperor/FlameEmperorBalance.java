package dev.arcana.magic.flameemperor;

import java.util.List;

/** Numeric balance for Flame Emperor, independent of live Minecraft state. */
public final class FlameEmperorBalance {

    // ---- Declarative bindings. ----

    public static final String SPELL = "arcana:flame_emperor";

    public static final String FEATURE = "Flame Emperor";
    public static final String EFFECTS = "Flame Emperor (effects)";
    public static final String CLEANUP = "Flame Emperor (cleanup)";
    public static final String RULES = "Flame Emperor (rules)";

    public static final double BASE_DAMAGE = 60.0;
    public static final double RANGE = 96.0;

    // ---- Release timeline, in ticks. ----

    /** The first charge cue. */
    public static final int CHARGE_CUE = 4;
    /** The release tick. */
    public static final int RELEASE_TICK = 140;
    /** Lifetime in ticks. */
    public static final int LIFETIME = 160;
    /** Ticks of aftermath after burnout. */
    public static final int AFTERMATH = 80;
    public static final int IMPACT_PRACTICE = 48;
    /** Cap on heat targets. */
    public static final int HEAT_TARGET_CAP = 48;
    /** Detonations per tick at most. */
    public static final int MAX_DETONATIONS_PER_TICK = 2;
    /** Ignitions per tick. */
    public static final int IGNITIONS_PER_TICK = 4;
    public static final int MAX_EXAMINED = 4096;
    public static final int PREDICT_EXAMINED = 16384;
    public static final int CHARGE_INTERVAL = 20;
    public static final int FLIGHT_INTERVAL = 2;
    public static final int FLIGHT_SOUND_INTERVAL = 10;
    public static final int SLOW_INTERVAL = 5;
    public static final int SLOW_TICKS = 10;
    public static final int SLOW_AMPLIFIER = 1;
    /** Satellite timing: the first delay and the gap between satellites. */
    public static final int SATELLITE_FIRST = 12;
    public static final int SATELLITE_GAP = 4;
    public static final int SUPERNOVA_DELAY = 40;
    /**
     * The collapse begins as the slow effect runs out, and it follows SLOW_TICKS if that is
     * changed.
     */
    public static final int COLLAPSE_START = SLOW_TICKS;
    /** Ticks per full court loop. */
    public static final int COURT_PERIOD = 24;

    // View radii.
    public static final int VIEW_MAIN = 768;
    public static final int VIEW_SATELLITE = 384;
    public static final int SEND_RANGE = 768;

    // ---- Aim and flight. ----

    public static final double FLIGHT_RANGE = 112.0;
    public static final double LAUNCH_SPEED = 0.5;
    public static final double ACCELERATION = 0.04;
    /** Core and body half-sizes as fractions of the diameter. */
    public static final double CORE_FRACTION = 0.35;
    public static final double BODY_FRACTION = 0.45;
    /** Drawn half-size as a fraction of the diameter. */
    public static final double DRAWN_FRACTION = 0.5;
    /** Extra clearance added to the drawn half-size for headroom. */
    public static final double HEADROOM_MARGIN = 0.25;
    /**
     * The lift base follows the body fraction, so lift at diameter 10 is 0.45 + 5 = 5.45.
     */
    public static final double LIFT_BASE = BODY_FRACTION;
    public static final double LIFT_FRACTION = 0.5;
    public static final double FORWARD = 0.25;
    public static final double AIM_GAP = 0.05;
    /** Minimum throw as a fraction of the radius. */
    public static final double MIN_THROW = 0.6;

    // ---- Display. ----

    public static final double PEDESTAL = 1.5;
    public static final double COURT_RING = 0.78;

    // ---- Detonation scales. ----

    public static final double DIRECT_FRACTION = 0.25;
    public static final double HEAT_FRACTION = 0.2;
    public static final double HEAT_MIN = 0.5;
    public static final double RIM_RING = 0.85;
    public static final double SATELLITE_FRACTION = 0.3;
    public static final double SATELLITE_RING = 0.9;

    // ---- Supernova ----

    public static final double SUPERNOVA_RADIUS = 0.55;
    public static final double SUPERNOVA_FRACTION = 0.40;

    // ---- Terrain ----

    public static final double DOME_LOOKAHEAD = 2.5;
    public static final double GUTTER_CLEARANCE = 2.0;

    /** Upper bound on the diameter. */
    public static final double MAX_DIAMETER = 18.0;

    private FlameEmperorBalance() {}

    /** A mastery level clamped to 0..10. */
    public static int level(int masteryLevel) {
        return Math.clamp(masteryLevel, 0, 10);
    }

    /** A chromatic tier clamped to 0..2. */
    public static int tier(int chromaticTier) {
        return Math.clamp(chromaticTier, 0, 2);
    }

    // ---- Per-tier tables. ----

    static final double[] TIER_DAMAGE = {1.0, 1.5, 2.2};
    static final double[] TIER_DIAMETER = {7.0, 10.0, 14.0};
    static final double[] TIER_RADIUS = {11.0, 14.0, 18.0};
    static final double[] TIER_CRUISE = {1.00, 1.10, 1.20};
    static final double[] SATELLITE_RADIUS = {0.0, 4.0, 4.5};
    static final int[] BURN = {6, 8, 10};
    static final int[] RIM_FIRES = {8, 12, 16};
    static final int[] SATELLITES = {0, 3, 5};
    public static final int[] TONGUES = {14, 18, 22};
    public static final int[] PROMINENCES = {3, 5, 7};
    public static final List<String> SOUNDS = List.of("flame_emperor_charge", "flame_emperor_ignite",
            "flame_emperor_roar", "flame_emperor_crown", "flame_emperor_peak", "flame_emperor_release",
            "flame_emperor_whoosh", "flame_emperor_flight", "flame_emperor_impact", "flame_emperor_thunder",
            "flame_emperor_scatter", "flame_emperor_supernova", "flame_emperor_ward", "flame_emperor_collapse",
            "flame_emperor_quench");

    /** The crown diameter at a level and tier. */
    public static double diameter(int masteryLevel, int chromaticTier) {
        // Mastery adds 1.5% per level, so tier 1 at level 10 gives 10 * 1.15 = 11.5.
        return TIER_DIAMETER[tier(chromaticTier)] * (1.0 + 0.015 * level(masteryLevel));
    }

    public static double coreHalf(double diameter) {
        return CORE_FRACTION * diameter;
    }

    public static double bodyHalf(double diameter) {
        return BODY_FRACTION * diameter;
    }

    public static double drawnHalf(double diameter) {
        return DRAWN_FRACTION * diameter;
    }

    public static double lift(double diameter) {
        return LIFT_BASE + LIFT_FRACTION * diameter;
    }

    /** Half-size of the clearance needed around the sun's centre. */
    public static double headroomHalf(double diameter) {
        // At diameter 10 this is 5.25, so the clearance box spans 10.5 on each axis.
        return DRAWN_FRACTION * diameter + HEADROOM_MARGIN;
    }

    public static double aimLift(double diameter) {
        // At diameter 10 the aim point sits 3.55 off the surface.
        return CORE_FRACTION * diameter + AIM_GAP;
    }

    public static double radius(int masteryLevel, int chromaticTier) {
        // Mastery adds 1% per level, so tier 2 at level 10 gives 18 * 1.1 = 19.8.
        return TIER_RADIUS[tier(chromaticTier)] * (1.0 + 0.01 * level(masteryLevel));
    }

    public static double blastDamage(int masteryLevel, int chromaticTier) {
        // Mastery adds 5% per level before the tier multiplier; tier 2 at level 10 gives 60 * 1.5
        // * 2.2 = 198.
        return BASE_DAMAGE * (1.0 + 0.05 * level(masteryLevel))
                * TIER_DAMAGE[tier(chromaticTier)];
    }

    /** The 1.0-to-0.15 linear damage falloff over the blast radius. Non-finite or out-of-range inputs give 0. */
    public static double falloff(double distance, double radius) {
        // Linear from 1.0 at the centre to 0.15 at the edge: at distance 6 in radius 12 the factor
        // is 1 - 0.85 * 0.5 = 0.575.
        return Double.isFinite(distance) && Double.isFinite(radius) && radius > 0.0
                && distance >= 0.0 && distance <= radius
                ? 1.0 - 0.85 * distance / radius : 0.0;
    }

    /** Direct-impact damage as a fraction of the blast damage. */
    public static double direct(double blastDamage) {
        return DIRECT_FRACTION * blastDamage;
    }

    /** Heat damage: a fraction of the blast damage on the same falloff. */
    public static double heat(double blastDamage, double distance, double radius) {
        return HEAT_FRACTION * blastDamage * falloff(distance, radius);
    }

    /** Burn for the tier. */
    public static int burn(int chromaticTier) {
        return BURN[tier(chromaticTier)];
    }

    public static int rimFires(int chromaticTier) {
        return RIM_FIRES[tier(chromaticTier)];
    }

    public static double cruise(int masteryLevel, int chromaticTier) {
        // Mastery adds 2% per level, so tier 2 at level 10 cruises at 1.2 * 1.2 = 1.44.
        return TIER_CRUISE[tier(chromaticTier)] * (1.0 + 0.02 * level(masteryLevel));
    }

    /** The flight speed: accelerating, then capped at cruise. */
    public static double speed(int flightAge, int masteryLevel, int chromaticTier) {
        // Age is floored at 1 so the first tick already moves faster than the launch speed; at age
        // 10 the speed is 0.5 + 0.4 = 0.9 until the cruise cap takes over.
        return Math.min(cruise(masteryLevel, chromaticTier), LAUNCH_SPEED + ACCELERATION * Math.max(1, flightAge));
    }

    public static int satellites(int chromaticTier) {
        return SATELLITES[tier(chromaticTier)];
    }

    public static double satelliteRadius(int masteryLevel, int chromaticTier) {
        return SATELLITE_RADIUS[tier(chromaticTier)] * (1.0 + 0.01 * level(masteryLevel));
    }

    public static int satelliteDelay(int satellite) {
        // Satellites are zero-indexed, so satellite 2 fires at 12 + 4 * 2 = 20 ticks.
        return SATELLITE_FIRST + SATELLITE_GAP * satellite;
    }

    public static boolean supernova(int chromaticTier) {
        // Only the top tier has a supernova; the lower tiers are clamped first, so inputs above 2
        // also qualify.
        return tier(chromaticTier) == 2;
    }

    public static double supernovaRadius(int masteryLevel) {
        // Always uses the top tier's radius, since only that tier has a supernova.
        return SUPERNOVA_RADIUS * radius(masteryLevel, 2);
    }

    public static double supernovaDamage(int masteryLevel) {
        return SUPERNOVA_FRACTION * blastDamage(masteryLevel, 2);
    }

    /** The shortest throw for a blast radius. */
    public static double minimumThrow(double radius) {
        return MIN_THROW * radius;
    }

    // ---- The corona curve: a short settle, an eased swell with pulses, and a slight shrink at the end. ----

    public static double sunRadius(double progress, double radius) {
        progress = Math.clamp(progress, 0.0, 1.0);
        // For the first 6% the radius grows linearly from 0.1 to 5% of the target, so the swell
        // below starts exactly where this ends.
        if (progress < 0.06) {
            return 0.1 + (0.05 * radius - 0.1) * progress / 0.06;
        }
        // The swell spans progress 0.06 to 0.85 and then holds at full size; the min keeps elapsed
        // at 1 past 0.85 so the ease curve never overshoots.
        double elapsed = Math.min(1.0, (progress - 0.06) / 0.79);
        double expansion = 0.05 + 0.95 * (1.0 - Math.pow(1.0 - elapsed, 2.2));
        double r = radius * expansion
                * (1.0 + 0.06 * Math.pow(Math.max(0.0, Math.sin(8.0 * Math.PI * elapsed)), 6.0));
        if (progress > 0.92) {
            // Over the last 8% the radius eases down by up to 8%, reaching 92% of its size at
            // progress 1.0.
            r *= 1.0 - 0.08 * Math.sin((progress - 0.92) / 0.08 * Math.PI / 2.0);
        }
        return r;
    }

    // ---- Clamps a value into range, or falls back when it is not finite. ----

    public static double finite(double value, double min, double max, double fallback) {
        // Non-finite input returns the fallback unchanged; it is not clamped.
        return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
