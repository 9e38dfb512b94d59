package dev.arcana.magic.progression;

/**
 * Ceilings and saturating arithmetic for progression counters.
 */
public final class ProgressionCaps
{
    /** Insight ceiling. */
    public static final int INSIGHT = 1_000_000_000;
    /** EP ceiling. */
    public static final int EP = 1_000_000_000;
    /** Magicule Growth ceiling. */
    public static final int MAGICULE = 250_000_000;
    /** Reserve ceiling, just under {@link #MAGICULE}. */
    public static final int RESERVE = 249_999_900;

    private ProgressionCaps()
    {
    }

    /** Insight {@code held + more}, clamped to [0, INSIGHT]. */
    public static int addInsight(final int held, final long more)
    {
        // The sum is done in long, so held plus a large more cannot overflow before the clamp;
        // negative totals become 0.
        return Math.clamp(held + more, 0, INSIGHT);
    }
}
