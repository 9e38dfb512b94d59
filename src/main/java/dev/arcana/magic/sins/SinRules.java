/*
 * Pure formulas for sin strengths, each clamping its inputs so the result stays in a fixed range;
 * tick constants count game ticks at 20 per second.
 */
package dev.arcana.magic.sins;

public final class SinRules {
    public static final int RAGE_TICKS = 20 * 20, SLOTH_TICKS = 60 * 20;

    /**
     * Peaks at noon of the 24000-tick day: day 6000 gives 1, and day 3000 gives about 0.354, each
     * times the clamped weather. Unexposed, or at day 12000 and later, the result is 0.
     */
    public static double sunshine(long time, boolean exposed, double weather) {
        long day = Math.floorMod(time, 24000);
        return exposed && day < 12000 ? Math.pow(Math.max(0, Math.sin(Math.PI * day / 12000.0)), 3)
                * Math.clamp(weather, 0, 1) : 0;
    }

    /**
     * The gap is divided by own, but by at least 100: own 50 and target 150 give 1.2, own 200 and
     * target 250 give 0.3.
     */
    public static double envy(double own, double target) {
        return 1.2 * Math.clamp((target - own) / Math.max(100.0, own), 0.0, 1.0);
    }

    /**
     * Rises linearly from 1 to 5 over 1200 ticks.
     */
    public static double sloth(int ticks) { return 1.0 + 4.0 * Math.clamp(ticks / (double) SLOTH_TICKS, 0, 1); }

    public static double prideDamage(double sun) { return 0.5 + 4.5 * Math.clamp(sun, 0, 1); }

    public static int lustRange(double ep) {
        // ep 0 gives 64 and ep 100000 gives 256, with log growth between.
        return (int) Math.round(64.0 + 192.0 * Math.clamp(Math.log1p(Math.max(0, ep) / 100.0) / Math.log(1001.0), 0, 1));
    }

    private SinRules() {}
}
