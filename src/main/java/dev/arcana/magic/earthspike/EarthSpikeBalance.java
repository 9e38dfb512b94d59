/*
 * Holds the tuning numbers for the earth spike spell. Each method reads y only through level
 * (clamped to 0..10) and expansion only through tier (clamped to 0..2), so out-of-range inputs act
 * like the nearest end. Most values are picked per tier, and some also grow linearly with level.
 */
package dev.arcana.magic.earthspike;

public final class EarthSpikeBalance {
    public static final String SPELL = "arcana:earth_spike";
    public static final int HOLD_TICKS = 12;
    public static final int CRUMBLE_TICKS = 8;
    public static final int MAX_REFLECTIONS = 4;

    private EarthSpikeBalance() {
    }

    public static int level(int y) {
        return Math.clamp(y, 0, 10);
    }

    public static int tier(int expansion) {
        return Math.clamp(expansion, 0, 2);
    }

    public static int count(int expansion) {
        // Gives 1, 3 or 5 spikes for tiers 0, 1 and 2.
        return 1 + 2 * tier(expansion);
    }

    public static double aimRange(int expansion) {
        return tier(expansion) == 2 ? 128.0D : tier(expansion) == 1 ? 64.0D : 48.0D;
    }

    public static double sourceReach(int expansion) {
        return tier(expansion) == 2 ? 64.0D : tier(expansion) == 1 ? 24.0D : 12.0D;
    }

    public static double sourceMinReach(int expansion) {
        return tier(expansion) == 2 ? 36.0D : tier(expansion) == 1 ? 16.0D : 8.0D;
    }

    public static double spacing(int expansion) {
        return 2.0D + 0.5D * tier(expansion);
    }

    public static int growTicks(int expansion) {
        return 4 - tier(expansion);
    }

    public static double overshoot(int expansion) {
        return tier(expansion) == 2 ? 18.0D : tier(expansion) == 1 ? 10.0D : 6.0D;
    }

    public static int spawnGap(int expansion, int salt) {
        // floorMod keeps the salt term in 0..3 even for negative salt, so tier 2 gives 2..5 and
        // tiers 0 and 1 give 3..6; for example tier 2 with salt -1 gives 2 + 3 = 5.
        return (tier(expansion) == 2 ? 2 : 3) + Math.floorMod(salt, 4);
    }

    public static float width(int y, int expansion) {
        return tier(expansion) == 2 ? (float) (3.2D + 0.18D * level(y))
                : tier(expansion) == 1 ? (float) (2.0D + 0.12D * level(y)) : (float) (1.3D + 0.07D * level(y));
    }

    public static float damage(int y, int expansion) {
        // The multiplier runs from 1.0 at level 0 to 1.5 at level 10, so tier 0 at level 10 deals
        // 12 * 1.5 = 18.
        double multiplier = 1.0D + 0.05D * level(y);
        return (float) ((tier(expansion) == 2 ? 16 : tier(expansion) == 1 ? 18 : 12) * multiplier);
    }

    public static double apex(int y, int expansion) {
        return tier(expansion) == 2 ? 10.0D + 0.4D * level(y) : tier(expansion) == 1 ? 5.0D + 0.2D * level(y) : 3.0D + 0.1D * level(y);
    }

    public static double knockup(int y, int expansion) {
        return 0.15D + 0.05D * tier(expansion);
    }
}
