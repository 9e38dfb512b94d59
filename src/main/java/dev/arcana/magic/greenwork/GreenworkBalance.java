/*
 * Holds the greenwork spell ids, tuning numbers, and pure functions that turn mastery, tier and
 * held time into ranges, radii and counts. GreenworkTerrain bounds its captured writes with the
 * NATIVE limits and nativeOffset.
 */
package dev.arcana.magic.greenwork;

import java.util.List;

public final class GreenworkBalance {
    public static final String GROWTH = "arcana:growth", SAPLING = "arcana:sapling_growth",
            FLOWER = "arcana:flower_growth", MOSS = "arcana:mossification";
    public static final List<String> SPELLS = List.of(GROWTH, SAPLING, FLOWER, MOSS);
    public static final int NATIVE_BLOCK_LIMIT = 512, NATIVE_WRITE_LIMIT = 2048, NATIVE_REACH = 16;
    public static final int PULSE_TICKS = 20, PULSE_MANA = 4, MAX_MOSS_RADIUS = 8, MAX_MOSS_BLOCKS = 256;

    private GreenworkBalance() {
    }

    public static boolean isSpell(String id) {
        return SPELLS.contains(id);
    }

    /**
     * Mastery is clamped to 0..10 and adds 0.8 per level to 16, so mastery 5 gives 20.0 and
     * mastery 15 gives 24.0.
     */
    public static double range(int mastery) {
        return 16D + .8D * Math.clamp(mastery, 0, 10);
    }

    public static int growthRadius(int mastery) {
        return mastery >= 10 ? 2 : 0;
    }

    public static int flowers(int mastery, int tier) {
        return tier >= 1 ? 19 : mastery >= 10 ? 7 : 1;
    }

    public static int flowerRadius(int mastery, int tier) {
        return tier >= 1 ? 4 : mastery >= 10 ? 2 : 0;
    }

    public static int mossRadius(int mastery) {
        return mastery >= 10 ? 3 : 2;
    }

    /**
     * Adds one block per full 20-tick pulse to the base moss radius and caps the result at 8;
     * mastery 10 held 100 ticks gives 3 + 5 = 8.
     */
    public static int heldRadius(int mastery, long ticks) {
        return (int) Math.min(8L, mossRadius(mastery) + Math.max(0L, ticks) / PULSE_TICKS);
    }

    public static boolean inside(int x, int z, int radius) {
        return x * x + z * z <= radius * radius;
    }

    /**
     * The box spans 16 blocks each way horizontally and 8 below to 40 above; the long casts keep
     * Math.abs from going negative on Integer.MIN_VALUE.
     */
    public static boolean nativeOffset(int dx, int dy, int dz) {
        return Math.abs((long) dx) <= NATIVE_REACH && Math.abs((long) dz) <= NATIVE_REACH
                && dy >= -NATIVE_REACH / 2 && dy <= NATIVE_REACH * 5 / 2;
    }
}
