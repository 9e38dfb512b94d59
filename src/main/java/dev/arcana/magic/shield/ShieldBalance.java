package dev.arcana.magic.shield;

/**
 * Constants and formulas of the shield system. Sizes are 1..5 throughout.
 */
public final class ShieldBalance {

    private ShieldBalance() {}

    /** Ids used by the shield system. */
    public static final String SPELL = "arcana:protection_shield";

    public static final String MEND = "arcana:mend_shield";
    public static final String EXPAND = "arcana:expand_shield";
    public static final String BEAM = "arcana:support_beam";

    public static final int SIZES = 5;
    /** Number of reinforcement rungs with a listed cost. */
    public static final int REINFORCEMENTS = 5;

    /** Maximum number of guests on the whitelist. */
    public static final int MAX_GUESTS = 64;

    /** Magicule cost per reinforcement rung. */
    private static final int[] REINFORCE_MAGICULE = { 250, 750, 2_000, 5_000, 10_000 };

    /** Crystal cost per reinforcement rung. */
    private static final int[] REINFORCE_CRYSTALS = { 1, 2, 4, 8, 16 };

    /** Highest reinforcement level counted by {@link #integrity(int, int, int)}. */
    public static final int MAX_REINFORCEMENT = 8;

    // Imbuing rite: duration, reach and per-rung anchors, stars, crystals and magicule.
    public static final int RITE_TICKS = 200;
    public static final double RITE_REACH = 8.0;
    private static final int[] RITE_ANCHORS = { 4, 6, 8 };
    private static final int[] RITE_STARS = { 1, 2, 3 };
    private static final int[] RITE_CRYSTALS = { 24, 32, 48 };
    private static final int[] RITE_MAGICULE = { 12_500, 15_000, 18_000 };

    public static final int MAX_ANCHORS = 8;
    public static final int ANCHOR_REACH = 5;
    /** Fraction cut from an amount per anchor, see {@link #anchored(double, int)}. */
    public static final double ANCHOR_CUT = 0.05;
    /** Amounts at or above this are not reduced by anchors. */
    public static final double SHATTER = 1_000_000.0;
    public static final int MAX_PYLONS = 16;

    public static final int CORES_PER_OWNER = 3;

    /** Outer radius per shield size. */
    private static final double[] RADIUS = { 16, 32, 64, 112, 160 };
    /** Capacity per shield size. */
    private static final double[] CAPACITY = { 1000, 2000, 4000, 7000, 10000 };
    /** Upkeep per shield size. */
    private static final double[] UPKEEP = { 0.2, 0.5, 1.2, 2.5, 4.0 };
    /** Base wall integrity per shield size. */
    private static final double[] INTEGRITY = { 300, 500, 800, 1200, 1600 };
    /** Growth cost per shield size; none for the smallest. */
    private static final double[] GROWTH = { 0, 500, 1_200, 2_500, 4_000 };

    public static final double PYLON_INFLOW = 0.5;
    public static final double START_FUEL = 100.0;
    /** Ignition fraction of capacity. */
    public static final double IGNITE = 0.10;
    /** Reform threshold, as a fraction of capacity. */
    public static final double REFORM = 0.25;

    public static final int KNIT_AFTER = 200;

    public static final double KNIT_RATE = 0.003;

    public static final double KNIT_FUEL = 0.5;

    /** Base mending rate, see {@link #mend(int)}. */
    public static final double MEND_BASE = 0.20;

    public static final double MEND_PER_LEVEL = 0.02;

    public static final double PYLON_MIN_CORE = 3.0;
    public static final double PYLON_SPACING = 2.0;
    public static final double PYLON_WALL = 1.5;

    private static int index(int size) {
        // Out-of-range sizes fall back to the nearest end: size 0 reads as size 1, size 9 as size
        // 5.
        return Math.clamp(size, 1, SIZES) - 1;
    }

    public static double radius(int size) {
        return RADIUS[index(size)];
    }

    public static double capacity(int size) {
        return CAPACITY[index(size)];
    }

    public static double upkeep(int size) {
        return UPKEEP[index(size)];
    }

    /**
     * Base integrity of the size, raised 5% per mastery level (up to 10).
     */
    public static double integrity(int size, int mastery) {
        // Mastery above 10 adds nothing: size 3 at mastery 10 gives 800 * 1.5 = 1200.
        return INTEGRITY[index(size)] * (1.0 + 0.05 * Math.clamp(mastery, 0, 10));
    }

    /**
     * Integrity at a reinforcement level: each level doubles it, up to
     * {@link #MAX_REINFORCEMENT}.
     */
    public static double integrity(int size, int mastery, int reinforcement) {
        // The shift multiplies by 2^level; level 3 at size 1, mastery 0 gives 300 * 8 = 2400, and
        // the clamp to 8 caps it at 256x.
        return integrity(size, mastery) * (1 << Math.clamp(reinforcement, 0, MAX_REINFORCEMENT));
    }

    // -- Imbuing rite ------------------------------------------------------------

    /** Anchors of the rite rung for {@code current} (4, 6, 8). */
    public static int riteAnchors(int current) {
        return RITE_ANCHORS[rite(current)];
    }

    /** Stars of the rite rung for {@code current} (1, 2, 3). */
    public static int riteStars(int current) {
        return RITE_STARS[rite(current)];
    }

    /** Crystal cost of the rite rung for {@code current} (24, 32, 48). */
    public static int riteCrystals(int current) {
        return RITE_CRYSTALS[rite(current)];
    }

    /** Magicule cost of the rite rung for {@code current}. */
    public static int riteMagicule(int current) {
        return RITE_MAGICULE[rite(current)];
    }

    /** Rite rung index: {@code current} 5 maps to the first rung, clamped to the table. */
    private static int rite(int current) {
        // Levels 5, 6 and 7 pick rungs 0, 1, 2; anything below 5 uses the first rung and anything
        // above 7 the last.
        return Math.clamp(current - 5, 0, RITE_ANCHORS.length - 1);
    }

    /**
     * Reduces a positive amount below {@link #SHATTER} by {@link #ANCHOR_CUT}
     * per anchor, counting at most {@link #MAX_ANCHORS}; other amounts pass unchanged.
     */
    public static double anchored(double amount, int anchors) {
        // Zero, negative and shatter-sized amounts skip the cut entirely.
        if (amount <= 0.0 || amount >= SHATTER) return amount;
        // At most 8 anchors count, so the deepest cut is 40%: 100 with 8 anchors becomes 60.
        return amount * (1.0 - ANCHOR_CUT * Math.clamp(anchors, 0, MAX_ANCHORS));
    }

    /** Magicule cost of the next reinforcement from level {@code current}. */
    public static int reinforceMagicule(int current) {
        // Levels from 4 upward all pay the last rung's 10,000, though integrity keeps doubling up
        // to level 8.
        return REINFORCE_MAGICULE[Math.clamp(current, 0, REINFORCEMENTS - 1)];
    }

    /** Crystal cost of the next reinforcement from level {@code current}. */
    public static int reinforceCrystals(int current) {
        return REINFORCE_CRYSTALS[Math.clamp(current, 0, REINFORCEMENTS - 1)];
    }

    /**
     * Growth cost of a size; zero for size 1 and below, reduced 3% per mastery
     * level (up to 10).
     */
    public static double growth(int size, int mastery) {
        // Size 1 and below cost nothing; sizes above 5 clamp to the size-5 growth of 4,000.
        if (size <= 1) return 0.0;
        // At mastery 10 the cost falls 30%: size 2 costs 500 * 0.7 = 350.
        return GROWTH[index(size)] * (1.0 - 0.03 * Math.clamp(mastery, 0, 10));
    }

    /** Mending rate: the base plus a bump per mastery level (up to 10). */
    public static double mend(int mastery) {
        // Ranges from 0.20 at mastery 0 to 0.40 at mastery 10.
        return MEND_BASE + MEND_PER_LEVEL * Math.clamp(mastery, 0, 10);
    }

    /**
     * Blast radius: ten times the input, clamped to 4..400.
     */
    public static double blast(double hit) {
        // Small hits still get 4, and the result never exceeds 400: a hit of 25 gives 250.
        return Math.clamp(hit * 10.0, 4.0, 400.0);
    }

    /**
     * Length of a resize transition: 16 plus 0.3 per unit of radius change,
     * capped at 60.
     */
    public static double transition(double oldRadius, double newRadius) {
        // Always at least 16; a change of 100 gives 16 + 30 = 46, and any change of about 147 or
        // more hits the 60 cap.
        return Math.min(60.0, 16.0 + 0.3 * Math.abs(newRadius - oldRadius));
    }

    /**
     * The shown radius mid-transition: ease-out when growing, ease-in when
     * shrinking, landing on {@code newRadius} when {@code now} reaches
     * {@code changedAt + transition}.
     */
    public static double shown(double oldRadius, double newRadius, long changedAt, double now) {
        double dur = transition(oldRadius, newRadius);
        // Duration is at least 16, so the division never hits zero; times before changedAt show
        // the old radius and past the end the new one.
        double t = Math.clamp((now - changedAt) / dur, 0.0, 1.0);
        // Growing moves fast then settles; shrinking starts slow then speeds up. Equal radii take
        // the growing branch and return the same value.
        double eased = newRadius >= oldRadius ? 1 - Math.pow(1 - t, 3) : t * t * t;
        return oldRadius + (newRadius - oldRadius) * eased;
    }
}
