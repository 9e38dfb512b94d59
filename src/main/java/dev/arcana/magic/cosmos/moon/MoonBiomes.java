package dev.arcana.magic.cosmos.moon;

import dev.arcana.magic.realms.MoonChunkGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The moon's four lands.
 *
 * <ul>
 *   <li><b>HIGHLANDS</b> — the normal rolling terrain with its craters.</li>
 *   <li><b>CHEESE</b> — smoother ground pocked with sink-holes.</li>
 *   <li><b>FROZEN REGION</b> — frost craters with raised rims, some holding lakes.</li>
 *   <li><b>RIFT VALLEYS</b> — winding canyons cut into the ground.</li>
 * </ul>
 *
 * Regions come from cell-scattered sites (one per cell, warped by noise) and blend over
 * {@link #BLEND} blocks at their borders. Everything is computed statelessly from the seed.
 */
public final class MoonBiomes {
    private MoonBiomes() {}

    /** The four lands. Ordinal order fixes the weight array order throughout this class. */
    public enum Region { HIGHLANDS, CHEESE, FROZEN, VALLEYS }

    /** Region cell size and the span over which neighbouring weights blend. */
    public static final int CELL = 512;
    static final double BLEND = 48.0;
    /** Domain warp applied to region lookups so borders are irregular instead of straight. */
    static final double WARP = 90.0;

    /** Sink-hole cell size. */
    static final int HOLE_CELL = 22;

    public static volatile long seed;

    static final double LAKE = 0.45;

    // ---- placement: shared stateless cell scaffolding ----

    /** Deterministic unit random tied to the seed; delegates to the generator's cell hash. */
    public static double unit(long seed, int x, int z) {
        return MoonChunkGenerator.unit(seed, x, z);
    }

    /** Smoothed value noise in [0,1]. */
    public static double noise(long seed, double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        double a = x - ix, b = z - iz;
        a = a * a * (3 - 2 * a);
        b = b * b * (3 - 2 * b);
        return (unit(seed, ix, iz) * (1 - a) + unit(seed, ix + 1, iz) * a) * (1 - b)
                + (unit(seed, ix, iz + 1) * (1 - a) + unit(seed, ix + 1, iz + 1) * a) * b;
    }

    /** 3-D value noise in [0,1]: each integer-Y layer is an independent {@link #noise} slice,
     *  blended between the two neighbouring layers. */
    static double noise3(long seed, double x, double y, double z) {
        int iy = (int) Math.floor(y);
        double c = y - iy;
        c = c * c * (3 - 2 * c);
        return noise(seed + (long) iy * 0x632BE59BD9B4E019L, x, z) * (1 - c)
                + noise(seed + (long) (iy + 1) * 0x632BE59BD9B4E019L, x, z) * c;
    }

    /** Independent 3-D hash — {@code unit(seed + y * 0x632BE59BD9B4E019, x, z)}: each Y
     *  layer is a distinct 2-D pattern. */
    static double unit3(long seed, int x, int y, int z) {
        return unit(seed + (long) y * 0x632BE59BD9B4E019L, x, z);
    }

    // ---- regions: warped weight blobs ----

    static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    static Region cellRegion(long seed, int cellX, int cellZ) {
        double r = unit(seed + 5101, cellX, cellZ);
        // Thresholds give roughly 37% highlands, 16% cheese, 24% frozen and 23% valleys.
        return r < 0.37 ? Region.HIGHLANDS : r < 0.53 ? Region.CHEESE : r < 0.77 ? Region.FROZEN : Region.VALLEYS;
    }

    /** The four land weights at a block, summing to 1, in Region order. Each of the 3x3
     *  neighbouring cells places a jittered site of its region; a region's weight falls off with
     *  the distance to its nearest site relative to the overall nearest one, over {@link #BLEND}
     *  blocks. */
    public static double[] weights(long seed, int x, int z) {
        // Warp the lookup point with two noise fields so region edges carry organic lobes.
        double wx = x + (noise(seed + 61, x / 220.0, z / 220.0) - 0.5) * 2 * WARP;
        double wz = z + (noise(seed + 67, x / 220.0, z / 220.0) - 0.5) * 2 * WARP;
        // The cell is taken from the warped point, so the 3x3 search is centred where the
        // distances are measured, not on the raw block.
        int cellX = (int) Math.floor(wx / CELL);
        int cellZ = (int) Math.floor(wz / CELL);
        double[] nearest = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        for (int cx = cellX - 1; cx <= cellX + 1; cx++)
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                // Sites stay in the middle 60% of each cell, at least 0.2 * 512 = 102 blocks from
                // its edge, so the 3x3 search around the warped point finds every site that can be
                // nearest.
                double px = (cx + 0.2 + 0.6 * unit(seed + 5113, cx, cz)) * CELL;
                double pz = (cz + 0.2 + 0.6 * unit(seed + 5119, cx, cz)) * CELL;
                double d = Math.hypot(wx - px, wz - pz);
                int r = cellRegion(seed, cx, cz).ordinal();
                if (d < nearest[r]) nearest[r] = d;
            }
        double best = Math.min(Math.min(nearest[0], nearest[1]), Math.min(nearest[2], nearest[3]));
        double[] w = new double[4];
        double sum = 0;
        // A region with no site in the 3x3 cells keeps MAX_VALUE, so its weight clamps to 0. The
        // nearest region always scores smooth(1) = 1, so sum is at least 1 and the division is
        // never by zero. Example: nearest 100 and 124 give 1 and smooth(0.5) = 0.5, normalised to
        // 2/3 and 1/3.
        for (int i = 0; i < 4; i++) { w[i] = smooth(1 - (nearest[i] - best) / BLEND); sum += w[i]; }
        for (int i = 0; i < 4; i++) w[i] /= sum;
        return w;
    }

    /** Dominant land. The w-array overload reuses weights computed once per column. */
    public static Region region(long seed, int x, int z, double[] w) {
        int best = 0;
        // Strict greater-than means a tie goes to the lower ordinal.
        for (int i = 1; i < 4; i++) if (w[i] > w[best]) best = i;
        return Region.values()[best];
    }

    public static Region region(long seed, int x, int z) {
        return region(seed, x, z, weights(seed, x, z));
    }

    // ---- per-region terrain ----

    /** Blended surface height: the generator's rolling terrain plus crater relief, shifted
     *  toward each land's own shape by that land's weight. */
    public static double ground(long seed, int x, int z, double[] w) {
        double rolling = MoonChunkGenerator.rolling(seed, x, z);
        double craters = MoonChunkGenerator.craterRelief(seed, x, z);
        double height = rolling + craters;
        double cheese = w[Region.CHEESE.ordinal()], frozen = w[Region.FROZEN.ordinal()], valleys = w[Region.VALLEYS.ordinal()];
        // Cheese lerps the height toward its own ground, keeping 35% of the crater relief. Holes
        // only appear once the cheese weight passes 0.6 and reach full depth at 0.85, so they
        // never dent the blend edge.
        if (cheese > 0)
            height += cheese * (cheeseGround(seed, x, z) + craters * 0.35 - height)
                    - holes(seed, x, z) * smooth((cheese - 0.6) / 0.25);
        if (frozen > 0) height += frozen * frostRelief(seed, x, z);
        if (valleys > 0) height -= valleys * canyon(seed, x, z) * canyonDepth(seed, x, z);
        return height;
    }

    static double cheeseGround(long seed, int x, int z) {
        return 66 + noise(seed + 201, x / 150.0, z / 150.0) * 14
                + noise(seed + 203, x / 38.0, z / 38.0) * 3;
    }

    /** Sink-holes: at most one site per 22-block cell (about half the cells), radius 1.8-5.5,
     *  depth 5-15. Overlapping holes take the deepest value. */
    static double holes(long seed, int x, int z) {
        // 22 is the same value as HOLE_CELL. Jitter keeps sites in the middle 70% of a cell, and
        // radius is at most 5.5, so the 3x3 neighbourhood covers every hole that can touch the
        // block.
        int cellX = Math.floorDiv(x, 22), cellZ = Math.floorDiv(z, 22);
        double deepest = 0;
        for (int cx = cellX - 1; cx <= cellX + 1; cx++)
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                if (unit(seed + 211, cx, cz) > 0.5) continue;
                double px = (cx + 0.15 + 0.7 * unit(seed + 213, cx, cz)) * 22;
                double pz = (cz + 0.15 + 0.7 * unit(seed + 217, cx, cz)) * 22;
                double radius = 1.8 + unit(seed + 219, cx, cz) * 3.7;
                double depth = 5 + unit(seed + 223, cx, cz) * 10;
                double r = Math.hypot(x + 0.5 - px, z + 0.5 - pz) / radius;
                // The profile sqrt(1 - r^4) stays near full depth across most of the hole and
                // drops steeply at the rim. Example: depth 10, r = 0.5 gives about 9.7.
                if (r < 1) deepest = Math.max(deepest, depth * Math.sqrt(1 - r * r * r * r));
            }
        return deepest;
    }

    // ---- frost craters ----

    /** 72-block cells, at most one crater each (~60% occupied). */
    public static final int FROST_CELL = 72;

    public record FrostCrater(int cellX, int cellZ, double x, double z, double radius, double depth) {}

    public static FrostCrater frostCrater(long seed, int cellX, int cellZ) {
        // A null result means the cell has no crater, and callers must skip it.
        if (unit(seed + 301, cellX, cellZ) > 0.6) return null;
        double x = (cellX + 0.2 + 0.6 * unit(seed + 303, cellX, cellZ)) * FROST_CELL;
        double z = (cellZ + 0.2 + 0.6 * unit(seed + 307, cellX, cellZ)) * FROST_CELL;
        double radius = 11 + unit(seed + 311, cellX, cellZ) * 19;
        // Depth grows with radius, from 6 + 11 * 0.28 = 9.1 up to 6 + 30 * 0.28 = 14.4.
        return new FrostCrater(cellX, cellZ, x, z, radius, 6 + radius * 0.28);
    }

    static double frostRelief(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, FROST_CELL), cellZ = Math.floorDiv(z, FROST_CELL);
        double relief = 0;
        for (int cx = cellX - 1; cx <= cellX + 1; cx++)
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                FrostCrater crater = frostCrater(seed, cx, cz);
                if (crater == null) continue;
                // The bowl is parabolic inside r < 1. A sin^2 rim bump spans r from 0.8 to 1.35,
                // so it overlaps the bowl edge and peaks at r = 1.075. Example: radius 20 gives a
                // rim peak of 2 + 1.4 = 3.4 blocks.
                double r = Math.hypot(x + 0.5 - crater.x(), z + 0.5 - crater.z()) / crater.radius();
                if (r < 1) relief -= (1 - r * r) * crater.depth();
                if (r > 0.8 && r < 1.35)
                    relief += Math.pow(Math.sin((r - 0.8) / 0.55 * Math.PI), 2) * (2 + crater.radius() * 0.07);
            }
        return relief;
    }

    // ---- rift-valley canyons ----

    /** Canyon strength in [0,1]: nonzero along warped noise ridges, strongest at their centre. */
    public static double canyon(long seed, int x, int z) {
        double wx = x + (noise(seed + 401, x / 90.0, z / 90.0) - 0.5) * 70;
        double wz = z + (noise(seed + 403, x / 90.0, z / 90.0) - 0.5) * 70;
        // The noise value is folded around 0.5 so that the band near the midline becomes the
        // canyon. Ridge is 0 at the midline and 1 at the extremes.
        double ridge = Math.abs(noise(seed + 407, wx / 230.0, wz / 230.0) - 0.5) * 2;
        double width = 0.085 + 0.045 * noise(seed + 409, x / 120.0, z / 120.0);
        if (ridge >= width) return 0;
        double k = 1 - ridge / width;
        // Past the first 8% of the band the strength ramps to full over 45% of its width, so the
        // walls slope rather than drop as a step.
        return smooth((k - 0.08) / 0.45);
    }

    /** Carve depth along a canyon (22-36 blocks). */
    static double canyonDepth(long seed, int x, int z) {
        return 22 + noise(seed + 411, x / 160.0, z / 160.0) * 14;
    }

    // ---- water ----

    /** A crater lake: centre, radius, water level and an identifying seed. */
    public record Lake(double x, double z, double radius, int level, long seed) {}

    /** The lake in a crater, if its centre lies in the frozen land. The level rises
     *  {@code depth * LAKE} above the basin floor but stays one block under the lowest sampled
     *  rim point; no lake if that leaves no water above the floor. */
    static Lake lake(long seed, double x, double z, double radius, double depth, long id) {
        int cx = (int) Math.floor(x), cz = (int) Math.floor(z);
        double[] w = weights(seed, cx, cz);
        // A lake needs a frozen weight of at least 0.5 at its centre column.
        if (w[Region.FROZEN.ordinal()] < 0.5) return null;
        int floor = MoonChunkGenerator.surface(seed, cx, cz, w);
        int level = floor + (int) Math.round(depth * LAKE);
        // Sixteen samples at 22.5-degree steps on 95% of the radius find the lowest rim point. The
        // level is capped one block under it, so water cannot spill over the rim.
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8;
            level = Math.min(level, MoonChunkGenerator.surface(seed,
                    (int) Math.floor(x + Math.cos(a) * radius * 0.95),
                    (int) Math.floor(z + Math.sin(a) * radius * 0.95)) - 1);
        }
        return level > floor ? new Lake(x, z, radius, level, id) : null;
    }

    /** Lakes reaching within {@code margin} blocks of the chunk at (minX, minZ): frost craters
     *  and the generator's impact craters. */
    public static List<Lake> lakes(long seed, int minX, int minZ, int margin) {
        List<Lake> out = new ArrayList<>(4);
        // The 32-block pad exceeds a frost crater's maximum reach from its cell, 30 blocks of
        // radius plus jitter, so border cells are not missed.
        for (int cx = Math.floorDiv(minX - margin - 32, FROST_CELL);
             cx <= Math.floorDiv(minX + 15 + margin + 32, FROST_CELL); cx++)
            for (int cz = Math.floorDiv(minZ - margin - 32, FROST_CELL);
                 cz <= Math.floorDiv(minZ + 15 + margin + 32, FROST_CELL); cz++) {
                FrostCrater crater = frostCrater(seed, cx, cz);
                if (crater == null || !reaches(crater.x(), crater.z(), crater.radius() + margin, minX, minZ)) continue;
                Lake lake = lake(seed, crater.x(), crater.z(), crater.radius(), crater.depth(),
                        ((long) cx << 32) ^ (cz & 0xFFFFFFFFL));
                if (lake != null) out.add(lake);
            }
        // Impact craters from the generator; their ids are complemented to stay apart from frost craters.
        int cell = 112;
        for (int cx = Math.floorDiv(minX - margin - 60, cell);
             cx <= Math.floorDiv(minX + 15 + margin + 60, cell); cx++)
            for (int cz = Math.floorDiv(minZ - margin - 60, cell);
                 cz <= Math.floorDiv(minZ + 15 + margin + 60, cell); cz++) {
                MoonChunkGenerator.Crater crater = MoonChunkGenerator.crater(seed, cx, cz);
                if (crater == null || !reaches(crater.x(), crater.z(), crater.radius() + margin, minX, minZ)) continue;
                Lake lake = lake(seed, crater.x(), crater.z(), crater.radius(),
                        8 + crater.radius() * 0.15, ~(((long) cx << 32) ^ (cz & 0xFFFFFFFFL)));
                if (lake != null) out.add(lake);
            }
        return out;
    }

    private static boolean reaches(double x, double z, double radius, int minX, int minZ) {
        double nearX = Math.clamp(x, minX, minX + 15);
        double nearZ = Math.clamp(z, minZ, minZ + 15);
        return Math.hypot(nearX - x, nearZ - z) <= radius;
    }

    /** Highest lake level above {@code rock} covering this column, or MIN_VALUE if none. */
    public static int ice(List<Lake> lakes, int x, int z, int rock) {
        int top = Integer.MIN_VALUE;
        for (Lake lake : lakes)
            if (lake.level() > rock && Math.hypot(x + 0.5 - lake.x(), z + 0.5 - lake.z()) < lake.radius() * 0.97)
                top = Math.max(top, lake.level());
        return top;
    }
}
