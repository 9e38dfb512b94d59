/*
 * Turns mastery, tier and a seed into the block offsets, materials and launch and landing ticks
 * that BlockBlow schedules and places. Radius and height use the same tier and mastery thresholds,
 * and each column is hashed from the seed so one seed always yields the same mound. Sorting by
 * landing tick lets the placer walk pieces in time order.
 */
package dev.arcana.magic.blockblow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Deterministic ground-anchored geometry for delayed Block Blow construction.
 */
public final class BlockBlowBalance {
    public static final String SPELL = "arcana:block_blow";
    public static final int RANGE = 40;
    public static final int VIEW = 192;
    /**
     * shape throws instead of returning more offsets than this.
     */
    public static final int MAX_BLOCKS = 512;
    public static final int PLACEMENTS_PER_TICK = 20;

    /**
     * One planned block relative to the ground under column (x, z): y is the layer, launch and
     * flight are in ticks, and lands is their sum.
     */
    public record Offset(int x, int y, int z, int material, int launch, int flight) {
        public int lands() {
            return launch + flight;
        }
    }

    private BlockBlowBalance() {}

    /**
     * An evolved tier gives 7; otherwise mastery 10 or more gives 5, else 3.
     */
    public static int radius(int mastery, int tier) {
        return tier > 0 ? 7 : mastery >= 10 ? 5 : 3;
    }

    public static int height(int mastery, int tier) {
        return tier > 0 ? 5 : mastery >= 10 ? 4 : 3;
    }

    public static List<Offset> shape(int mastery, int tier, long seed) {
        int radius = radius(mastery, tier);
        int height = height(mastery, tier);
        List<Offset> result = new ArrayList<>();
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++) {
                double distance = Math.hypot(x, z);
                if (distance > radius) continue;
                long hash = mix(seed ^ (x * 73856093L) ^ (z * 19349663L));
                // Columns shrink toward the rim: with radius 3 and height 3 the center gets 3
                // layers and a column at distance 3 gets ceil(0.84) = 1; a hash whose low three
                // bits are zero drops a column by one, but never below 1.
                int column = Math.max(1, (int) Math.ceil(height * (1.0
                        - 0.72 * distance / radius)) - ((hash & 7) == 0 ? 1 : 0));
                for (int y = 0; y < column; y++) {
                    // Addition binds before &, so this takes the low three bits of hash + 17y;
                    // values 0 and 1 give material 1.
                    int cap = (int) (hash + y * 17 & 7);
                    // Launch adds a per-column 0 to 4 ticks plus 2 per layer, and flight grows
                    // with distance plus 3 per layer, so each layer lands 5 ticks after the one
                    // below.
                    result.add(new Offset(x, y, z, cap < 2 ? 1 : 0,
                            Math.floorMod(hash, 5) + y * 2,
                            12 + (int) Math.round(distance * 0.7) + y * 3));
                }
            }
        result.sort(Comparator.comparingInt(Offset::lands).thenComparingInt(Offset::y)
                .thenComparingInt(Offset::x).thenComparingInt(Offset::z));
        if (result.size() > MAX_BLOCKS)
            throw new IllegalStateException("Block Blow exceeds its placement budget");
        return List.copyOf(result);
    }

    /**
     * Scrambles a 64-bit value with xor-shifts and multiplications so neighbouring columns get
     * unrelated hashes.
     */
    public static long mix(long n) {
        n = (n ^ (n >>> 30)) * 0xbf58476d1ce4e5b9L;
        n = (n ^ (n >>> 27)) * 0x94d049bb133111ebL;
        return n ^ (n >>> 31);
    }

    /**
     * Height of a flight arc: zero at both ends and peaking at progress 0.5 at 2 + 0.4 × distance,
     * so 4 for distance 5.
     */
    public static double arc(double progress, double distance) {
        return Math.sin(Math.PI * Math.clamp(progress, 0, 1)) * (2 + distance * 0.4);
    }
}
