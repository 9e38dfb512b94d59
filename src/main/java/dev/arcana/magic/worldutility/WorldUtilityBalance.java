/*
 * Holds the tuning for the four world-utility spells: their ids, mastery-scaled grow range and
 * weather length, and the sky clock math. Mastery is clamped to 0..10, so values outside that
 * range use the nearest bound. The transition helpers ease the day time forward along a smoothstep
 * curve over SKY_TRANSITION_TICKS.
 */
package dev.arcana.magic.worldutility;

import java.util.List;

public final class WorldUtilityBalance {
    public static final String DAY = "arcana:day";
    public static final String NIGHT = "arcana:night";
    public static final String RAIN = "arcana:rain";
    public static final String GROW_ANIMAL = "arcana:grow_animal";
    public static final List<String> SPELLS = List.of(DAY, NIGHT, RAIN, GROW_ANIMAL);
    public static final int SKY_TRANSITION_TICKS = 120;

    private WorldUtilityBalance() {
    }

    public static boolean isSpell(String spell) {
        return SPELLS.contains(spell);
    }

    /**
     * Mastery 5 gives 24 + 12 = 36 blocks, and any mastery of 10 or more gives 48.
     */
    public static double growRange(int mastery) {
        return 24.0D + 2.4D * Math.clamp(mastery, 0, 10);
    }

    /**
     * Mastery 5 gives 6000 + 6000 = 12000 ticks.
     */
    public static int weatherTicks(int mastery) {
        return 6000 + 1200 * Math.clamp(mastery, 0, 10);
    }

    // Next time the clock reaches the phase; a full day ahead if it is already there.
    public static long nextDayTime(long current, int phase) {
        if (phase != 1000 && phase != 13000) {
            throw new IllegalArgumentException("Invalid sky phase");
        }
        // For current 30000 and phase 13000: 30000 mod 24000 = 6000, delta = 7000, result 37000.
        // For current 25000 and phase 1000 the delta is 0, so the result is a full day later,
        // 49000. An overflowing sum throws ArithmeticException.
        long delta = Math.floorMod(phase - Math.floorMod(current, 24_000L), 24_000L);
        return Math.addExact(current, delta == 0L ? 24_000L : delta);
    }

    // Smoothstep easing over the sky transition.
    public static double transitionProgress(long elapsed) {
        // Elapsed 30 gives a linear value of 0.25, which eases to 0.15625. Elapsed 60 gives 0.5.
        double progress = Math.clamp(elapsed / (double) SKY_TRANSITION_TICKS, 0.0D, 1.0D);
        return progress * progress * (3.0D - 2.0D * progress);
    }

    public static long interpolateDayTime(long start, long target, long elapsed) {
        if (target < start || target - start > 24_000L) {
            throw new IllegalArgumentException("Sky transitions must advance within one day");
        }
        // With start 1000, target 13000 and elapsed 60, the result is 1000 + 12000 * 0.5 = 7000.
        return start + Math.round((target - start) * transitionProgress(elapsed));
    }
}
