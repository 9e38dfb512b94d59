/*
 * Reads gzip-compressed block layouts from bundled resources into immutable blueprints and writes
 * them into a world during generation. Each blueprint keeps two indexes of the same cells.
 * Per-chunk lists let cells and place visit a clipped XZ rectangle, and per-column lists serve the
 * point and vertical lookups in state and column. The two bundled builds are loaded lazily through
 * holder classes, so parsing happens on the first call to city or palace, and any failure surfaces
 * there.
 */
package dev.arcana.magic.realms;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Loads and places realm builds from bundled resources. */
public final class RealmBuilds {
    private RealmBuilds() {
    }

    public static Blueprint city() {
        // The holder class initializes on first access, so the resource is parsed once. If loading
        // throws, the JVM reports ExceptionInInitializerError here and later calls fail with
        // NoClassDefFoundError.
        return City.VALUE;
    }

    public static Blueprint palace() {
        return Palace.VALUE;
    }

    public static final class Blueprint {
        public final int width;
        public final int height;
        public final int depth;
        public final int count;
        private final BlockState[] palette;
        /**
         * Keys are chunkX << 16 | chunkZ in blueprint-local coordinates. Each int packs x & 15 in
         * bits 0–3, z & 15 in bits 4–7, y in bits 8–16 and the palette index from bit 17 up.
         */
        private final Map<Integer, int[]> chunks;
        // Parallel to horizontal-major XZ: packed y | paletteIndex << 9.
        private final int[][] columns;

        private Blueprint(
                final int width,
                final int height,
                final int depth,
                final int count,
                final BlockState[] palette,
                final Map<Integer, int[]> chunks,
                final int[][] columns) {
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.count = count;
            this.palette = palette;
            this.chunks = chunks;
            this.columns = columns;
        }

        /**
         * The box is inclusive: a 10-wide build at x = 100 spans 100 through 109.
         */
        public BoundingBox bounds(final BlockPos origin) {
            return new BoundingBox(
                    origin.getX(),
                    origin.getY(),
                    origin.getZ(),
                    origin.getX() + this.width - 1,
                    origin.getY() + this.height - 1,
                    origin.getZ() + this.depth - 1);
        }

        public BlockState state(final int x, final int y, final int z) {
            if (x < 0 || x >= this.width || z < 0 || z >= this.depth || y < 0 || y >= this.height) {
                return Blocks.AIR.defaultBlockState();
            }
            // The column index is x + z * width, and a null entry means the column has no stored
            // block.
            final var states = this.columns[x + z * this.width];
            if (states == null) {
                return Blocks.AIR.defaultBlockState();
            }
            // Linear scan of the column: the first entry with a matching y wins, and any y without
            // an entry reads as air.
            for (final var state : states) {
                if ((state & 511) == y) {
                    return this.palette[state >>> 9];
                }
            }
            return Blocks.AIR.defaultBlockState();
        }

        /**
         * Writes the column's blocks into states at index y plus the stored height, so y is an
         * offset into the caller's array. Indices outside the array are dropped, and heights
         * without a stored block leave the array untouched. Example: y = 64 with a block at
         * blueprint height 3 sets states[67].
         */
        public void column(final int x, final int z, final int y, final BlockState[] states) {
            if (x < 0 || x >= this.width || z < 0 || z >= this.depth) {
                return;
            }
            final var blocks = this.columns[x + z * this.width];
            if (blocks == null) {
                return;
            }
            for (final var packed : blocks) {
                final int blockY = y + (packed & 511);
                if (blockY >= 0 && blockY < states.length) {
                    states[blockY] = this.palette[packed >>> 9];
                }
            }
        }

        /**
         * Bounds are inclusive blueprint-local coordinates. A rectangle wholly outside gives no
         * calls; otherwise it is clamped to the blueprint. Only XZ is filtered, so visited cells
         * can have any y. Example: width 20 with minX -5 and maxX 40 clamps to 0..19 and visits
         * chunk columns 0 and 1.
         */
        public void cells(
                int minX,
                int minZ,
                int maxX,
                int maxZ,
                final CellVisitor visitor) {
            if (maxX < 0 || maxZ < 0 || minX >= this.width || minZ >= this.depth) {
                return;
            }
            minX = Math.max(0, minX);
            minZ = Math.max(0, minZ);
            maxX = Math.min(this.width - 1, maxX);
            maxZ = Math.min(this.depth - 1, maxZ);

            for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                    final var packedCells = this.chunks.get(chunkX << 16 | chunkZ);
                    // A chunk with no stored blocks has no entry in the map.
                    if (packedCells == null) {
                        continue;
                    }
                    for (final var packed : packedCells) {
                        final int x = (chunkX << 4) + (packed & 15);
                        final int z = (chunkZ << 4) + (packed >>> 4 & 15);
                        // Chunks on the rectangle's edge also hold cells outside it, so each cell
                        // is checked again.
                        if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                            visitor.accept(x, packed >>> 8 & 511, z, this.palette[packed >>> 17]);
                        }
                    }
                }
            }
        }

        /** Places only blocks that actually require state-changing work. */
        public void place(final WorldGenLevel level, final BlockPos origin, final BoundingBox clip) {
            // Converts the clip box into blueprint-local XZ bounds, and the visitor adds the
            // origin back to get world positions.
            this.cells(
                    clip.minX() - origin.getX(),
                    clip.minZ() - origin.getZ(),
                    clip.maxX() - origin.getX(),
                    clip.maxZ() - origin.getZ(),
                    (x, y, z, state) -> {
                        final var pos = origin.offset(x, y, z);
                        // cells filters only XZ, so isInside applies the clip's vertical range.
                        // Cells whose block already matches are skipped to avoid a needless
                        // setBlock.
                        if (clip.isInside(pos)
                                && !level.isOutsideBuildHeight(pos)
                                && !level.getBlockState(pos).equals(state)) {
                            // UPDATE_CLIENTS syncs the change to clients. Omitting
                            // UPDATE_NEIGHBORS and setting UPDATE_KNOWN_SHAPE skips neighbor
                            // notifications and shape updates.
                            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        }
                    });
        }
    }

    /**
     * Called by cells once per visited blueprint-local cell, with that cell's palette state.
     */
    @FunctionalInterface
    public interface CellVisitor {
        void accept(int x, int y, int z, BlockState state);
    }

    /**
     * The stream holds an int magic and an unsigned-short version 1, then width, height, depth and
     * palette size, each 1–512. Next come UTF block-state strings for the palette, an int block
     * count, that many records of four unsigned shorts (x, y, z, palette index), and nothing
     * after. Every failure, including a missing resource or an unparsable state string, is
     * rethrown as IllegalStateException naming the build.
     */
    private static Blueprint load(final String name) {
        try (final var encoded = RealmBuilds.class.getResourceAsStream(
                "/data/arcana/arcana_layouts/realms/" + name + ".bin.gz")) {
            if (encoded == null) {
                throw new IllegalStateException("Missing realm build " + name);
            }
            try (final var data = new DataInputStream(new GZIPInputStream(encoded))) {
                if (data.readInt() != 0x4152424C || data.readUnsignedShort() != 1) {
                    throw new IllegalStateException("Unknown realm build format");
                }
                final int width = data.readUnsignedShort();
                final int height = data.readUnsignedShort();
                final int depth = data.readUnsignedShort();
                final int paletteSize = data.readUnsignedShort();
                // The 512 caps keep y and the palette index within the 9 bits the column encoding
                // gives each.
                if (width < 1 || width > 512
                        || height < 1 || height > 512
                        || depth < 1 || depth > 512
                        || paletteSize < 1 || paletteSize > 512) {
                    throw new IllegalStateException("Invalid realm build dimensions");
                }
                final var palette = new BlockState[paletteSize];
                for (int i = 0; i < palette.length; i++) {
                    palette[i] = BlockStateParser.parseForBlock(
                            BuiltInRegistries.BLOCK.asLookup(), data.readUTF(), false).blockState();
                }
                final int count = data.readInt();
                // The product of three values of at most 512 fits in an int. Duplicate coordinates
                // are not checked: both records are kept, and state returns the first one.
                if (count < 1 || count > width * height * depth) {
                    throw new IllegalStateException("Invalid realm block count");
                }
                final var packed = new HashMap<Integer, IntArrayList>();
                final var columns = new IntArrayList[width * depth];
                for (int i = 0; i < count; i++) {
                    final int x = data.readUnsignedShort();
                    final int y = data.readUnsignedShort();
                    final int z = data.readUnsignedShort();
                    final int stateIndex = data.readUnsignedShort();
                    if (x >= width || y >= height || z >= depth || stateIndex >= palette.length) {
                        throw new IllegalStateException("Invalid realm block cell");
                    }
                    // Uses the same key layout that cells looks up.
                    final int chunkKey = (x >> 4) << 16 | (z >> 4);
                    // Deliberate local encoding: x/z are 0-15, y up to 511, palette up to 32767.
                    packed.computeIfAbsent(chunkKey, ignored -> new IntArrayList())
                            .add(x & 15 | (z & 15) << 4 | y << 8 | stateIndex << 17);
                    // Column entries pack y in the low 9 bits and the palette index above them,
                    // which is how state and column decode them.
                    final int column = x + z * width;
                    if (columns[column] == null) {
                        columns[column] = new IntArrayList();
                    }
                    columns[column].add(y | stateIndex << 9);
                }
                // Any byte after the last record makes the file invalid.
                if (data.read() != -1) {
                    throw new IllegalStateException("Trailing realm build data");
                }
                final var chunks = new HashMap<Integer, int[]>();
                // Turns the growable lists into plain arrays, and Map.copyOf makes the chunk index
                // unmodifiable.
                packed.forEach((key, value) -> chunks.put(key, value.toIntArray()));
                final var columnArrays = new int[columns.length][];
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i] != null) {
                        columnArrays[i] = columns[i].toIntArray();
                    }
                }
                return new Blueprint(width, height, depth, count, palette, Map.copyOf(chunks), columnArrays);
            }
        } catch (final Exception error) {
            throw new IllegalStateException("Could not read approved realm build " + name, error);
        }
    }

    private static final class City {
        private static final Blueprint VALUE = load("celestial_city_v1");
    }

    private static final class Palace {
        private static final Blueprint VALUE = load("spirit_palace_v1");
    }
}
