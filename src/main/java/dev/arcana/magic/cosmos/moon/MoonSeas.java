package dev.arcana.magic.cosmos.moon;

import dev.arcana.magic.realms.MoonChunkGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The lunar seas — underground water chambers carved into the rock at least {@link #ROOF}
 * blocks beneath the surface. Each chamber is a wobbled ellipsoid, partly flooded, and some
 * have a shaft site.
 *
 * Like {@code MoonBiomes}, every call recomputes its result from the seed with the stateless
 * cell hash, so each chunk can carve its own slice independently.
 */
public final class MoonSeas {
    private MoonSeas() {}

    /** Network cell size — at most one cavern per cell. */
    public static final int CELL = 176;
    /** Minimum rock kept between the surface and any carved block. */
    public static final int ROOF = 8;

    /**
     * One chamber site, in absolute world coordinates: centre, radii, water level and shaft.
     */
    public record Cavern(int cellX, int cellZ, double x, double y, double z,
                         double rx, double ry, double rz, int water,
                         double shaftX, double shaftZ, double shaftRadius) {}

    /** The chamber site in a network cell, or null if the cell has none. */
    public static Cavern cavern(long seed, int cellX, int cellZ) {
        // About 32% of cells hold a chamber.
        if (MoonBiomes.unit(seed + 7001, cellX, cellZ) > 0.32) return null;
        // Jitter keeps centres in the middle 40% of the cell, at least 52 blocks from its edge.
        // With radius at most 58 and a 1.3x margin, a 3x3 cell search covers every reach.
        double x = (cellX + 0.3 + 0.4 * MoonBiomes.unit(seed + 7003, cellX, cellZ)) * CELL;
        double z = (cellZ + 0.3 + 0.4 * MoonBiomes.unit(seed + 7007, cellX, cellZ)) * CELL;
        double rx = 30 + MoonBiomes.unit(seed + 7011, cellX, cellZ) * 28;
        double rz = 30 + MoonBiomes.unit(seed + 7013, cellX, cellZ) * 28;
        double ry = 9 + MoonBiomes.unit(seed + 7017, cellX, cellZ) * 6;
        double y = 24 + MoonBiomes.unit(seed + 7019, cellX, cellZ) * 6;
        // Water sits just under the centre, 10% of the vertical radius down, so the lower part
        // floods and the upper part stays air.
        int water = (int) Math.floor(y - ry * 0.1);
        // Shafts: about 60% of chambers get one (radius 2.5-4.5); the rest have radius 0.
        double shaft = MoonBiomes.unit(seed + 7023, cellX, cellZ) < 0.6
                ? 2.5 + MoonBiomes.unit(seed + 7027, cellX, cellZ) * 2 : 0;
        double angle = MoonBiomes.unit(seed + 7029, cellX, cellZ) * Math.PI * 2;
        double out = 0.2 + 0.3 * MoonBiomes.unit(seed + 7031, cellX, cellZ);
        // The shaft lies 20-50% of the way out along the ellipse radii, so it always starts inside
        // the chamber footprint.
        return new Cavern(cellX, cellZ, x, y, z, rx, ry, rz, water,
                x + Math.cos(angle) * rx * out, z + Math.sin(angle) * rz * out, shaft);
    }

    /** Chambers that can reach into the 16x16 chunk at (minX, minZ), with a 1.3x horizontal margin. */
    public static List<Cavern> near(long seed, int minX, int minZ) {
        List<Cavern> out = new ArrayList<>(2);
        int cellX = Math.floorDiv(minX + 8, CELL), cellZ = Math.floorDiv(minZ + 8, CELL);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++)
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                Cavern cavern = cavern(seed, cx, cz);
                if (cavern == null) continue;
                // Scaled distance from the chunk's nearest point to the chamber centre.
                double nearX = Math.clamp(cavern.x(), minX, minX + 15);
                double nearZ = Math.clamp(cavern.z(), minZ, minZ + 15);
                double dx = (nearX - cavern.x()) / (cavern.rx() * 1.3);
                double dz = (nearZ - cavern.z()) / (cavern.rz() * 1.3);
                if (dx * dx + dz * dz <= 1.0) out.add(cavern);
            }
        return out;
    }

    /** Inside one chamber's wobbled ellipsoid; the lower half is flattened, and the wobble
     *  comes from {@link MoonBiomes#noise3}. */
    public static boolean inside(long seed, Cavern c, int x, int y, int z) {
        double dx = (x + 0.5 - c.x()) / c.rx();
        double dz = (z + 0.5 - c.z()) / c.rz();
        double dy = (y + 0.5 - c.y()) / c.ry();
        // The scaled dy is stretched below the centre, so the floor sits at 0.8 ry rather than ry,
        // which flattens the lower half.
        if (dy < 0) dy *= 1.25;
        double d = dx * dx + dy * dy + dz * dz;
        // Wobble is within plus or minus 0.35, so d above 1.6 can never pass. This early exit
        // skips the 3-D noise.
        if (d > 1.6) return false;
        double wobble = (MoonBiomes.noise3(seed + 7101, x / 14.0, y / 9.0, z / 14.0) - 0.5) * 0.7;
        return d < 1 + wobble;
    }

    /** What a chamber makes of this block: 0 keeps it solid, 1 carves air, 2 fills water.
     *  Nothing is carved within {@link #ROOF} blocks of {@code top} or below y = 4.
     * @param near the {@link #near} list for this column
     * @param top  the column's surface height */
    public static int carve(long seed, List<Cavern> near, int x, int y, int z, int top) {
        if (y > top - ROOF || y < 4) return 0;
        for (Cavern c : near)
            if (inside(seed, c, x, y, z)) return y <= c.water() ? 2 : 1;
        return 0;
    }

    /** Whether a block lies in a chamber's (unwobbled, slightly enlarged) ellipsoid below the
     *  roof; recomputes the nearby caverns itself. */
    public static boolean sea(long seed, int x, int y, int z) {
        // 48 is above the highest possible chamber top, 30 + 15 = 45.
        if (y < 4 || y > 48) return false;
        int cellX = Math.floorDiv(x, CELL), cellZ = Math.floorDiv(z, CELL);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++)
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                Cavern c = cavern(seed, cx, cz);
                if (c == null) continue;
                double dx = (x + 0.5 - c.x()) / c.rx(), dz = (z + 0.5 - c.z()) / c.rz(),
                        dy = (y + 0.5 - c.y()) / c.ry();
                // The bound 1.1 slightly enlarges the bare ellipsoid to stand in for the wobble
                // that carve uses.
                if (dx * dx + dy * dy + dz * dz <= 1.1
                        && y <= MoonChunkGenerator.surface(seed, x, z) - ROOF) return true;
            }
        return false;
    }
}
