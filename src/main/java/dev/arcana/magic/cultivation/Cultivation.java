package dev.arcana.magic.cultivation;

/** Constants for the Cultivation Chamber. */
public final class Cultivation {
    private Cultivation() {
    }

    /* ---- The art ---- */

    /** The art's id. */
    public static final String SPELL = "arcana:cultivation_chamber";

    /** The Cultivation chamber's feature label. */
    public static final String FEATURE = "Cultivation Chamber";
    /** The Cultivation chamber's presentation effect source. */
    public static final String EFFECTS = "Cultivation Chamber (effects)";
    /** The art's style id. */
    public static final int STYLE = 0x3DE;

    public static final int GATHER = 1;
    public static final int SINK = 2;
    public static final int EMERGE = 3;
    public static final int CULTIVATE = 4;

    /* ---- Session phases ---- */

    public static final int ENTER = 1;
    public static final int ARRIVE = 2;
    public static final int LOOP = 3;
    public static final int LEAVE = 4;
    public static final int RETURN = 5;
    public static final int DONE = 6;
    public static final int CANCEL = 7;

    /* ---- Seat states ---- */

    public static final int NONE = 0;
    public static final int SEATED = 1;
    public static final int SINKING = 2;
    public static final int SUNK = 3;
    public static final int EMERGING = 4;
    public static final int RISING = 5;

    /** Ticks to sink fully below the ground. */
    public static final int SINK_TICKS = 14;

    /** Ticks to surface again. */
    public static final int EMERGE_TICKS = 32;

    /** How far below the floor the seat sinks. */
    public static final double DEPTH = 2.4;

    /* ---- Phase timings ---- */

    public static final int ENTER_SINK = 66;
    public static final int ENTER_TRAVEL = 96;
    public static final int ARRIVE_PULSE = 54;
    public static final int ARRIVE_SETTLE = 124;
    public static final int LEAVE_FLASH = 30;
    public static final int LEAVE_TRAVEL = 48;
    public static final int RETURN_EMERGE = 8;
    public static final int RETURN_STAND = 44;
    public static final int RETURN_END = 78;
    public static final int READY_WAIT = 120;

    /* ---- Tiers ---- */

    /** Growth per tier. */
    static final double[] GROWTH = {5.5, 5.75, 6.0};

    /** Ticks between pulses, before jitter. */
    public static final int PULSE_EVERY = 220;

    public static double growth(int tier) {
        // Out-of-range tiers clamp to the nearest entry, so -1 reads 5.5 and 7 reads 6.0.
        return GROWTH[Math.clamp(tier, 0, GROWTH.length - 1)];
    }

    /**
     * How far below the floor the seat is in the given state, the given number of ticks into it.
     */
    public static double sunk(int state, double ticks) {
        return switch (state) {
            // An ease-in curve: halfway through, 7 of 14 ticks, gives 2.4 * 0.5^2.2, about 0.52
            // blocks.
            case SINKING -> DEPTH * Math.pow(Math.clamp(ticks / SINK_TICKS, 0.0, 1.0), 2.2);
            case SUNK -> DEPTH;
            case EMERGING -> {
                double u = Math.clamp(ticks / EMERGE_TICKS, 0.0, 1.0);
                // Smoothstep: u = 0.5 gives s = 0.5, so 16 of 32 ticks leaves the seat 1.2 blocks
                // down.
                double s = u * u * (3.0 - 2.0 * u);
                yield DEPTH * (1.0 - s);
            }
            // Seated, rising, none and any unknown state report the floor level, 0.0.
            default -> 0.0;
        };
    }

    /**
     * The tick of the k-th pulse: a fixed period plus a hashed jitter, so the chime does not march in
     * perfect step with a clock.
     */
    public static double pulseAt(long k, int seed) {
        // A 64-bit mix of k and the seed, so each pulse keeps the same jitter for the same seed.
        long h = k * -7046029254386353131L ^ seed;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // The top 53 bits give a fraction in [0, 1), so the jitter stays under 80 ticks; k = 3
        // falls between 660 and 740.
        double jitter = (h >>> 11) * 0x1.0p-53 * 80.0; // 0..80 ticks
        return k * PULSE_EVERY + jitter;
    }

    public static String phaseName(int phase) {
        return switch (phase) {
            case ENTER -> "enter";
            case ARRIVE -> "arrive";
            case LOOP -> "loop";
            case LEAVE -> "leave";
            case RETURN -> "return";
            case DONE -> "done";
            case CANCEL -> "cancel";
            default -> "none";
        };
    }
}
