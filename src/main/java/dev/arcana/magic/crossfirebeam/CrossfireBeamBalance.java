package dev.arcana.magic.crossfirebeam;

import java.util.List;

/** All tunables in one place. Helpers clamp level and tier at use. */
public final class CrossfireBeamBalance {
    public static final String SPELL = "arcana:crossfire_beam";
    public static final String FEATURE = "Crossfire Beam";
    public static final String EFFECTS = "Crossfire Beam (effects)";

    // --- Damage ---
    public static final float BASE_DAMAGE = 20F;
    public static final double RANGE = 48.0;
    public static final double MIN_FOCUS = 2.0;

    // --- Geometry ---
    public static final double BASE_WIDTH = 0.9;
    public static final double CROSSING_BONUS = 0.15;
    public static final double FOCUS_PAD = 0.3;
    /**
     * Example: focus at 10.0 counts as reached once the segment is at least 9.4 long.
     */
    public static final double CROSSED_SLACK = 0.6;   // reached = length >= focus - slack
    public static final double K_MIN = 0.2;
    public static final double LATERAL_FULL = 3.0;
    public static final double LATERAL_MIN = 0.2;
    public static final double CROSS_MARGIN = 0.5;    // muzzles stay at least this far short of the focus along the look ray

    // --- Lens: Focal Blast ---
    public static final float FOCAL_BLAST = 3.0F;
    public static final int BLAST_VIEW = 256;
    public static final int SEND_RANGE = 256;
    public static final double BLAST_CLEARANCE = 1.5;
    public static final double IGNITE_SELF = 2.0;     // minimum caster clearance for ignition
    public static final double NEAR_CAMERA = 1.5;

    // --- Timing (release-relative) ---
    public static final int CHARGE_TICK = 6, RELEASE_TICK = 50;
    public static final int SIGIL_START = 8, SIGIL_FULL = 30, RING_TICK = 24, GUIDE_TICK = 40;
    public static final int SWING_TICK = 44, ARC_TICK = 46;
    public static final int RISE_TICKS = 4, VOLLEY_GRACE = 6, TRAVEL_TICKS = 2;
    public static final int BURN_TICKS = 10, DECAY_TICKS = 10;
    public static final int COLLAPSE_START = 2, COLLAPSE_TICKS = 10, FLARE_TICKS = 12;
    public static final int VOLLEY_TTL = 40, FIZZLE_TICKS = 8;

    // --- Safety budgets (everything bounded) ---
    public static final int MAX_BEAMS = 4, MAX_SEGMENTS = 24, MAX_CONTACTS_PER_BEAM = 12, MAX_CONTACTS_PER_CAST = 32;
    public static final int MAX_REFLECTIONS = 4, MAX_IGNITES = 4, MAX_QUENCH_SOUNDS = 2, MAX_HIT_TRACES = 12;
    public static final int GROUND_SCAN = 10;
    public static final int MAX_SELF_HITS = 8;
    public static final double MIN_REFLECT = 8.0, MAX_REFLECT = 24.0, PULL_BACK = 0.35;
    public static final double COLLAPSE_REACH = 0.6, FLOAT_DROP = 3.0, PILLAR_RADIUS = 0.6, HEAD_RADIUS = 0.42;
    public static final double IGNITE_CLEAR = 3.5, KNOCK_LIFT = 0.12;

    // --- Focus kinds & end kinds (wire-safe ids) ---
    public static final int FOCUS_AIR = 0, FOCUS_BLOCK = 1, FOCUS_ENTITY = 2, FOCUS_WATER = 3;
    /**
     * Shares value space with the FOCUS_ ids, so 0 to 3 are focus kinds in one field and END_
     * kinds in another; keep both sets distinct per field.
     */
    public static final int END_WATER = 4;
    public static final int END_OPEN = 0, END_BLOCK = 1, END_ABSORBED = 2, END_DEFLECTED = 3, END_DOME = 5;

    private CrossfireBeamBalance() {}

    // --- clamps ---
    public static int level(int v) { return Math.clamp(v, 0, 10); }
    public static int tier(int v) { return Math.clamp(v, 0, 2); }

    // --- levered values ---
    public static double scale(int t) { return tier(t) == 2 ? 1.5 : 1.0; }
    public static double multiplier(int t) { return switch (tier(t)) { case 1 -> 1.4; case 2 -> 2.0; default -> 1.0; }; }
    /** Damage per hotspot, already including the lever multiplier. Crossing bonus is applied in {@link #focal}. */
    public static double damage(int L, int t) { return BASE_DAMAGE * (1 + 0.05 * level(L)) * multiplier(t); }
    public static int beams(int t) { return tier(t) == 0 ? 2 : 4; }
    public static double width(int t) { return BASE_WIDTH * scale(t); }
    public static double spread(int t) { return tier(t) == 2 ? 1.2 : 1.0; }
    /** Length the beam extends past the focus. */
    public static double tail(int t) { return tier(t) == 2 ? 16.0 : 12.0; }
    public static int burnSeconds(int t) { return 4 + tier(t); }
    public static double knock(int t) { return switch (tier(t)) { case 1 -> 0.30; case 2 -> 0.45; default -> 0.25; }; }
    public static double igniteChance(int t) { return switch (tier(t)) { case 1 -> 0.30; case 2 -> 0.50; default -> 0.20; }; }
    public static double burstRadius(int t) { return switch (tier(t)) { case 1 -> 1.3; case 2 -> 1.6; default -> 1.0; }; }

    /** Bonus for each extra beam landing at the crossing, counting 1 to 4 beams. */
    public static double crossing(int beamsLanded) { return 1.0 + CROSSING_BONUS * (Math.clamp(beamsLanded, 1, 4) - 1); }

    /** Damage at the crossing with every beam of the tier landed. */
    public static double focal(int L, int t) { return damage(L, t) * crossing(beams(t)); }

    /** Impact time per beam, relative to release. */
    public static int eruptTick(int t, int i) {
        // Tier 0 has only two beams: index 0 erupts at 34 and every other index at 36.
        if (tier(t) == 0) return i == 0 ? 34 : 36;
        // Index is clamped to 0..3, so an index past the four-beam crown reuses the last tick, 39.
        return new int[] {32, 34, 37, 39}[Math.clamp(i, 0, 3)];
    }

    public static double pillarRadius(int t) { return PILLAR_RADIUS * scale(t); }
    public static double headRadius(int t) { return HEAD_RADIUS * scale(t); }

    /** Clamps a finite value into range; a non-finite value (NaN/inf) gives the fallback. */
    public static double finite(double v, double min, double max, double fallback) {
        // Math.clamp throws when min exceeds max, so callers must pass an ordered range even for
        // the fallback path.
        return Double.isFinite(v) ? Math.clamp(v, min, max) : fallback;
    }

    // --- Sounds ---
    public static final List<String> SOUNDS = List.of(
            "crossfire_beam_charge", "crossfire_beam_crackle", "crossfire_beam_pillar", "crossfire_beam_swing",
            "crossfire_beam_fire", "crossfire_beam_roar", "crossfire_beam_cross", "crossfire_beam_fizzle");
}
