/*
 * Pure static formulas for realm progression. Attunement is capped at 1800 and maps to a tier of 0
 * to 3 at the thresholds 300, 900 and 1800. Each tier adds 10% to a meditation growth multiplier.
 */
package dev.arcana.magic.realms;

public final class RealmBalance {
    public static final int MAX_ATTUNEMENT = 1800;
    public static final double HEAVEN_GROWTH = 5.0D;
    public static final double SPIRIT_PASSIVE_INSIGHT = 0.1D;
    public static final long SPIRIT_PRESENCE_WINDOW_MILLIS = 2L * 60L * 1000L;
    public static final double SPIRIT_MEDITATION_INSIGHT = 0.4D;
    public static final double SPIRIT_DEFEAT_INSIGHT = 25.0D;
    public static final int SPIRIT_DEFEAT_ATTUNEMENT = 30;

    private RealmBalance() {
    }

    public static int tier(final int attunement) {
        // Example: 899 gives tier 1 and 900 gives tier 2.
        return attunement >= 1800 ? 3 : attunement >= 900 ? 2 : attunement >= 300 ? 1 : 0;
    }

    public static int nextThreshold(final int attunement) {
        // From 900 upward, including the cap, this keeps returning 1800.
        return attunement < 300 ? 300 : attunement < 900 ? 900 : 1800;
    }

    public static int advance(final int attunement, final int amount) {
        // Negative amounts add nothing, and the long sum cannot overflow before clamping. Example:
        // 1790 plus 25 gives 1800.
        return (int) Math.clamp((long) attunement + Math.max(0, amount), 0L, MAX_ATTUNEMENT);
    }

    public static double bonus(final int attunement) {
        return 1.0D + tier(attunement) * 0.10D;
    }

    public static double meditationMultiplier(final boolean heaven, final int attunement) {
        // Example: heaven at 950 attunement gives 5.0 × 1.2 = 6.0.
        return (heaven ? 5.0D : 1.0D) * bonus(attunement);
    }

    /** A positive chamber multiplier replaces the heaven/base growth factor. */
    public static double meditationMultiplier(
            final boolean heaven, final double chamberMultiplier, final int attunement) {
        // Example: a chamber value of 2.5 at tier 1 gives 2.75, while zero or a negative value
        // falls back to the heaven or base factor.
        return (chamberMultiplier > 0.0D
                ? chamberMultiplier
                : heaven ? HEAVEN_GROWTH : 1.0D) * bonus(attunement);
    }
}
