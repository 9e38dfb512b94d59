/*
 * Decorates one moon chunk: decorate runs veins and then craters inside Guard.run, under the
 * FEATURE label. Every random choice comes from hash and unit applied to the seed and integer
 * coordinates, so a given seed and chunk always get the same placement. craters finds the craters
 * whose rims reach this chunk and passes each one to selenite, and to meteorite when it is large
 * enough. Every write is clipped to this chunk's 16 by 16 columns, so each chunk places only its
 * own share of a feature that crosses chunk borders.
 */
package dev.arcana.magic.cosmos;

import dev.arcana.magic.realms.MoonChunkGenerator;
import dev.arcana.magic.realms.MoonContent;
import dev.arcana.util.Guard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Moon decoration: moonsilver veins in the stone, selenite clusters on some crater floors, and a buried meteorite
 *  with meteoric iron under the big craters. */
public final class MoonOres {

    static final String FEATURE = "Moon ores";

    /** Craters with at least this radius get a buried meteorite. */
    static final double HEART_RADIUS = 38.0;

    private MoonOres() {}

    /**
     * Veins run first, so meteorite basalt, which replaces any non-air block, can overwrite
     * moonsilver placed inside the lump.
     */
    public static void decorate(ChunkAccess chunk, long seed) {
        Guard.run(FEATURE, () -> {
            veins(chunk, seed);
            craters(chunk, seed);
        });
    }

    private static long hash(long seed, int x, int y, int z) {
        // Mixes the seed and three coordinates with large multipliers, then applies three
        // xor-shift rounds (two of them followed by a multiply); equal inputs always give equal
        // output.
        long h = seed * -7046029254386353131L + x * -4417276706812531889L + y * 1609587929392839161L + z * 2870177450012600261L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    private static double unit(long seed, int x, int y, int z) {
        // Keeps the top 53 bits and scales them by 2^-53, which gives a double in [0, 1).
        return (hash(seed, x, y, z) >>> 11) * 0x1.0p-53;
    }

    /** Random-walk veins of moonsilver through the stone, kept inside this chunk and below the surface. */
    private static void veins(ChunkAccess chunk, long seed) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        var origin = chunk.getPos();
        int x0 = origin.getMinBlockX(), z0 = origin.getMinBlockZ();
        // The per-chunk key is offset by 404; selenite uses 707 and meteorite uses 909, so the
        // three draw separate streams.
        long key = hash(seed + 404L, origin.x, 0, origin.z);
        for (int vein = 0; vein < 7; vein++) {
            // unit * 12 truncates to 0..11, so the start lies 2 to 13 blocks into the chunk.
            int x = x0 + 2 + (int) (unit(key, vein, 1, 0) * 12);
            int z = z0 + 2 + (int) (unit(key, vein, 2, 0) * 12);
            int top = MoonChunkGenerator.surface(seed, x, z);
            // A surface of at least 18 keeps the y clamp range 5..top-5 non-empty. With top = 18,
            // the start y is 8 + (0..3) = 8..11.
            if (top < 18) continue;
            int y = 8 + (int) (unit(key, vein, 3, 0) * (top - 14));
            // The size is 3 to 8 ores. The walk is capped at size * 3 steps, so a vein that
            // wanders out of stone still ends.
            int size = 3 + (int) (unit(key, vein, 4, 0) * 6);
            int placed = 0;
            for (int step = 0; step < size * 3 && placed < size; step++) {
                if (chunk.getBlockState(pos.set(x, y, z)).is(MoonContent.STONE)) {
                    chunk.setBlockState(pos, CosmosContent.MOONSILVER_ORE.defaultBlockState(), false);
                    placed++;
                }
                // d picks the axis (below 0.34 x, below 0.66 z, otherwise y). A separate draw at
                // index 40 + step picks the direction.
                double d = unit(key, vein, 10 + step, 0);
                if (d < 0.34) x += unit(key, vein, 40 + step, 0) < 0.5 ? -1 : 1;
                else if (d < 0.66) z += unit(key, vein, 40 + step, 0) < 0.5 ? -1 : 1;
                else y += unit(key, vein, 40 + step, 0) < 0.5 ? -1 : 1;
                // The clamps keep the walk inside this chunk and at least 5 blocks below the
                // surface of the starting column.
                x = Math.clamp(x, x0, x0 + 15);
                z = Math.clamp(z, z0, z0 + 15);
                y = Math.clamp(y, 5, top - 5);
            }
        }
    }

    /** Decorates every crater of the neighbouring cells whose rim reaches into this chunk; only this chunk is touched. */
    private static void craters(ChunkAccess chunk, long seed) {
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        // Crater cells are 112 blocks wide. For example, x0 = 224 gives floorDiv(232, 112) = 2,
        // and cells 1 to 3 are scanned.
        int cx = Math.floorDiv(x0 + 8, 112), cz = Math.floorDiv(z0 + 8, 112);
        for (int rx = cx - 1; rx <= cx + 1; rx++) {
            for (int rz = cz - 1; rz <= cz + 1; rz++) {
                MoonChunkGenerator.Crater crater = MoonChunkGenerator.crater(seed, rx, rz);
                if (crater == null) continue;
                // Finds the point of the chunk's block square nearest to the crater centre. The
                // crater is skipped if that point lies beyond radius + 4.
                double nearestX = Math.clamp(crater.x(), x0, x0 + 15);
                double nearestZ = Math.clamp(crater.z(), z0, z0 + 15);
                if (Math.hypot(nearestX - crater.x(), nearestZ - crater.z()) > crater.radius() + 4) continue;
                selenite(chunk, seed, crater);
                if (crater.radius() >= HEART_RADIUS) meteorite(chunk, seed, crater);
            }
        }
    }

    /** One or two patches of selenite clusters on the crater floor, in about a third of the craters. */
    private static void selenite(ChunkAccess chunk, long seed, MoonChunkGenerator.Crater crater) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The key depends only on the crater cell, so every chunk the crater touches makes the
        // same choices.
        long key = hash(seed + 707L, crater.cellX(), 0, crater.cellZ());
        if (unit(key, 9, 9, 9) > 0.34) return;

        int patches = 1 + (unit(key, 0, 0, 0) < 0.4 ? 1 : 0);
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        BlockState cluster = CosmosContent.SELENITE_CLUSTER.defaultBlockState().setValue(AmethystClusterBlock.FACING, Direction.UP);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        for (int p = 0; p < patches; p++) {
            // Patch p gets an angle in the sector from p/patches to (p + 0.8)/patches of a full
            // turn, which keeps two patches apart.
            double angle = (p + unit(key, p, 1, 0) * 0.8) / patches * Math.PI * 2;
            double distance = crater.radius() * (0.6 + unit(key, p, 2, 0) * 0.3);
            double cxp = crater.x() + Math.cos(angle) * distance;
            double czp = crater.z() + Math.sin(angle) * distance;
            double reach = 1.2 + unit(key, p, 3, 0) * 1.0;
            double coverage = 0.30 + unit(key, p, 4, 0) * 0.20;
            for (int x = (int) Math.floor(cxp - reach); x <= (int) Math.ceil(cxp + reach); x++) {
                for (int z = (int) Math.floor(czp - reach); z <= (int) Math.ceil(czp + reach); z++) {
                    if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15) continue;
                    double falloff = Math.hypot(x - cxp, z - czp) / reach;
                    // The acceptance threshold falls from 1.15 * coverage at the patch centre to
                    // 0.55 * coverage at its edge. With coverage 0.4 that is 0.46 down to 0.22.
                    // The draw uses world x and z, so neighbouring chunks agree.
                    if (falloff > 1 || unit(key, x, 77, z) > coverage * (1.15 - falloff * 0.6)) continue;
                    int top = MoonChunkGenerator.surface(seed, x, z);
                    if (top + 1 >= chunk.getMaxBuildHeight() || !chunk.getBlockState(pos.set(x, top + 1, z)).isAir()) continue;
                    chunk.setBlockState(pos, cluster, false);
                    // The heightmap uses in-chunk coordinates, which is why x & 15 and z & 15 are
                    // passed.
                    surface.update(x & 15, top + 1, z & 15, cluster);
                }
            }
        }
    }

    /** A buried basalt lump under the crater centre with meteoric iron ore salted through its core. */
    private static void meteorite(ChunkAccess chunk, long seed, MoonChunkGenerator.Crater crater) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cx = (int) Math.floor(crater.x()), cz = (int) Math.floor(crater.z());
        int floor = MoonChunkGenerator.surface(seed, cx, cz);
        // For radius 40, cy = floor - 6 and heart = 2.3, which makes reach 3.6.
        double cy = floor - 4 - crater.radius() * 0.05;
        double heart = 1.5 + crater.radius() * 0.02;
        double reach = heart + 1.3;
        long key = hash(seed + 909L, crater.cellX(), 0, crater.cellZ());

        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        for (int x = (int) Math.floor(crater.x() - reach); x <= (int) Math.ceil(crater.x() + reach); x++) {
            for (int z = (int) Math.floor(crater.z() - reach); z <= (int) Math.ceil(crater.z() + reach); z++) {
                if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15) continue;
                for (int y = (int) Math.floor(cy - reach); y <= (int) Math.ceil(cy + reach); y++) {
                    if (y < 5) continue;
                    // The y offset is weighted by 1.4, which flattens the lump vertically. A
                    // per-block factor of 0.85 to 1.15 then roughens its edge.
                    double dome = Math.sqrt((x + 0.5 - crater.x()) * (x + 0.5 - crater.x())
                        + (y + 0.5 - cy) * (y + 0.5 - cy) * 1.4
                        + (z + 0.5 - crater.z()) * (z + 0.5 - crater.z()));
                    dome *= 0.85 + unit(key, x, y, z) * 0.30;
                    if (dome > reach) continue;
                    // Air blocks are skipped, so the lump never fills caves or open space.
                    if (chunk.getBlockState(pos.set(x, y, z)).isAir()) continue;
                    boolean pay = dome <= heart && unit(key, x, y + 300, z) < 0.55;
                    chunk.setBlockState(pos, pay ? CosmosContent.METEORIC_IRON_ORE.defaultBlockState() : MoonContent.BASALT.defaultBlockState(), false);
                }
            }
        }
    }
}
