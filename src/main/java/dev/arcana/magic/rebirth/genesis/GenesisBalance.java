package dev.arcana.magic.rebirth.genesis;

/**
 * All of the Genesis chapter's tunable numbers, in one file. Every timing below is in server ticks.
 */
public final class GenesisBalance {

    private GenesisBalance() {
    }

    // ------------------------------------------------------------------ levelling

    /** Genesis's spell id. */
    public static final String SPELL = "arcana:genesis";

    /** The ability registered for it. */
    public static final String ABILITY = "arcana:genesis";

    // ------------------------------------------------------------------ cast for power

    /** How long the rite holds the soul still. 160 ticks = 8 seconds. */
    public static final int CHANT_TICKS = 160;

    /** Phase boundaries of the unmaking, judgement and bloom phases, in ticks. */
    public static final int UNMAKING_END = 80;
    /**
     * The boundaries rise in steps of 80 ticks; JUDGEMENT_END equals CHANT_TICKS.
     */
    public static final int JUDGEMENT_END = 160;
    public static final int BLOOM_END = 240;

    /** Phase indices. */
    public static final int PHASE_ECLIPSE = 0;
    public static final int PHASE_UNMAKING = 1;
    public static final int PHASE_JUDGEMENT = 2;
    public static final int PHASE_BLOOM = 3;

    /** Height the soul rises during the chant. Blocks. */
    public static final double CHANT_RISE = 3.0;

    // ---- stage 0: eclipse --------------------------------------------------

    /** Eclipse radius. Blocks. */
    public static final double ECLIPSE_RADIUS = 256.0;

    /** How high above the caster the disc is held. Blocks. */
    public static final double SUN_HEIGHT = 40.0;

    /** The chant's damage scale. */
    public static final float CHANT_VULNERABILITY = 1.5f;

    /** Share used when the chant is cancelled. */
    public static final double CANCEL_SHARE = 0.5;

    // ---- stage 1+2: unmaking and judgement ---------------------------------

    /** Lower and upper bounds of the lift. */
    public static final double LIFT_MIN = 2.0;
    public static final double LIFT_MAX = 4.0;

    /** Ticks between judgement volleys. 16 ticks = 0.8 s. */
    public static final int JUDGEMENT_INTERVAL = 16;

    /** Volleys across judgement. */
    public static final int JUDGEMENT_VOLLEYS = 5;

    /** The blessing's duration. 400 ticks = 20 s. */
    public static final int BLESSING_TICKS = 400;

    /** Absorption granted on arrival. */
    public static final float ABSORPTION = 16f;

    // ---- stage 3: bloom ----------------------------------------------------

    /** Horizon radius. Blocks. */
    public static final double HORIZON_RADIUS = 1024.0;

    /** The far-field mark radius. Blocks. */
    public static final double MARK_RADIUS = 2048.0;

    /** Distance of the far mark. Blocks. */
    public static final double FAR_MARK = 900.0;

    /** Darkness peak across the spectacle. */
    public static final float POST_PEAK = 0.88f;

    /** Darkness peak at dusk. */
    public static final float DUSK_PEAK = 0.85f;

    /** Warm-lift ceiling inside the dawn's sun patch. */
    public static final float DAWN_WARM = 0.12f;

    /** The residual floor Genesis settles to. */
    public static final float FAR_FLOOR = 0.35f;

    // ---- dawn words ----------------------------------------------------------

    /** Client stage indices. */
    public static final int STAGE_WORD = 0;
    public static final int STAGE_WORKING = 1;
    public static final int STAGE_FLASH = 2;
    public static final int STAGE_DAWN = 3;
    public static final int STAGE_GONE = 4;

    /** How often the word is re-fired. 20 ticks = one second. */
    public static final int WORD_INTERVAL = 20;

    // ---- rekindled dawn ------------------------------------------------------

    /** Rekindled dawn's base duration by aeon (0|1|2|3), in ticks. */
    public static final int[] DAWN_BASE = {2400, 3600, 4800, 6000};

    /** Extra ticks per caster level. */
    public static final int DAWN_PER_LEVEL = 60;

    /** The dawn may never own more than this share of Genesis's own cooldown. */
    public static final double DAWN_SHARE_CAP = 0.55;

    /** The dawn's radius: base, per-level lift, a flat margin and the ceiling. */
    public static final double DAWN_R_BASE = 24.0;
    public static final double DAWN_R_PER_LEVEL = 3.2;
    public static final double DAWN_R_MARGIN = 16.0;
    public static final double DAWN_R_MAX = 128.0;

    /** Dawn update interval and fade, in ticks. */
    public static final int DAWN_INTERVAL = 10;
    public static final int DAWN_FADE = 200;

    /** Ticks between dawn sync rebroadcasts per player. */
    public static final int DAWN_SYNC = 40;

    /** Entity budget per dawn pass. */
    public static final int DAWN_ENTITY_BUDGET = 96;

    /** Live dawns a caster may hold. */
    public static final int MAX_DAWNS = 6;

    /** Grid extent the client keeps lit for someone else's dawn. */
    public static final double DAWN_VIEW_MARGIN = 512.0;

    /** Grace period, in ticks. */
    public static final int DAWN_GRACE_TICKS = 60;

    /** Fire budget per pass. */
    public static final int FIRE_BUDGET = 8;

    /** Ticks between dawn cleanses. 100 ticks = 5 s. */
    public static final int DAWN_CLEANSE_INTERVAL = 100;

    /** How long the dawn's strong regen lasts. 600 ticks = 30 s. */
    public static final int DAWN_STRONG_TICKS = 600;

    /** Mana regen factors by aeon, during and after the strong phase. */
    public static final double[] DAWN_REGEN_STRONG = {2.0, 2.2, 2.4, 2.5};
    public static final double[] DAWN_REGEN_WEAK = {1.4, 1.5, 1.6, 1.6};

    /** Share of the bloom's force that a dawn burns with. */
    public static final double DAWN_BURN_SHARE = 0.012;

    /** Growth budget per pass. */
    public static final int GROW_BUDGET = 8;

    /** Samples taken per quickening pass. */
    public static final int QUICKEN_SAMPLES = 48;

    public static final double RIM_SHARE = 0.6;

    // ------------------------------------------------------------------ curves

    public static int level(int value) {
        // Every curve clamps its inputs here, so values out of range never index past the arrays.
        return Math.clamp(value, 0, 10);
    }

    public static int aeon(int value) {
        return Math.clamp(value, 0, 3);
    }

    /** Cooldown by aeon, in ticks. */
    public static int cooldown(int aeon) {
        // Aeons 0 and 1 share the 24000-tick default.
        return switch (aeon(aeon)) {
            case 2 -> 18000;
            case 3 -> 12000;
            default -> 24000;
        };
    }

    public static double radius(int level, int aeon) {
        // Level 5 at aeon 2: (48 + 12) * 1.5 = 90 blocks.
        return (48.0 + 2.4 * level(level)) * reach(aeon);
    }

    public static double reach(int aeon) {
        return switch (aeon(aeon)) {
            case 2 -> 1.5;
            case 3 -> 2.0;
            default -> 1.0;
        };
    }

    public static double force(int aeon) {
        return aeon(aeon) >= 2 ? 1.6 : 1.0;
    }

    public static boolean holdsPlayers(int aeon) {
        return aeon(aeon) >= 2;
    }

    public static int workingTicks(int aeon) {
        // The aeon argument is ignored; every aeon works for 240 ticks, the same as BLOOM_END.
        return 240;
    }

    public static float judgement(double power) {
        // Negative power gives no damage; a power of 1.0 gives 18.
        return (float) (18.0 * Math.max(0.0, power));
    }

    public static float bloom(int level, int aeon) {
        return (float) (90.0 * (1.0 + 0.06 * level(level)) * force(aeon));
    }

    /** The bloom at a distance: falls off linearly to 60% at the radius. */
    public static float bloomAt(int level, int aeon, double distance, double radius) {
        // A radius of zero or below counts as the edge, giving the 60% floor.
        double edge = radius <= 0.0 ? 1.0 : Math.clamp(distance / radius, 0.0, 1.0);
        return (float) (bloom(level, aeon) * (1.0 - 0.4 * edge));
    }

    public static double push(double distance, double radius) {
        // Runs from 0.70 at the centre down to 0.15 at or beyond the radius.
        return 0.55 * (1.0 - Math.clamp(radius <= 0.0 ? 1.0 : distance / radius, 0.0, 1.0)) + 0.15;
    }

    /** Dawn duration, capped at its share of the cooldown. */
    public static int dawnTicks(int level, int aeon) {
        // Level 10 at aeon 3: min(6000 + 600, 6600) = 6600; at aeon 0: min(2400 + 600, 13200) =
        // 3000.
        return Math.min(DAWN_BASE[aeon(aeon)] + DAWN_PER_LEVEL * level(level), (int) (cooldown(aeon) * DAWN_SHARE_CAP));
    }

    public static double dawnRadius(int level, int aeon) {
        // Level 10 at aeon 3: (24 + 32) * 2.0 + 16 = 128, right at the ceiling.
        return Math.min(DAWN_R_MAX, (DAWN_R_BASE + DAWN_R_PER_LEVEL * level(level)) * reach(aeon) + DAWN_R_MARGIN);
    }

    public static float dawnBurn(int level, int aeon) {
        return (float) (bloom(level, aeon) * DAWN_BURN_SHARE);
    }

    public static double manaFactor(int age, int aeon) {
        // Ages below DAWN_STRONG_TICKS use the strong table; from 600 on, the weak one.
        return (age < DAWN_STRONG_TICKS ? DAWN_REGEN_STRONG : DAWN_REGEN_WEAK)[aeon(aeon)];
    }

    public static boolean quickens(int aeon) {
        return aeon(aeon) >= 1;
    }

    public static boolean weakens(int aeon) {
        return aeon(aeon) >= 2;
    }
}
