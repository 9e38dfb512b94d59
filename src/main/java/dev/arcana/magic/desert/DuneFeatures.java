package dev.arcana.magic.desert;

import dev.arcana.magic.server.MagicContent;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The dune sea's worldgen features: dunes, rock spires, worm skeletons and caravan wrecks. They
 * only build on sand, and only within one chunk of their origin's chunk. */
@EventBusSubscriber(modid = "arcana")
public final class DuneFeatures {
    public static final ResourceKey<LootTable> WRECK_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE, MagicContent.id("chests/caravan_wreck"));
    /**
     * Cached per world seed and never evicted, so one entry stays for each seed seen. Access goes
     * only through the synchronized noises method, because features can generate on several
     * threads at once.
     */
    private static final Map<Long, SimplexNoise[]> NOISES = new HashMap<>();

    private DuneFeatures() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.FEATURE, helper -> {
            helper.register(MagicContent.id("dunes"), new Dunes());
            helper.register(MagicContent.id("dune_rock"), new Rock());
            helper.register(MagicContent.id("worm_bones"), new Bones());
            helper.register(MagicContent.id("caravan_wreck"), new Wreck());
        });
    }

    /** Per-seed noise set, cached so every feature of a world sees the same relief. */
    private static synchronized SimplexNoise[] noises(long seed) {
        return NOISES.computeIfAbsent(seed, s -> {
            // The seed is mixed with a fixed constant so this noise differs from other noise built
            // from the bare world seed. All four generators draw from one random source in order,
            // so reordering them changes every dune.
            var random = new LegacyRandomSource(s ^ 0x5A4DD0E5L);
            return new SimplexNoise[]{new SimplexNoise(random), new SimplexNoise(random),
                    new SimplexNoise(random), new SimplexNoise(random)};
        });
    }

    /** Smoothstep, clamped to [0, 1]. */
    static double smooth(double t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Dune height above the surface, in blocks: warped ridges with a long windward slope and a
     * short lee face. */
    static double duneHeight(long seed, double x, double z) {
        var noises = noises(seed);
        double warp = noises[0].getValue(x * 0.012, z * 0.012) * 16;
        // Ridges repeat roughly every 46 blocks along x. The first noise warps x by up to ±16
        // blocks, and the slow second noise shifts the phase by up to ±1.4 periods.
        double phase = (x + warp) / 46 + noises[1].getValue(x * 0.0035, z * 0.0035) * 1.4;
        double f = phase - Math.floor(phase);
        // The first 70% of each period rises as the windward slope and the last 30% falls as the
        // lee face. axis is 0 at f = 0 and 1 at f = 0.7.
        double axis = f < 0.7 ? smooth(f / 0.7) : 1 - smooth((f - 0.7) / 0.3);
        // The ridge band is between 5 and 15 blocks tall. length scales it between 0.55 and 1.0
        // along z, so the result always lies roughly between 1.5 and 16.5 blocks.
        double band = 5 + 10 * (0.5 + 0.5 * noises[2].getValue(x * 0.006, z * 0.006));
        double length = 0.55 + 0.45 * (0.5 + 0.5 * Math.sin(z / 39.0
                + noises[3].getValue(x * 0.01, z * 0.01) * 3));
        return 1.5 + axis * band * length;
    }

    /** Whether the generator's noise biome at the given block is the dune sea. */
    static boolean dune(WorldGenLevel level, FeaturePlaceContext<?> context, int x, int y, int z) {
        ServerLevel server = level.getLevel();
        // Biome lookup goes straight to the generator's noise biome source, because biomes may not
        // be stored yet on chunks that are still generating.
        Climate.Sampler sampler = server.getChunkSource().randomState().sampler();
        return context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), sampler)
                .is(DuneSea.BIOME);
    }

    /** Whether the block at {@code pos} is sand. */
    static boolean natural(WorldGenLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(BlockTags.SAND);
    }

    /** Whether {@code p} lies within one chunk of the origin's chunk. */
    static boolean near(BlockPos origin, BlockPos p) {
        // Chunk indices come from arithmetic shift, which floors, so negative coordinates map to
        // the right chunk. For example, x = -1 gives chunk -1. Writes stay inside the 3×3 chunks
        // around the origin's chunk.
        return Math.abs((p.getX() >> 4) - (origin.getX() >> 4)) <= 1
                && Math.abs((p.getZ() >> 4) - (origin.getZ() >> 4)) <= 1;
    }

    /** Sets the block only when it is {@link #near} the origin. */
    static void set(WorldGenLevel level, BlockPos origin, BlockPos p, BlockState state) {
        // Flag 2 sends the change to clients without block updates. Positions outside the window
        // are silently dropped.
        if (near(origin, p)) level.setBlock(p, state, 2);
    }

    /** Rolling sand dunes across a chunk: a 5×5 grid of biome probes interpolated to a per-column
     * intensity, so dunes fade out towards the biome's edge. */
    static final class Dunes extends Feature<NoneFeatureConfiguration> {
        Dunes() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            // Snaps to the chunk's minimum corner, so the whole chunk is covered wherever the
            // origin lies in it.
            int cx = context.origin().getX() & ~15;
            int cz = context.origin().getZ() & ~15;
            long seed = level.getSeed();
            int sea = level.getSeaLevel();

            // Each grid point inside the biome is weighted by how many of 8 ring probes, 22 blocks
            // out, are also inside it (the centre counting as one more).
            double[][] weight = new double[5][5];
            boolean any = false;
            for (int gx = 0; gx < 5; gx++) {
                for (int gz = 0; gz < 5; gz++) {
                    int x = cx + gx * 4;
                    int z = cz + gz * 4;
                    // Probes are taken at sea level, since noise biomes can vary with height.
                    if (!dune(level, context, x, sea, z)) continue;
                    int inside = 0;
                    for (int k = 0; k < 8; k++) {
                        double a = k * Math.PI / 4;
                        inside += dune(level, context, x + (int) (Math.cos(a) * 22), sea, z
                                + (int) (Math.sin(a) * 22)) ? 1 : 0;
                    }
                    // Example: 4 of 8 ring probes inside gives (5/9)·1.25 − 0.15 ≈ 0.54, which
                    // smooths to about 0.56. A point with the whole ring inside gives smooth(1.1)
                    // = 1. Grid points outside the biome stay at 0.
                    weight[gx][gz] = smooth(((inside + 1) / 9.0) * 1.25 - 0.15);
                    any = true;
                }
            }
            if (!any) return false;

            BlockState sand = Blocks.SAND.defaultBlockState();
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    double fx = dx / 4.0;
                    double fz = dz / 4.0;
                    // dx = 15 gives fx = 3.75, so ix is capped at 3 and ix + 1 = 4 stays within
                    // the 5-point grid.
                    int ix = Math.min(3, (int) fx);
                    int iz = Math.min(3, (int) fz);
                    double tx = fx - ix;
                    double tz = fz - iz;
                    double fade = Mth.lerp(tz, Mth.lerp(tx, weight[ix][iz], weight[ix + 1][iz]),
                            Mth.lerp(tx, weight[ix][iz + 1], weight[ix + 1][iz + 1]));
                    // Nearly faded columns are skipped, which saves the heightmap lookup and
                    // avoids a stray single block.
                    if (fade < 0.03) continue;
                    int x = cx + dx;
                    int z = cz + dz;
                    int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                    BlockPos at = new BlockPos(x, top, z);
                    if (!natural(level, at)) continue;
                    int add = (int) Math.round(duneHeight(seed, x, z) * fade);
                    for (int y = 1; y <= add; y++) {
                        BlockPos p = at.above(y);
                        // The pile stops at the first non-air block, so dunes never overwrite
                        // plants or structures above the surface.
                        if (!level.getBlockState(p).isAir()) break;
                        level.setBlock(p, sand, 2);
                    }
                }
            }
            return true;
        }
    }

    /** A dune-rock spire or mesa: a leaning, noise-ragged column of banded sandstone, sometimes
     * with an orange terracotta band. */
    static final class Rock extends Feature<NoneFeatureConfiguration> {
        Rock() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            if (!natural(level, origin.below())) return false;

            // Base radius ranges from 2.6 to 5.8, and height from 6 to 16 blocks above the origin.
            // The five rows below the origin anchor the rock into the sand.
            double base = 2.6 + random.nextDouble() * 3.2;
            int height = 6 + random.nextInt(11);
            boolean mesa = random.nextInt(3) == 0;
            int seed = random.nextInt();
            SimplexNoise[] n = noises(level.getSeed());
            BlockState[] bands = {
                    Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                    Blocks.SANDSTONE.defaultBlockState(),
                    Blocks.CUT_SANDSTONE.defaultBlockState(),
                    random.nextInt(3) == 0
                            ? Blocks.ORANGE_TERRACOTTA.defaultBlockState()
                            : Blocks.SANDSTONE.defaultBlockState()};

            for (int y = -5; y <= height; y++) {
                // Rows below the origin count as h = 0, so they keep the full base radius.
                double h = Math.max(0, y) / (double) height;
                // mesa: a narrower waist widening to a cap; spire: smooth taper. Ragged edges either way.
                double radius = base * (mesa
                        ? 0.75 + 0.45 * smooth((h - 0.55) / 0.3) - 0.2 * Math.sin(h * Math.PI)
                        : 1 - h * 0.55);
                // leaning spires: the spine shifts across rows.
                double lean = h * h * 2.2;
                for (int dx = -9; dx <= 9; dx++) {
                    for (int dz = -9; dz <= 9; dz++) {
                        double ox = dx - lean;
                        double oz = dz;
                        // Only the low two bits of seed pick one of the four shared noises. The
                        // noise is sampled in 2D with y and z folded into one axis, and it widens
                        // or narrows the edge by up to about ±1.1 blocks.
                        double ragged = n[seed & 3].getValue(
                                (origin.getX() + dx) * 0.3, (origin.getY() + y) * 0.3
                                        + (origin.getZ() + dz) * 0.2) * 1.1;
                        if (Math.hypot(ox, oz) > radius + ragged) continue;
                        BlockPos p = origin.offset(dx, y, dz);
                        if (!near(origin, p)) continue;
                        BlockState here = level.getBlockState(p);
                        if (!here.isAir() && !here.is(BlockTags.SAND) && !here.is(Blocks.SANDSTONE)) {
                            continue; // other blocks are left in place
                        }
                        // Bands change every two world-y blocks, offset by seed. floorMod keeps
                        // the index in 0 to 4 even when seed is negative.
                        BlockState band = bands[Math.floorMod(
                                (origin.getY() + y) / 2 + seed, bands.length)];
                        level.setBlock(p, y == height && mesa
                                ? Blocks.CUT_SANDSTONE.defaultBlockState() : band, 2);
                    }
                }
            }
            return true;
        }
    }

    /** A half-buried worm skeleton: a gently curving spine with ribs and a ring-shaped skull,
     * sinking into the sand towards its tail. */
    static final class Bones extends Feature<NoneFeatureConfiguration> {
        Bones() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            if (!natural(level, origin.below())) return false;

            double yaw = random.nextDouble() * Math.PI * 2;
            double dx = Math.cos(yaw);
            double dz = Math.sin(yaw);
            int length = 16 + random.nextInt(10);
            double rib = 4.0 + random.nextDouble() * 1.5;

            for (int i = 0; i <= length; i++) {
                double t = i / (double) length;
                // The spine is centred on the origin, running length/2 blocks either way along the
                // yaw.
                double sx = origin.getX() + dx * (i - length / 2.0);
                double sz = origin.getZ() + dz * (i - length / 2.0);
                // The spine sinks 4.5 blocks from head to tail, with a hump of up to 1.2 blocks in
                // the middle.
                double sy = origin.getY() + 1.5 - t * 4.5 + Math.sin(t * Math.PI) * 1.2;
                BlockPos spine = BlockPos.containing(sx, sy, sz);
                put(level, origin, spine, Blocks.BONE_BLOCK.defaultBlockState().setValue(
                        RotatedPillarBlock.AXIS,
                        Math.abs(dx) > Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z));
                // Ribs stop on the last 15% of the spine, which is buried deepest. Each rib's
                // radius shrinks from 4 to 5.5 down to 45% of that towards the tail.
                if (i % 3 != 1 || t > 0.85) continue; // ribs curl off every third vertebra
                double r = rib * (1 - t * 0.55);
                for (int k = 0; k <= 18; k++) {
                    double a = Math.PI * k / 18;
                    // (-dz, dx) is perpendicular to the spine, so each rib arcs as a half circle
                    // over the spine from one side to the other.
                    double ox = -dz * Math.cos(a) * r;
                    double oz = dx * Math.cos(a) * r;
                    double oy = Math.sin(a) * r * 1.1;
                    put(level, origin, BlockPos.containing(sx + ox, sy + oy, sz + oz),
                            Blocks.BONE_BLOCK.defaultBlockState()
                                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
                }
            }
            // the skull: a ring of bone just past the spine's start, at the -dx end.
            double hx = origin.getX() - dx * (length / 2.0 + 2);
            double hz = origin.getZ() - dz * (length / 2.0 + 2);
            double hy = origin.getY() + 2.5;
            for (int k = 0; k < 16; k++) {
                double a = Math.PI * 2 * k / 16;
                double ox = -dz * Math.cos(a) * 2.6;
                double oz = dx * Math.cos(a) * 2.6;
                double oy = Math.sin(a) * 2.6;
                put(level, origin, BlockPos.containing(hx + ox, hy + oy, hz + oz),
                        Blocks.BONE_BLOCK.defaultBlockState());
            }
            return true;
        }

        /** Bones replace only air and sand. */
        private static void put(WorldGenLevel level, BlockPos origin, BlockPos p,
                                BlockState state) {
            if (!near(origin, p)) return;
            BlockState here = level.getBlockState(p);
            if (here.isAir() || here.is(BlockTags.SAND)) level.setBlock(p, state, 2);
        }
    }

    /** A caravan wreck: a broken dark-oak deck sunk at one end, fence posts with a cloth awning,
     * loot barrels, and a sand drift heaped against the sunken end. */
    static final class Wreck extends Feature<NoneFeatureConfiguration> {
        Wreck() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            if (!natural(level, origin.below())) return false;

            boolean alongX = random.nextBoolean(); // orientation of the wreck's long axis
            BlockState plank = Blocks.DARK_OAK_PLANKS.defaultBlockState();
            BlockState slab = Blocks.DARK_OAK_SLAB.defaultBlockState();
            BlockState post = Blocks.DARK_OAK_FENCE.defaultBlockState();

            // deck: 7 long × 3 wide, broken at random, sunk one block at the -a end.
            for (int a = -3; a <= 3; a++) {
                for (int b = -1; b <= 1; b++) {
                    if (random.nextInt(6) == 0) continue;
                    // Only the rows at a = -3 and a = -2 drop one block. The a == 3 end uses slabs
                    // throughout.
                    int sink = a < -1 ? 1 : 0;
                    BlockPos p = origin.offset(alongX ? a : b, -sink, alongX ? b : a);
                    set(level, origin, p, a == 3 || random.nextInt(4) == 0 ? slab : plank);
                }
            }
            // stripped logs lying across the deck at three corners.
            for (int[] w : new int[][]{{-2, -2}, {2, -2}, {-2, 2}}) {
                BlockPos p = origin.offset(alongX ? w[0] : w[1], 0, alongX ? w[1] : w[0]);
                set(level, origin, p, Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState()
                        .setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.Z : Direction.Axis.X));
            }
            for (int a : new int[]{-3, 0, 3}) {
                for (int b : new int[]{-1, 1}) {
                    for (int y = 1; y <= 2; y++) {
                        // The posts at the slab end are one block shorter.
                        if (a == 3 && y == 2) continue;
                        set(level, origin, origin.offset(alongX ? a : b, y, alongX ? b : a), post);
                    }
                }
            }
            // torn cloth awning at y+3 over the rear part of the deck.
            BlockState cloth = random.nextBoolean() ? Blocks.WHITE_CARPET.defaultBlockState()
                    : Blocks.BROWN_CARPET.defaultBlockState();
            for (int a = -3; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    if (random.nextInt(3) == 0) continue;
                    set(level, origin, origin.offset(alongX ? a : b, 3, alongX ? b : a), cloth);
                }
            }
            // one or two loot barrels on the deck.
            int barrels = 1 + random.nextInt(2);
            for (int i = 0; i < barrels; i++) {
                // Barrels sit at -1 and +1 along the long axis when alongX is true, and at 0 and
                // +2 across it otherwise. One barrel always sits at -1.
                BlockPos p = origin.offset(alongX ? -1 + i * 2 : 0, 1,
                        alongX ? 0 : -1 + i * 2);
                if (!near(origin, p)) continue;
                level.setBlock(p, Blocks.BARREL.defaultBlockState(), 2);
                // The block entity exists only after the barrel is set. The random loot seed makes
                // each wreck's contents differ.
                if (level.getBlockEntity(p) instanceof BarrelBlockEntity barrel) {
                    barrel.setLootTable(WRECK_LOOT, random.nextLong());
                }
            }
            // sand drift: fill air beside the sunken end.
            for (int a = -5; a <= -3; a++) {
                for (int b = -2; b <= 2; b++) {
                    BlockPos p = origin.offset(alongX ? a : b, 0, alongX ? b : a);
                    if (near(origin, p) && level.getBlockState(p).isAir()) {
                        level.setBlock(p, Blocks.SAND.defaultBlockState(), 2);
                    }
                }
            }
            return true;
        }
    }
}
