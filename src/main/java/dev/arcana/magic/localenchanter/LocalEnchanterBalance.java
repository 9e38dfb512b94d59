package dev.arcana.magic.localenchanter;

/**
 * Balance constants for the Local Enchanter, in one place for tuning.
 */
public final class LocalEnchanterBalance {
    public static final String SPELL = "arcana:local_enchanter";

    /** Form: the altar rises from the floor and settles. */
    public static final int FORM_TICKS = 10;

    /** Charge: the gathering light between a selection and its revelation. */
    public static final int CHARGE_TICKS = 22;

    /** Burst: the revealing shine lasts long enough to be read. */
    public static final int REVEAL_TICKS = 70; // 3½ s

    /** Dissolution length. */
    public static final int CLOSE_TICKS = 12;

    /** Where the altar stands, relative to the caster. */
    public static final double DISTANCE = 1.9;
    /** Angle off the caster's facing direction. */
    public static final double SIDE_DEGREES = 24.0;
    /** Reach of the altar. */
    public static final double REACH = 6.0;

    private LocalEnchanterBalance() {
    }

    /** Clamps a gained level into the 11-step mastery ladder (0..10). */
    public static int level(int level) {
        // Mastery levels below 0 are raised to 0, and levels above 10 are lowered to 10.
        return Math.clamp(level, 0, 10);
    }

    /** Clamps a spellbook's evolution tier to the modeled range (0..2). */
    public static int tier(int tier) {
        return Math.clamp(tier, 0, 2);
    }

    /**
     * The summon's enchanting power: 6 plus the mastery level, capped at 15.
     */
    public static int power(int level) {
        // Ranges from 6 to 15 in practice: level 0 gives 6, and level 9 or higher gives 15.
        return Math.min(15, 6 + level(level));
    }

    /**
     * The altar's lapis cost for one offer. The spellbook lightens the draw:
     * tier 1 shaves one point off every offer, with a floor of 1.
     */
    public static int lapisCost(int option, int tier) {
        // Option is 0-based. At tier 0 option 2 costs 3; at tier 1 the costs are 1, 1, 2, with
        // option 0 held at the floor of 1.
        return Math.max(1, option + 1 - (tier(tier) >= 1 ? 1 : 0));
    }

    /**
     * The altar's level cost for one offer. Tier 2 shaves one level, with a
     * floor of 1.
     */
    public static int levelCost(int option, int tier) {
        // At tier 2 the level costs are 1, 1, 2. Only tier 2 or above gets the reduction.
        return Math.max(1, option + 1 - (tier(tier) >= 2 ? 1 : 0));
    }
}
