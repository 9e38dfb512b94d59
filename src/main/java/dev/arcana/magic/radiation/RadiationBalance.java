/*
 * Tuning numbers and checks for the three radiation spells. Range, radius and duration scale with
 * a mastery level clamped to 0–10 and with a spell tier. The timing checks compare a current game
 * tick with stored deadlines. No state is kept, so callers pass in the clock and any saved values.
 */
package dev.arcana.magic.radiation;

import java.util.List;

public final class RadiationBalance {
    public static final String CIRCLE = "arcana:radiation_circle", ASH = "arcana:death_ash", DECAY = "arcana:decay_floor";
    public static final List<String> SPELLS = List.of(CIRCLE, ASH, DECAY);
    public static final int EFFECT_TICKS = 240, CLEANSE_TICKS = 40, PULSE_TICKS = 20, DECAY_TICKS = 60, MAX_BLOCKS = 320, MAX_RECIPIENTS = 512;
    public static final double UPKEEP = 3.0;
    private RadiationBalance() {}
    public static boolean isSpell(String spell) { return SPELLS.contains(spell); }
    public static boolean held(String spell, int tier) { return CIRCLE.equals(spell) && tier >= 2; }
    public static int mastery(int level) { return Math.clamp(level, 0, 10); }
    public static double range(int level) { return 32 + 1.6 * mastery(level); }
    public static double radius(String spell, int level, int tier) {
        // Death ash ignores level, and tier alone picks 100 or 200.
        if (ASH.equals(spell)) return tier >= 2 ? 200 : 100;
        if (DECAY.equals(spell)) return 4 + 0.3 * mastery(level);
        // Radiation circle (the fallback): at level 10 and tier 1 this gives (6 + 4) × 1.6 = 16
        // blocks.
        return (6 + 0.4 * mastery(level)) * (tier >= 1 ? 1.6 : 1);
    }
    public static int duration(String spell, int level) {
        // Decay floor is fixed at 60 ticks. Ash at level 10 lasts 400 + 200 = 600 ticks, and
        // circle at level 10 lasts 400 + 400 = 800.
        return DECAY.equals(spell) ? DECAY_TICKS : 400 + (ASH.equals(spell) ? 20 : 40) * mastery(level);
    }
    public static int amplifier(String spell, int tier) {
        // Ash reaches amplifier 1 at tier 1, while the other spells need tier 2.
        return ASH.equals(spell) ? tier >= 1 ? 1 : 0 : tier >= 2 ? 1 : 0;
    }
    public static float damage(int amplifier) { return amplifier >= 1 ? 4f : 2f; }
    public static boolean canExpose(long now, long cleanUntil) { return now >= cleanUntil; }
    public static boolean canDamage(long now, long nextDamage, long cleanUntil) { return now >= nextDamage && canExpose(now, cleanUntil); }
    /**
     * Horizontal distance only, compared squared so no square root is needed.
     */
    public static boolean inside(double dx, double dz, double radius) { return dx * dx + dz * dz <= radius * radius; }
    public static int decayBudget(int total, long elapsed) {
        // Spreads the block total over DECAY_TICKS: with 320 blocks and 30 ticks elapsed, ceil(30
        // × 320 / 60) = 160. From 60 ticks on, the whole total is allowed, and a negative total
        // gives 0.
        return (int) Math.min(Math.clamp(total, 0, MAX_BLOCKS), Math.ceil(Math.clamp(elapsed, 0, DECAY_TICKS) * Math.clamp(total, 0, MAX_BLOCKS) / (double) DECAY_TICKS));
    }
}
