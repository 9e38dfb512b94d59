package dev.arcana.magic.rebirth;

/**
 * The Reincarnation's emergence, shaped on the server. The client samples the same function the
 * server climbed with, so the height it shows follows the server's own beats.
 */
public final class RebirthPath {

    private RebirthPath() {
    }

    /**
     * The eased fraction of the ascent {@code t ∈[0,1]} has covered. Smoothstep: a slow gathering,
     * a swift rise, a soft arrival. Clamped, and a non-finite {@code t} reads as 0.
     */
    public static double at(double t) {
        // NaN and the infinities are mapped to 0 before clamping, so the curve never yields NaN;
        // negatives clamp to 0 and anything above 1 to 1.
        double s = Double.isFinite(t) ? Math.clamp(t, 0, 1) : 0;
        // Smoothstep 3s² − 2s³ gives 0 at 0 and 1 at 1 with zero slope at both ends; at s = 0.5 it
        // gives 0.5, at s = 0.25 about 0.156.
        return s * s * (3 - 2 * s);
    }

    /**
     * The fraction of the full journey the separation had completed after {@code elapsed} ticks, for
     * a {@code tier}. Rising over its beat, held at the top until the descent, and descending back
     * to 0 over the return — in step with {@link RebirthBalance}'s beats.
     */
    public static double fraction(int tier, int elapsed) {
        int e = Math.max(0, elapsed);
        int rStart = RebirthBalance.beatStart(tier, RebirthBeat.RISE);
        int rLen = RebirthBalance.beatTicks(tier, RebirthBeat.RISE);
        int dStart = RebirthBalance.beatStart(tier, RebirthBeat.DESCENT);
        int dLen = RebirthBalance.beatTicks(tier, RebirthBeat.DESCENT);
        // Inclusive bounds make each boundary tick land on the value held just after it, so the
        // curve has no jump where phases meet.
        if (e <= rStart) {
            return 0;
        }
        if (e < rStart + rLen) {
            // Example: rStart 20, rLen 40, elapsed 40 gives t = 0.5 and fraction 0.5.
            return at((e - rStart) / (double) rLen);
        }
        if (e <= dStart) {
            return 1;
        }
        if (e < dStart + dLen) {
            // The descent mirrors the rise, so a ceremony ends back at the soul's place.
            return 1 - at((e - dStart) / (double) dLen);
        }
        return 0;
    }

    /**
     * Blocks above the soul's place that it had separated after {@code elapsed} ticks.
     */
    public static double height(int tier, int elapsed) {
        return RebirthBalance.rise(tier) * fraction(tier, elapsed);
    }
}
