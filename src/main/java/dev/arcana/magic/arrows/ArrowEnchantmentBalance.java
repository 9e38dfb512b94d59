/*
 * Balance math for arrow spells. Mastery is clamped to 0–10 and ascension tier to 0–2, and 2-bit
 * tiers are unpacked from one int by spell flag; damage bonus, speed, radii and durations are
 * derived from the clamped values.
 */
package dev.arcana.magic.arrows;

public final class ArrowEnchantmentBalance {
    public static final int FIRE = 1;
    public static final int WATER = 2;
    public static final int LIGHT = 4;
    public static final int EXPLOSION = 8;

    private ArrowEnchantmentBalance() {
    }

    public static int level(int value) {
        return Math.clamp(value, 0, 10);
    }
    public static int tier(int value) {
        return Math.clamp(value, 0, 2);
    }
    public static int index(int bit) {
        return Integer.numberOfTrailingZeros(bit);
    }
    /**
     * Reads the 2-bit field at slot index(bit). For example, value 0x24 with LIGHT shifts right by
     * 4 to give 2, and a raw field of 3 is clamped down to 2.
     */
    public static int packed(int value, int bit) {
        return tier(value >> index(bit) * 2 & 3);
    }

    public static double bonus(int bit, int mastery, int ascension) {
        int level = level(mastery);
        int tier = tier(ascension);
        return switch (bit) {
            // Base grows with mastery and is then scaled by tier. For example, FIRE at mastery 10
            // and tier 2 gives (2.0 + 3.0) × 3.20 = 16.0, while EXPLOSION or any other bit returns
            // 0.
            case FIRE -> (2.0 + 0.30 * level) * (tier == 2 ? 3.20 : tier == 1 ? 1.80 : 1.00);
            case WATER -> (2.0 + 0.30 * level) * (tier == 2 ? 2.80 : tier == 1 ? 1.60 : 1.00);
            case LIGHT -> (3.0 + 0.40 * level) * (tier == 2 ? 2.85 : tier == 1 ? 1.70 : 1.00);
            default -> 0.0;
        };
    }

    public static double speed(int mastery, int ascension) {
        return 8.0 + 0.20 * level(mastery) + 3 * tier(ascension);
    }

    public static double blastRadius(int mastery, int ascension) {
        return (1.30 + 0.06 * level(mastery)) * (tier(ascension) == 2 ? 2.25 : tier(ascension) == 1 ? 1.50 : 1.0);
    }

    public static int burnSeconds(int mastery, int ascension) {
        return 3 + level(mastery) / 2 + tier(ascension);
    }

    public static int slowTicks(int mastery, int ascension) {
        return 40 + 6 * level(mastery) + 30 * tier(ascension);
    }

    public static double splashRadius(int mastery, int ascension) {
        return tier(ascension) == 0 ? 0.0 : 1.50 + 0.05 * level(mastery) + 1.50 * tier(ascension);
    }

    public static double charge(double velocity) {
        // Maps velocity to a 0.10–1.0 factor: 1.5 gives 0.5, anything from 3.0 upward gives 1.0,
        // and NaN or infinity falls back to 0.10.
        return Double.isFinite(velocity) ? Math.clamp(velocity / 3.0, 0.10, 1.0) : 0.10;
    }
}
