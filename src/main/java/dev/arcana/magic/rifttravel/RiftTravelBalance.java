/*
 * Constants and scaling rules for the spell: timings in ticks, distances in blocks, and functions
 * mapping caster level and tier to slots, gate size, cost and cooldown. Tier is clamped to 0 or 1
 * and level to 0 through 10; tier 1 returns fixed top values while tier 0 scales with level.
 */
package dev.arcana.magic.rifttravel;

/**
 * Tuning values and level/tier scaling rules for Rift Travel.
 */
public final class RiftTravelBalance {
    public static final String SPELL = "arcana:rift_travel";
    public static final String TEAR = "arcana:rift_travel_tear";
    public static final String KEY = "arcana_rift_travel";
    public static final String FEATURE = "Rift Travel";
    public static final String GATE_ID = "arcana:rift_travel_gate";
    public static final String LAYER = "arcana:rift_travel";
    public static final String CAST_CLIP = "arcana:rift_travel_cast";
    public static final String CRAWL_IN_CLIP = "arcana:rift_travel_crawl_in";
    public static final String CRAWL_OUT_CLIP = "arcana:rift_travel_crawl_out";

    public static final int CHANT_TICKS = 30;
    public static final int CHARGE_TICK = 6;
    public static final int CAST_TICKS = 32;
    public static final int ATTUNE = 100;
    public static final int CRAWL_IN = 20;
    public static final int TRANSIT = 10;
    public static final int CRAWL_OUT = 24;
    public static final int RETREAT = 24;
    public static final int IMMUNE_MAX = 94;
    public static final int FORM = 8;
    public static final int EXIT_TEAR = 8;
    public static final int CLOSE = 16;
    public static final int HEAL = 12;
    public static final int HIDE_FROM = 18;
    public static final int SHOW_FROM = 2;
    public static final int CANCEL_COOLDOWN = 100;
    public static final int MAX_COOLDOWN = 900;
    public static final int TICKET_TIMEOUT = 200;
    public static final int TICKET_REFRESH = 100;
    public static final int FOLLOW_SPACING = 20;
    public static final int ENTRY_COOLDOWN = 40;
    public static final int EXIT_GRACE = 80;
    public static final int MAX_PAIRS = 64;
    public static final int MAX_SLOTS = 24;
    public static final int PAGE = 8;
    public static final int NAME_LENGTH = 24;
    public static final int TEXT_LENGTH = 128;
    public static final int STATUS_LENGTH = 96;
    public static final int SESSION_TICKS = 2400;
    public static final int MIN_DISTANCE = 8;
    public static final double GATE_DISTANCE = 0.9;
    public static final double DEPTH_IN = 0.85;
    public static final double DEPTH_OUT = 1.3;
    public static final double ARRIVE = 0.9;
    public static final double MIN_GATE_HEIGHT = 2.1;
    public static final double COORD_LIMIT = 2.9999984E07;

    private RiftTravelBalance() { }

    /**
     * Any raw value of 1 or more acts as tier 1, and negatives as tier 0.
     */
    public static int tier(int raw) { return Math.clamp(raw, 0, 1); }
    private static int level(int level) { return Math.clamp(level, 0, 10); }

    public static int slots(int level, int tier) {
        // Tier 0 uses integer division: level 0 gives 3 slots, level 5 gives 5, level 10 gives 8.
        return tier(tier) >= 1 ? MAX_SLOTS : 3 + level(level) / 2;
    }

    public static boolean names(int tier) { return tier(tier) >= 1; }
    /**
     * Compares the raw level, without the clamp the other rules apply.
     */
    public static boolean lingers(int level) { return level >= 10; }
    public static int lingerTicks(int tier) {
        return tier(tier) >= 1 ? 300 : 200;
    }

    public static int followers(int tier) { return tier(tier) >= 1 ? 8 : 4; }
    public static float width(int level, int tier) {
        // Tier 0 widens from 1.1 at level 0 to 1.3 at level 10.
        return tier(tier) >= 1 ? 1.9f : 1.1f + 0.02f * level(level);
    }

    public static float height(int level, int tier) {
        // Tier 0 grows from 2.0 at level 0 to 2.4 at level 10.
        return tier(tier) >= 1 ? 3.2f : 2.0f + 0.04f * level(level);
    }

    /** Throat depth behind a mouth, never less than 2.3 blocks. */
    public static double throatDepth(double height) {
        // Height 3.2 gives 3.52; heights under about 2.09 get the 2.3 floor.
        return Math.max(2.3, 1.1 * height);
    }

    public static int cost(double distance) {
        if (!Double.isFinite(distance)) return 360;
        // Distance 100 gives 40 + 6 = 46 and 10000 gives 100; the 360 cap is reached near 284,444
        // blocks, negatives cost 40, and non-finite distances cost the cap.
        return (int) Math.min(360.0, 40.0 + Math.ceil(0.6 * Math.sqrt(Math.max(0.0, distance))));
    }

    public static int cooldown(int level, int tier) {
        // Tier 0 falls 30 per level, from 900 at level 0 to 600 at level 10.
        return tier(tier) >= 1 ? 400 : MAX_COOLDOWN - 30 * level(level);
    }

    public static int practice(double distance) {
        if (!Double.isFinite(distance) || distance < 0.0) return 8;
        // Adds one per full 500 blocks, capped at 8 extra: 1200 gives 10, 4000 or more gives 16.
        return 8 + (int) Math.min(8.0, Math.floor(distance / 500.0));
    }
}
