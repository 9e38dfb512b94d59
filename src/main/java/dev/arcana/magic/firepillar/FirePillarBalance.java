/*
 * Holds the Fire Pillar spell's constants and the pure formulas that turn a requested level and
 * tier into sizes, damage and timings. Every formula first clamps its inputs through level() (0 to
 * 10) and tier() (0 to 2), so out-of-range requests behave like the nearest bound. The size values
 * share scale(), which enlarges tier 2 by half. The placement helpers feed the aim planner's
 * minimum distance, flank spread and snap depth.
 */
package dev.arcana.magic.firepillar;

import java.util.List;

/// Tuning values, timings and level/tier scaling of the Fire Pillar spell.
public final class FirePillarBalance {
    /**
     * The spell id under which the release handler, the ritual and the tome are registered and the
     * output factor is looked up.
     */
    public static final String SPELL = "arcana:fire_pillar";
    public static final String FEATURE = "Fire Pillar";
    public static final String EFFECTS = "Fire Pillar (effects)";
    public static final String RULES = "Fire Pillar (rules)";

    /// The base damage before level and tier scaling.
    public static final double BASE_DAMAGE = 14.0;
    /// Maximum aim distance in blocks.
    public static final double RANGE = 40.0;
    /// Charge tick at which the spell releases at normal speed.
    public static final int RELEASE_TICK = 36;
    public static final int LOCK_TICKS = 8;
    public static final int RUPTURE_TICKS = 3;
    public static final int GROW_TICKS = 4;
    public static final int HOLD_TICKS = 16;
    public static final int FADE_TICKS = 10;
    public static final int AFTERGLOW_TICKS = 40;
    public static final int STAGGER_TICKS = 6;
    public static final int CONTACT_CAP = 32;
    public static final int MAX_CASTS_PER_OWNER = 2;
    public static final int MAX_CASTS = 64;
    public static final int LIFETIME_EXTRA = 160;
    public static final int SEAL_HEARTBEAT = 10;
    public static final int SEAL_MIN_GAP = 2;
    public static final int REPUBLISH_EVERY = 10;
    public static final double BEAM_RADIUS = 0.45;
    public static final double CLOSE_PAD = 1.2;
    public static final double CRATER_PAD = 1.5;
    public static final double SEAL_MOVE = 0.2;
    public static final double SEAL_RANGE = 160.0;
    public static final double PILLAR_RANGE = 256.0;
    public static final double MAX_SINK = 6.0;
    public static final double FRIEND_CLEARANCE = 1.0;
    public static final double OWNER_CLEARANCE = 1.5;
    /// Spread multipliers tried in order when placing a flank pillar.
    public static final double[] SPREAD_RETRIES = {1.0, 1.2, 1.4};

    public static final int BLAST_TIER = 2;
    public static final int BLAST_VIEW = 192;
    public static final float ROOF_BLAST = 2.5f;
    public static final int CLIMB = 2;
    public static final int CENTER_RISE = 2;
    public static final int CENTER_DROP = 14;
    public static final int SNAP_DROP_MAX = 48;
    public static final int EXTRA_RISE = 5;
    public static final int EXTRA_DROP = 12;
    public static final int SPAWN_RISE = 1;
    public static final int SPAWN_DROP = 6;
    public static final int FLOOR_DROP = 6;
    public static final int IGNITE_RISE = 1;
    public static final int IGNITE_DROP = 6;

    /**
     * Each name becomes a registered sound event under the mod namespace.
     */
    public static final List<String> SOUNDS = List.of("fire_pillar_charge", "fire_pillar_seal", "fire_pillar_rumble",
            "fire_pillar_lock", "fire_pillar_slam", "fire_pillar_rupture", "fire_pillar_erupt", "fire_pillar_launch",
            "fire_pillar_roar", "fire_pillar_hit", "fire_pillar_fade", "fire_pillar_boom");
    /**
     * 23 equals RUPTURE_TICKS + GROW_TICKS + HOLD_TICKS, and 73 adds FADE_TICKS and
     * AFTERGLOW_TICKS to it; both are literals, so they do not follow changes to those constants.
     */
    public static final int FADE_AGE = 23;
    public static final int PILLAR_TTL = 73;

    private FirePillarBalance() {
    }

    public static int level(int requested) {
        return Math.clamp(requested, 0, 10);
    }

    public static int tier(int requested) {
        return Math.clamp(requested, 0, 2);
    }

    public static int count(int requestedT) {
        // Tier 0 places only the center pillar; higher tiers add two flanks.
        return tier(requestedT) == 0 ? 1 : 3;
    }

    public static double scale(int requestedT) {
        return tier(requestedT) == 2 ? 1.5 : 1.0;
    }

    public static double tierDamage(int requestedT) {
        return switch (tier(requestedT)) {
            case 1 -> 1.25;
            case 2 -> 1.6;
            default -> 1.0;
        };
    }

    public static double damage(int requestedL, int requestedT) {
        // Example: level 10 at tier 2 gives 14 × 1.5 × 1.6 = 33.6; level 0 at tier 0 gives 14.
        return BASE_DAMAGE * (1.0 + .05 * level(requestedL)) * tierDamage(requestedT);
    }

    public static double radius(int requestedL, int requestedT) {
        return 1.3 * scale(requestedT) * (1.0 + .02 * level(requestedL));
    }

    public static double height(int requestedL, int requestedT) {
        return 7.0 * scale(requestedT) * (1.0 + .03 * level(requestedL));
    }

    public static double beam(int requestedL, int requestedT) {
        // Example: level 10 at tier 2 gives 26 × 1.5 × 1.3 = 50.7.
        return 26.0 * scale(requestedT) * (1.0 + .03 * level(requestedL));
    }

    /// Horizontal spread of the outer anchors (tier >= 1).
    public static double spread(int requestedL, int requestedT) {
        return tier(requestedT) == 0 ? 0.0 : (tier(requestedT) == 2 ? 7.2 : 5.3) * (1.0 + .02 * level(requestedL));
    }

    /// Forward offset of the outer anchors along the horizontal look direction.
    public static double ahead(int requestedT) {
        return switch (tier(requestedT)) {
            case 1 -> 1.5;
            case 2 -> 2.0;
            default -> 0.0;
        };
    }

    /// Downward search depth when snapping onto a targeted body: beam(L,τ)−2,
    /// kept between 14 and 48.
    public static double snapDrop(int requestedL, int requestedT) {
        // Example: level 0 at tier 0 gives floor(26 − 2) = 24; level 10 at tier 2 gives
        // floor(48.7), which is held at the upper bound of 48.
        return Math.max(14.0, Math.min(48.0, Math.floor(beam(requestedL, requestedT) - 2.0)));
    }

    public static int burnSeconds(int requestedT) {
        return 5 + tier(requestedT);
    }

    public static double knockUp(int requestedT) {
        return switch (tier(requestedT)) {
            case 1 -> .7;
            case 2 -> .85;
            default -> .62;
        };
    }

    public static int igniteCount(int requestedT) {
        return tier(requestedT) * 2;
    }

    public static double blastRadius(int requestedL) {
        return 3.5 + .05 * level(requestedL);
    }

    /// Tier 2 ignites around the blast radius, lower tiers around the pillar.
    public static double igniteRadius(int requestedL, int requestedT) {
        return tier(requestedT) == 2 ? blastRadius(requestedL) + .5 : radius(requestedL, requestedT) + .6;
    }

    /// Minimum horizontal distance between the caster and a pillar.
    public static double minDistance(int requestedL, int requestedT) {
        // Example: tier 0 at level 0 gives 1.3 + 1.2 = 2.5; tier 2 at level 0 gives 3.5 + 1.5 =
        // 5.0.
        return tier(requestedT) == 2 ? blastRadius(requestedL) + 1.5 : radius(requestedL, requestedT) + 1.2;
    }

    /// Charge tick at which the release happens, scaled by the cast speed.
    public static int releaseAt(float speed) {
        // Speed is clamped to 0.1 through 4, which gives 360 down to 9 ticks. The small
        // subtraction keeps an exact quotient such as 36 / 1.5 = 24 from rounding up to 25 through
        // float error.
        return (int) Math.ceil(RELEASE_TICK / Math.clamp(speed, .1f, 4f) - 1.0e-4);
    }

    public static int lockAt(float speed) {
        // Never below 1: at speed 4, release is tick 9 and lock is tick 1.
        return Math.max(1, releaseAt(speed) - LOCK_TICKS);
    }

    public static int due(int index) {
        // Pillars 0, 1 and 2 start at 0, 6 and 12 ticks; other indexes are clamped into that
        // range.
        return Math.clamp(index, 0, 2) * STAGGER_TICKS;
    }

    public static boolean contactAge(int age) {
        // True for ages 3 through 22, which ends with the hold phase.
        return age >= 3 && age < RUPTURE_TICKS + GROW_TICKS + HOLD_TICKS;
    }

    public static double growth(double eruptAge) {
        // Example: age 0 gives 0.25 and age 3 reaches 1.0; a negative or non-finite age gives 0.
        return !Double.isFinite(eruptAge) || eruptAge < 0.0f ? 0.0 : Math.min(1.0, (eruptAge + 1.0) / GROW_TICKS);
    }

    public static double finite(double value, double min, double max, double fallback) {
        // Non-finite values take the fallback instead of being clamped.
        return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
