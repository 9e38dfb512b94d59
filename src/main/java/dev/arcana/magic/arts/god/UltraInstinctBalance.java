package dev.arcana.magic.arts.god;

/**
 * Ultra Instinct's number sheet, in pure functions.
 *
 * <p>Ultra Instinct is an automatic dodge with a limited number of charges. Quantity scales
 * with {@code level}; ceiling and shape scale with {@code tier}. Each dodge costs gauge
 * (see {@link UltraInstinctBalance#cost}).
 */
public final class UltraInstinctBalance {

    private UltraInstinctBalance() {}

    public static final int ANTI_PALETTE = 0xD8203A;
    public static final String SPELL = "arcana:ultra_instinct";
    public static final String FEATURE = "Ultra Instinct";
    public static final String EFFECTS = FEATURE + " (effects)";
    public static final String RULES = FEATURE + " (dodge)";

    public static final int STYLE = 401;

    // ---- resource reservoir ----

    /** The charge pool refills completely in this many ticks. */
    public static final int REFILL_TICKS = 600;

    public static final int FLOW_TICKS = 10;

    public static final int PRACTICE = 5;

    /** The six avoidance moves; the first five index the weight tables. */
    public static final int SWAY = 0, STEP = 1, BACK = 2, VAULT = 3, SLIP = 4, FLOW = 5;

    /** Kinds of incoming blow. */
    public static final int MELEE = 0, SHOT = 1, BLAST = 2, SKY = 3, OTHER = 4;

    public static final int MASSIVE = 0, EMPTY = 1;

    // ---- progression ----

    public static int level(int l) {
        // Out-of-range levels are clamped to 0..10, never rejected.
        return Math.clamp(l, 0, 10);
    }

    public static int tier(int t) {
        return Math.clamp(t, 0, 2);
    }

    /** Dodges available before the reservoir empties. */
    public static int charges(int level, int tier) {
        return switch (tier(tier)) {
            case 1 -> 9;
            case 2 -> 10;
            // Tier 0 grows with level: level 0 gives 3 charges, level 10 gives 8; higher tiers
            // ignore level.
            default -> 3 + level(level) / 2;
        };
    }

    /** Limit by level and tier. */
    public static double limit(int level, int tier) {
        return switch (tier(tier)) {
            case 1 -> 70;
            case 2 -> 100;
            // Tier 0 runs from 30 at level 0 to 50 at level 10.
            default -> 30 + 2 * level(level);
        };
    }

    /**
     * Fraction of the maximum spent per dodge: grows with the incoming damage (capped at 200)
     * and shrinks with level and tier.
     */
    public static double share(double incoming, int level, int tier) {
        // NaN or infinite damage is treated as zero, which leaves only the 0.005 base.
        double damage = Double.isFinite(incoming) ? incoming : 0.0;
        // Example: 40 damage gives 0.005 + 0.04 = 0.045; damage above 200 is capped at 0.205.
        double base = 0.005 + 0.001 * Math.clamp(damage, 0.0, 200.0);
        // Level 10 cuts the share by 25 percent (factor 0.75).
        double practice = 1.0 - 0.025 * level(level);
        double ascension = switch (tier(tier)) {
            case 1 -> 0.9;
            case 2 -> 0.8;
            default -> 1.0;
        };
        return base * practice * ascension;
    }

    /** The gauge a dodged hit spends, at least 10. */
    public static double cost(double incoming, double maxHealth, int level, int tier) {
        // Example: 20 max health, 40 damage, level 10, tier 2 gives 20 × 0.045 × 0.75 × 0.8 =
        // 0.54, raised to the floor of 10.
        return Math.max(10.0, Math.max(0.0, maxHealth) * share(incoming, level, tier));
    }

    // ---- evasive replies ----

    /**
     * Move preference by kind of blow. The tables are {sway, step, back, vault, slip}.
     */
    public static double[] weights(int kind) {
        // Each call returns a fresh array, so callers may scale entries in place without affecting
        // later calls.
        return switch (kind) {
            case MELEE -> new double[]{0.28, 0.26, 0.18, 0.10, 0.18};
            case SHOT -> new double[]{0.26, 0.40, 0.06, 0.18, 0.10};
            // Blasts never pick sway or slip; zero weight drops them from the random order
            // entirely.
            case BLAST -> new double[]{0.0, 0.15, 0.45, 0.40, 0.0};
            case SKY -> new double[]{0.05, 0.45, 0.30, 0.0, 0.20};
            default -> new double[]{0.20, 0.45, 0.20, 0.10, 0.05};
        };
    }

    /** Duration in ticks of each move. */
    public static int ticks(int style) {
        return switch (style) {
            case SWAY -> 3;
            case VAULT -> 5;
            case FLOW -> 1;
            default -> 4;
        };
    }
}
