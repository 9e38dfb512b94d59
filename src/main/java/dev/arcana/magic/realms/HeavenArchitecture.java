package dev.arcana.magic.realms;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Fixed quartz building layouts for Heaven, plotted as cells relative to the
 * plot origin.  The layouts are built once and shared as immutable maps.
 */
public final class HeavenArchitecture {

    /** The terrace with the pool pavilion, side pavilions, south path and arch. */
    private static final Map<BlockPos, BlockState> SANCTUARY = buildSanctuary();

    /** The retreat with its causeway to the east and no corridor. */
    private static final Map<BlockPos, BlockState> ROTUNDA = buildRetreat(false);

    /** The smaller retreat with its causeway to the west and a lamp-lit corridor and arch to the north. */
    private static final Map<BlockPos, BlockState> CLOISTER = buildRetreat(true);

    private HeavenArchitecture() {}

    /**
     * The sanctuary layout.
     *
     * @return the cells, as an immutable map
     */
    public static Map<BlockPos, BlockState> sanctuary() {
        return SANCTUARY;
    }

    /** Even seeds get the rotunda, odd seeds the cloister. */
    public static Map<BlockPos, BlockState> layout(long seed) {
        // Only the low bit is tested, which is also correct for negative seeds: -3 is odd and gets
        // the cloister.
        return (seed & 1) == 0 ? ROTUNDA : CLOISTER;
    }

    /**
     * The terrace goes in first because every later piece overwrites cells it placed. That
     * includes the 26 layers of air it clears above itself.
     */
    private static Map<BlockPos, BlockState> buildSanctuary() {
        Builder b = new Builder();
        // A radius of 16 puts the chiselled rim at distance 14.8 to 16.25. The path and the
        // causeways start at or inside it.
        b.terrace(0, 0, 0, 16);
        // the pool pavilion sits north of the terrace centre
        b.pavilion(0, 0, -12, 11, 12);
        b.pool(0, 0, -12);
        // a causeway to each side, ending in a small pavilion with a bench
        for (int side : new int[]{-1, 1}) {
            // Causeway and pavilion come before the bench, so the bench stairs and slabs overwrite
            // the pavilion floor. The side pavilion's own terrace re-clears air over the causeway
            // end.
            b.bridge(side * 12, side * 29, 0, -4);
            b.pavilion(side * 33, 0, -4, 6, 8);
            b.bench(side * 33, 0, -5);
        }
        // the south path, chiselled along its edges, lamp-lit and spanned by an arch
        for (int z = 12; z <= 27; z++) {
            for (int x = -3; x <= 3; x++) {
                b.put(x, 0, z, Math.abs(x) == 3 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.SMOOTH_QUARTZ);
                b.put(x, -1, z, Blocks.QUARTZ_BRICKS);
            }
        }
        // Lamps go at z 15, 19, 23 and 27, one block outside the 7-wide path on each side.
        for (int z = 15; z <= 27; z += 4) {
            for (int x : new int[]{-4, 4}) b.lamp(x, 0, z);
        }
        // The arch comes after the path and lamps, so its smooth quartz footing (x -6..6, z
        // 23..25, y -1..0) wins wherever they overlap.
        b.arch(0, 0, 24, 5, 11);
        // benches on the terrace, south of centre
        b.bench(-8, 0, 7);
        b.bench(8, 0, 7);
        // moss planters beside the pavilion
        b.planter(-10, 0, -9);
        b.planter(10, 0, -9);
        // The returned map is an immutable copy; the builder's map is not shared.
        return Map.copyOf(b.cells);
    }

    /**
     * One builder serves both retreats. The cloister flag shrinks the main pavilion and flips the
     * causeway to the west.
     */
    private static Map<BlockPos, BlockState> buildRetreat(boolean cloister) {
        Builder b = new Builder();
        b.pavilion(0, 0, 0, cloister ? 9 : 11, cloister ? 10 : 12);
        b.pool(0, 0, 0);
        // a causeway to one side (west for the cloister, east otherwise), ending in a pavilion
        int side = cloister ? -1 : 1;
        // The causeway starts at |x| = 10, outside the main pavilion's terrace: radius 11 or 13,
        // depending on pavilion size.
        b.bridge(side * 10, side * 27, 0, 4);
        b.pavilion(side * 31, 0, 4, 6, 8);
        b.bench(side * 31, 0, 3);
        b.planter(-6, 0, 5);
        b.planter(6, 0, 5);
        if (cloister) {
            // the corridor north, spanned by an arch and lamp-lit on both sides
            for (int z = -10; z >= -26; z--) {
                for (int x = -3; x <= 3; x++) {
                    b.put(x, 0, z, Math.abs(x) == 3 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.SMOOTH_QUARTZ);
                    b.put(x, -1, z, Blocks.QUARTZ_BRICKS);
                }
            }
            // The arch at z = -24 is placed before the lamps, so the lamp at z = -24 keeps its own
            // footing and base.
            b.arch(0, 0, -24, 5, 9);
            for (int z = -12; z >= -24; z -= 4) {
                for (int x : new int[]{-4, 4}) b.lamp(x, 0, z);
            }
        }
        return Map.copyOf(b.cells);
    }

    /** Collects cells; later puts overwrite earlier ones at the same position. */
    private static final class Builder {

        final Map<BlockPos, BlockState> cells = new LinkedHashMap<>();

        void put(int x, int y, int z, Block block) {
            put(x, y, z, block.defaultBlockState());
        }

        void put(int x, int y, int z, BlockState state) {
            cells.put(new BlockPos(x, y, z), state);
        }

        void box(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) put(x, y, z, block);
                }
            }
        }

        /** A round quartz terrace with a chiselled rim, tapering underneath, with
         *  26 blocks of air cleared above it and rim slabs away from the axes. */
        void terrace(int cx, int y, int cz, int r) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    if (d > r + 0.25) continue;
                    // The air goes first so that the rim slab at y + 1 below overwrites the
                    // cleared cell.
                    for (int h = 1; h <= 26; h++) put(cx + x, y + h, cz + z, Blocks.AIR);
                    put(cx + x, y, cz + z, d > r - 1.2 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.SMOOTH_QUARTZ);
                    put(cx + x, y - 1, cz + z, Blocks.QUARTZ_BRICKS);
                    // The underside tapers: the y-2 layer only where d < r - 1, and the y-3 layer
                    // only where d < r - 2.5. For r = 16 that is d < 15 and d < 13.5.
                    if (d < r - 1) put(cx + x, y - 2, cz + z, Blocks.SMOOTH_QUARTZ);
                    if (d < r - 2.5) put(cx + x, y - 3, cz + z, Blocks.QUARTZ_BRICKS);
                    // No slabs within 3 blocks of either axis. That leaves gaps in the rim where
                    // 7-wide paths and 5-wide causeways meet the terrace.
                    if (d > r - 1.1 && Math.abs(x) > 3 && Math.abs(z) > 3) {
                        put(cx + x, y + 1, cz + z, Blocks.SMOOTH_QUARTZ_SLAB);   // rim slab
                    }
                }
            }
        }

        /**
         * A domed pavilion: a terrace, a ring of columns, an entablature ring at
         * height {@code h}, a quartz dome with gold ribs along the axes, and a
         * finial on top.
         */
        void pavilion(int cx, int y, int cz, int r, int h) {
            // The terrace is 2 wider than the pavilion radius, so the columns and ring stand on
            // it.
            terrace(cx, y, cz, r + 2);
            // columns: four diagonal ones for small pavilions, plus four cardinal ones for larger
            int diagonal = (int) Math.round((r - 2) * 0.7071);
            int[][] columns = r <= 7
                    ? new int[][]{{diagonal, diagonal}, {-diagonal, diagonal}, {diagonal, -diagonal}, {-diagonal, -diagonal}}
                    : new int[][]{{r - 2, 0}, {-(r - 2), 0}, {0, r - 2}, {0, -(r - 2)},
                                  {diagonal, diagonal}, {-diagonal, diagonal},
                                  {diagonal, -diagonal}, {-diagonal, -diagonal}};
            for (int[] c : columns) column(cx + c[0], y, cz + c[1], h);
            // entablature ring, with top slabs hung under its outer edge
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    // The ring covers distances r - 3 to r + 0.4 at height h, resting on the
                    // column capitals at h - 1.
                    if (d > r + 0.4 || d < r - 3) continue;
                    put(cx + x, y + h, cz + z, Blocks.QUARTZ_BRICKS);
                    put(cx + x, y + h + 1, cz + z, Blocks.SMOOTH_QUARTZ);
                    if (d >= r - 0.6) put(cx + x, y + h - 1, cz + z,
                            Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.TOP));
                }
            }
            // dome shell, one layer per ring, gold ribs along the x and z axes
            int domeHeight = (int) Math.ceil(r * 0.8);
            for (int dy = 0; dy <= domeHeight; dy++) {
                // Each layer follows an ellipse. max(0, …) keeps sqrt off negative values, because
                // (dy + 1) / domeHeight exceeds 1 on the top layer.
                double radius = r * Math.sqrt(Math.max(0, 1 - Math.pow((double) dy / domeHeight, 2)));
                double next = r * Math.sqrt(Math.max(0, 1 - Math.pow((double) (dy + 1) / domeHeight, 2)));
                for (int x = -r; x <= r; x++) {
                    for (int z = -r; z <= r; z++) {
                        double d = Math.sqrt(x * x + z * z);
                        // Each layer fills inward to where the next layer starts, minus 1.1, so
                        // the shell has no gaps between steps.
                        if (d > radius + 0.35 || d < Math.max(0, next - 1.1)) continue;
                        // The bottom layer (dy = 0) has no gold, so the ribs start above the ring.
                        boolean rib = (x == 0 || z == 0) && dy > 0;
                        put(cx + x, y + h + 2 + dy, cz + z, rib ? Blocks.GOLD_BLOCK : Blocks.SMOOTH_QUARTZ);
                    }
                }
            }
            // finial: chiselled base, froglight, gold, lightning rod
            int top = y + h + 3 + domeHeight;
            put(cx, top, cz, Blocks.CHISELED_QUARTZ_BLOCK);
            put(cx, top + 1, cz, Blocks.OCHRE_FROGLIGHT);
            put(cx, top + 2, cz, Blocks.GOLD_BLOCK);
            put(cx, top + 3, cz, Blocks.LIGHTNING_ROD);
        }

        /** A quartz pillar column on a brick base, with stair flares at foot and head,
         *  a chiselled capital and a gold block at the head. */
        void column(int x, int y, int z, int h) {
            box(x - 1, y + 1, z - 1, x + 1, y + 1, z + 1, Blocks.QUARTZ_BRICKS);
            box(x, y + 2, z, x, y + h - 2, z, Blocks.QUARTZ_PILLAR);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // The stairs face inward (the opposite direction), so they flare out from the
                // shaft. The head row is set upside down.
                put(x + d.getStepX(), y + 2, z + d.getStepZ(),
                        Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(StairBlock.FACING, d.getOpposite()));
                put(x + d.getStepX(), y + h - 2, z + d.getStepZ(),
                        Blocks.QUARTZ_STAIRS.defaultBlockState()
                                .setValue(StairBlock.FACING, d.getOpposite()).setValue(StairBlock.HALF, Half.TOP));
            }
            box(x - 1, y + h - 1, z - 1, x + 1, y + h - 1, z + 1, Blocks.CHISELED_QUARTZ_BLOCK);
            // This must come after the pillar box, since the gold replaces the top pillar block.
            put(x, y + h - 2, z, Blocks.GOLD_BLOCK);
        }

        /** A causeway along x, 5 wide, with lamps on both sides every fourth block. */
        void bridge(int from, int to, int y, int z) {
            int lo = Math.min(from, to);
            int hi = Math.max(from, to);
            for (int x = lo; x <= hi; x++) {
                for (int dz = -2; dz <= 2; dz++) {
                    put(x, y, z + dz, Math.abs(dz) == 2 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.SMOOTH_QUARTZ);
                    put(x, y - 1, z + dz, Blocks.QUARTZ_BRICKS);
                    for (int dy = 1; dy <= 4; dy++) put(x, y + dy, z + dz, Blocks.AIR);   // clear headroom
                    // The rail slab overwrites the air just cleared at y + 1, so it has to come
                    // after the headroom loop.
                    if (Math.abs(dz) == 2) put(x, y + 1, z + dz, Blocks.SMOOTH_QUARTZ_SLAB);  // rail
                }
            }
            // The first lamp sits 2 in from the low end, then one every 4 blocks. The lamps are at
            // dz ±3, just outside the 5-wide deck.
            for (int x = lo + 2; x <= hi - 2; x += 4) {
                for (int dz : new int[]{-3, 3}) lamp(x, y, z + dz);
            }
        }

        /**
         * A gateway arch across x: a smooth quartz footing, a column on each side,
         * and a span whose underside rises toward the centre, capped with slabs
         * and gold blocks over the columns.
         */
        void arch(int x, int y, int z, int half, int h) {
            box(x - half - 1, y - 1, z - 1, x + half + 1, y, z + 1, Blocks.SMOOTH_QUARTZ);
            column(x - half, y, z, h);
            column(x + half, y, z, h);
            for (int dx = -half; dx <= half; dx++) {
                // Integer division steps the underside. For half = 5: dx 0 and ±1 give h + 2, ±2
                // and ±3 give h + 1, ±4 and ±5 give h.
                int underside = h + (half - Math.abs(dx)) / 2;   // higher toward the centre
                for (int dy = underside; dy <= h + 4; dy++) put(x + dx, y + dy, z, Blocks.SMOOTH_QUARTZ);
                // At |dx| == half the cap sits directly over a column.
                put(x + dx, y + h + 5, z,
                        Math.abs(dx) == half ? Blocks.GOLD_BLOCK : Blocks.SMOOTH_QUARTZ_SLAB);   // gold over the columns
            }
        }

        /** A lamp post: brick footing, chiselled base, pillar, froglight, slab cap. */
        void lamp(int x, int y, int z) {
            put(x, y - 1, z, Blocks.QUARTZ_BRICKS);
            put(x, y, z, Blocks.CHISELED_QUARTZ_BLOCK);
            put(x, y + 1, z, Blocks.QUARTZ_PILLAR);
            put(x, y + 2, z, Blocks.OCHRE_FROGLIGHT);
            put(x, y + 3, z, Blocks.SMOOTH_QUARTZ_SLAB);
        }

        /**
         * A 7x7 pool: a sea-lantern floor, water inside a chiselled quartz rim,
         * and a central pillar topped with a froglight and a slab.
         */
        void pool(int x, int y, int z) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    put(x + dx, y - 1, z + dz, Blocks.SEA_LANTERN);
                    put(x + dx, y, z + dz,
                            Math.abs(dx) == 3 || Math.abs(dz) == 3 ? Blocks.CHISELED_QUARTZ_BLOCK : Blocks.WATER);
                }
            }
            // This must follow the loop; otherwise the loop would put water back in the middle
            // cell.
            put(x, y, z, Blocks.QUARTZ_PILLAR);   // central pillar replaces the middle water cell
            put(x, y + 1, z, Blocks.QUARTZ_PILLAR);
            put(x, y + 2, z, Blocks.OCHRE_FROGLIGHT);
            put(x, y + 3, z, Blocks.SMOOTH_QUARTZ_SLAB);
        }

        /** A bench: five south-facing smooth quartz stairs with a row of slabs to the south. */
        void bench(int x, int y, int z) {
            for (int dx = -2; dx <= 2; dx++) {
                put(x + dx, y + 1, z, Blocks.SMOOTH_QUARTZ_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, Direction.SOUTH));
                // The slabs go one block south, in front of the south-facing stairs.
                put(x + dx, y + 1, z + 1, Blocks.SMOOTH_QUARTZ_SLAB);
            }
        }

        /** A planter: a moss block ringed by slabs, with an azure bluet on top. */
        void planter(int x, int y, int z) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    put(x + dx, y + 1, z + dz, dx == 0 && dz == 0 ? Blocks.MOSS_BLOCK : Blocks.SMOOTH_QUARTZ_SLAB);
                }
            }
            put(x, y + 2, z, Blocks.AZURE_BLUET);
        }
    }
}
