package dev.arcana.magic.arts.sympathy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * The geometry behind Vein: which blocks make one <em>vein</em> from a strike.
 *
 * <ol>
 *   <li><b>Flood fill, not a column.</b> The vein is the contiguous mass
 *       reachable from what you struck, 6-connected, breadth-first.</li>
 *   <li><b>Matching.</b> {@link #SAME} takes the struck block type only;
 *       {@link #FAMILY} takes every block of the struck block's {@link #family};
 *       {@link #WATER} takes any block holding water.</li>
 *   <li><b>Water.</b> A water vein holds up to {@link #WATER_MOST} blocks, and its
 *       budget counts horizontal columns rather than blocks, because a body of
 *       water is shallow and wide.</li>
 *   <li><b>Caps.</b> A spherical radius around the struck block and a block
 *       budget. Unloaded blocks are never part of a vein.</li>
 * </ol>
 *
 * <p><b>Order is stable</b> — faces walked in a seeded rotation, breadth-first,
 * so the same position and seed always give the same tree.
 */
public final class SympathyVein {
    /** {@link #SAME}: the struck block type only — an ore, a log. The sturdy default. */
    public static final int SAME = 0;

    /** {@link #FAMILY}: a whole block family — wood, stone, glass, ice, or a shared name stem. */
    public static final int FAMILY = 1;

    /** {@link #WATER}: a body of water, waterlogged blocks included. */
    public static final int WATER = 2;

    private static final Direction[] FACES = Direction.values();

    /** The most blocks a water vein holds. */
    static final int WATER_MOST = 1 << 15;

    /** Stone has no single family, but one wants the whole cave system. */
    private static final Set<String> STONE = Set.of(
        "stone", "cobblestone", "granite", "diorite", "andesite",
        "deepslate", "cobbled_deepslate", "tuff");

    private static final String[] SUFFIXES = {"_slab", "_stairs", "_wall", "_fence_gate", "_fence", "_pane", "_block"};

    private static final String[] PREFIXES = {"polished_", "mossy_", "cracked_", "chiseled_", "smooth_", "cut_", "stripped_"};

    private static final Map<Block, String> FAMILIES = new ConcurrentHashMap<>();

    private SympathyVein() {}

    /**
     * What a strike matches: the struck block by default, its family on request.
     * Water is a mode, not an exception — one strike names the class, not the block.
     */
    public record Material(int mode, Block block, String family) {

        public static Material of(final BlockState struck, final boolean families) {
            if (struck.getBlock() instanceof LiquidBlock && struck.getFluidState().is(FluidTags.WATER)) {
                return new Material(WATER, Blocks.WATER, "water");
            }
            return new Material(families ? FAMILY : SAME, struck.getBlock(), SympathyVein.family(struck));
        }

        public static Material decode(final int mode, final int blockId) {
            final Block block = BuiltInRegistries.BLOCK.byId(blockId);
            return new Material(mode, block, SympathyVein.family(block.defaultBlockState()));
        }

        public int blockId() {
            return BuiltInRegistries.BLOCK.getId(this.block);
        }

        /** Does this block belong to the vein? */
        public boolean has(final BlockState state) {
            return switch (this.mode) {
                // A family vein also takes the struck block itself, so it still matches even if
                // its family string differs from the one stored.
                case FAMILY -> state.getBlock() == this.block || SympathyVein.family(state).equals(this.family);
                case WATER -> state.getFluidState().is(FluidTags.WATER);
                default -> state.getBlock() == this.block;
            };
        }

        /** Do two strikes name the same vein? */
        public boolean same(final Material other) {
            // Water matches only water, in either order, whatever the block or family fields hold.
            if (this.mode == WATER || other.mode == WATER) {
                return this.mode == other.mode;
            }
            if (this.mode == FAMILY || other.mode == FAMILY) {
                return this.family.equals(other.family);
            }
            return this.block == other.block;
        }
    }

    /**
     * A block's family, for {@link #FAMILY}. Derived, never listed: wood, ice and
     * glass by tag, the rest by the stem of the block's name ({@code stone_bricks},
     * {@code polished_granite_slab}, ...). Memoised, because the spread asks it once
     * per reachable block and the answer is stable for a run.
     */
    public static String family(final BlockState state) {
        // The cache is keyed by Block, not BlockState, so every state of a block shares one answer
        // taken from its default state.
        return FAMILIES.computeIfAbsent(state.getBlock(), block -> {
            final BlockState probe = block.defaultBlockState();
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (probe.is(BlockTags.LOGS) || probe.is(BlockTags.PLANKS)
                || probe.is(BlockTags.WOODEN_SLABS) || probe.is(BlockTags.WOODEN_STAIRS)
                || probe.is(BlockTags.WOODEN_FENCES) || probe.is(BlockTags.FENCE_GATES)) {
                return "wood";
            }
            if (probe.is(BlockTags.ICE)) {
                return "ice";
            }
            if (probe.is(Tags.Blocks.GLASS_BLOCKS) || probe.is(Tags.Blocks.GLASS_PANES)) {
                return "glass";
            }
            if (path.contains("blackstone")) {
                return "blackstone";
            }
            if (path.contains("nether_brick")) {
                return "nether_bricks";
            }
            if (path.equals("bricks")) {
                return "brick";
            }

            // Shaped pieces and worked variants share their base stem.
            for (final String suffix : SUFFIXES) {
                if (path.endsWith(suffix)) {
                    path = path.substring(0, path.length() - suffix.length());
                    break;
                }
            }
            for (final String prefix : PREFIXES) {
                if (path.startsWith(prefix)) {
                    path = path.substring(prefix.length());
                    break;
                }
            }
            // For example "polished_granite_slab" loses "_slab" then "polished_", leaving
            // "granite", which joins "stone"; "stone_bricks" becomes "stone" the same way.
            if (path.endsWith("_bricks")) {
                path = path.substring(0, path.length() - "_bricks".length());
            } else if (path.endsWith("_brick")) {
                path = path.substring(0, path.length() - "_brick".length());
            } else if (path.endsWith("_tiles")) {
                path = path.substring(0, path.length() - "_tiles".length());
            }

            // The plain stone kinds share one family.
            return STONE.contains(path) ? "stone" : path;
        });
    }

    /**
     * The vein as flat parallel arrays, in flood-fill (spread) order: the struck
     * block is index 0 at depth 0, and {@link #parent} always names an earlier
     * index, so a consumer can rebuild the tree style fan-out in one forward pass.
     * A record per block is the wrong price for a cap of thirty-two thousand.
     */
    public record Tree(long[] pos, int[] depth, int[] parent, int size, int maxDepth) {}

    /**
     * The loaded blocks that make one vein from this strike, breadth-first from
     * the struck block. Radius first (a sphere), budget second (a breadth-first
     * cut leaves an even shell, never a hole). Unloaded terrain is never part of
     * a vein.
     *
     * <p>Deterministic: the walk order — and therefore the depth and the records —
     * is a pure function of the position and the seed.
     */
    public static Tree spread(
        final Level level,
        final BlockPos origin,
        final Material material,
        final double radius,
        final int budget,
        final int faceSeed
    ) {
        final boolean water = material.mode() == WATER;
        // A water vein's array is always sized WATER_MOST, since its budget counts columns, not
        // blocks; any other mode gets at least one slot, so a zero or negative budget still holds
        // the struck block.
        final int cap = water ? WATER_MOST : Math.max(1, budget);
        final long[] pos = new long[cap];
        final int[] depth = new int[cap];
        final int[] parent = new int[cap];

        // The set holds a long key and a sentinel, nothing more.
        final var seen = new HashMap<Long, Boolean>(Math.min(cap, 8192) * 4);

        // Water spends the budget per column: a reservoir is shallow and wide,
        // so the cap there is read as horizontal span, never as blocks.
        final Set<Long> columns = water ? new HashSet<>() : null;

        // The struck block enters unchecked: it is never tested against the radius, the material
        // or loading, so a tree always has size at least one.
        pos[0] = origin.asLong();
        parent[0] = -1;
        // Marking the origin seen before the walk keeps the first ring of neighbours from stepping
        // back into it.
        seen.put(pos[0], true);
        if (columns != null) {
            columns.add(column(origin.getX(), origin.getZ()));
        }
        int size = 1;
        int maxDepth = 0;
        final double r2 = radius * radius;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // The arrays double as the breadth-first queue: head reads what size has appended, so
        // spread order equals visit order and every parent index is below its child.
        for (int head = 0; head < size && size < cap; head++) {
            final long here = pos[head];
            final int hx = BlockPos.getX(here);
            final int hy = BlockPos.getY(here);
            final int hz = BlockPos.getZ(here);

            // A seeded rotation of the six faces in place of a per-block shuffle,
            // so neighbours do not all walk the same face first.
            final int seed = mix(hx, hy, hz, faceSeed);
            // floorMod keeps start within 0 to 5 even when the mixed seed is negative, where a
            // plain % could give a negative index.
            final int start = Math.floorMod(seed, 6);
            // A step of 1 or 5 is coprime with 6, so start + k * step reaches all six faces
            // exactly once for k from 0 to 5; 5 walks them in reverse. For example, start 4 with
            // step 5 gives faces 4, 3, 2, 1, 0, 5.
            final int step = (seed & 0x40) != 0 ? 1 : 5;

            for (int k = 0; k < 6; k++) {
                final Direction face = FACES[(start + k * step) % 6];
                final int nx = hx + face.getStepX();
                final int ny = hy + face.getStepY();
                final int nz = hz + face.getStepZ();
                final long next = BlockPos.asLong(nx, ny, nz);
                if (seen.containsKey(next)) {
                    continue;
                }
                // A position is marked seen before the radius, loading and material tests, so a
                // rejected block is never tested again from another neighbour.
                seen.put(next, true);

                // The ball is about the struck block, not the walking block: a
                // vein that turns corners should not grow a new horizon at each.
                final double dx = nx - origin.getX();
                final double dy = ny - origin.getY();
                final double dz = nz - origin.getZ();
                // The comparison uses squared distances, so no square root is taken; with radius
                // 4, r2 is 16 and an offset of (2, 3, 2) at 17 is left out.
                if (dx * dx + dy * dy + dz * dz > r2) {
                    continue;
                }

                cursor.set(nx, ny, nz);
                // Checking isLoaded first means getBlockState is only read for loaded positions,
                // which keeps the walk from loading chunks.
                if (!level.isLoaded(cursor) || !material.has(level.getBlockState(cursor))) {
                    continue;
                }
                if (columns != null) {
                    // A column already taken admits every y in it for free.
                    final long xz = column(nx, nz);
                    if (!columns.contains(xz)) {
                        // Only a new column is charged against the budget; once budget distinct
                        // columns are held, further blocks are admitted only in columns already
                        // taken.
                        if (columns.size() >= budget) {
                            continue;
                        }
                        columns.add(xz);
                    }
                }
                pos[size] = next;
                depth[size] = depth[head] + 1;
                parent[size] = head;
                maxDepth = Math.max(maxDepth, depth[size]);
                size++;
                // Stopping at cap keeps the next write inside the arrays; a vein that fills them
                // is cut at that point in breadth-first order.
                if (size >= cap) {
                    return new Tree(pos, depth, parent, size, maxDepth);
                }
            }
        }
        return new Tree(pos, depth, parent, size, maxDepth);
    }

    /** A column's identity for the water span. */
    private static long column(final int x, final int z) {
        // x takes the high 32 bits and z the low 32, masked so a negative z cannot sign-extend
        // over x; every (x, z) pair gets its own key.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Cheap integer mix for the face rotation — not a hash to be trusted, just
     * enough decorrelation that neighbours do not all walk {@code -y} first.
     */
    static int mix(final int x, final int y, final int z, final int seed) {
        // Integer multiplication wraps on overflow, which is intended here: only the bit pattern
        // matters.
        int h = seed ^ (x * 0x27D4EB2D) ^ (y * 0x165667B1) ^ (z * 0x9E3779B1);
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h;
    }
}
