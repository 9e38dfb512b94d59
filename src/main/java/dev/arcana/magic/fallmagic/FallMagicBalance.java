/*
 * Holds the numbers for both spells: their IDs, the effect amplifier and duration from level and
 * tier, the fall-speed cap for each amplifier, and the share of fall damage each tier keeps.
 */
package dev.arcana.magic.fallmagic;

public final class FallMagicBalance {
    public static final String FEATHER = "arcana:feather_fall", BOOTS = "arcana:impact_boots";
    private FallMagicBalance() { }
    public static int strength(int level, int tier) { return Math.clamp(level, 0, 10) + 16 * Math.clamp(tier, 0, 2); }
    public static int duration(int level, int tier) { return ((tier >= 2 ? 300 : tier == 1 ? 180 : 30 + 6 * Math.clamp(level, 0, 10)) * 20); }
    /**
     * Amplifiers of 16 and 32 match tiers 1 and 2 from strength, which adds 16 per tier.
     */
    public static double descent(int amplifier) { return amplifier >= 32 ? .12d : amplifier >= 16 ? .16d : .32d - .012d * Math.clamp(amplifier, 0, 10); }
    public static float remainingDamage(int tier) { return tier >= 2 ? 0f : tier == 1 ? .20f : .40f; }
}
