/*
 * Generates heaven chunks without terrain noise: fillFromNoise writes cloud puffs from
 * HeavenClouds first, then the cached HeavenArchitecture layouts of nearby bank anchors, then
 * RealmBuilds city cells at each CelestialSites site. Later writes overwrite earlier ones at the
 * same position. The world seed arrives through createState and is then shared by every generation
 * call, along with the layout cache. getBaseColumn rebuilds the same three sources for a single
 * column, so height queries need no generated chunk, and getBaseHeight scans that column.
 */
package dev.arcana.magic.realms;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.arcana.magic.server.MagicContent;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class HeavenChunkGenerator extends ChunkGenerator {
    /**
     * The only serialized field is the biome source; the seed is never stored and comes in through
     * createState instead.
     */
    public static final MapCodec<HeavenChunkGenerator> CODEC =
        RecordCodecBuilder.mapCodec(instance -> instance.group(
                BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource))
            .apply(instance, HeavenChunkGenerator::new));

    /** World seed: cloud banks anchor on it and anchor layouts derive from it. */
    private volatile long worldSeed;

    // Finished layout per anchor seed, so every chunk an anchor's structure touches stamps its own
    // part of the same layout. Access-ordered and bounded to 96 entries.
    private final Map<Long, Map<BlockPos, BlockState>> layouts = Collections.synchronizedMap(
        new LinkedHashMap<Long, Map<BlockPos, BlockState>>(32, 0.75f, true) {
            // The map is access-ordered, so once a 97th layout is cached, the least recently used
            // anchor's layout is dropped and is rebuilt if asked for again.
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Map<BlockPos, BlockState>> eldest) {
                return size() > 96;
            }
        });

    public HeavenChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Registers the codec under the heaven_clouds id so world settings can name this generator
        // type.
        event.register(Registries.CHUNK_GENERATOR, helper -> helper.register(
            MagicContent.id("heaven_clouds"), CODEC));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    // The seed is handed over here; record it and drop layouts cached under any earlier seed.
    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets,
                                                    RandomState random, long seed) {
        worldSeed = seed;
        layouts.clear();
        return super.createState(structureSets, random, seed);
    }

    public long worldSeed() {
        return worldSeed;
    }

    /** The whole layout for an anchor, cached by its seed. */
    private Map<BlockPos, BlockState> layout(long anchorSeed) {
        // The map's own lock is held while HeavenArchitecture builds a layout, so a seed's layout
        // is built once even when several generation threads ask at once; other lookups wait
        // meanwhile. Lookups need the lock anyway, because a read in an access-ordered map
        // reorders it.
        synchronized (layouts) {
            return layouts.computeIfAbsent(anchorSeed, HeavenArchitecture::layout);
        }
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                                                        StructureManager structures, ChunkAccess chunk) {
        // The chunk covers originX..originX+15 and originZ..originZ+15 in world coordinates.
        int originX = chunk.getPos().getMinBlockX();
        int originZ = chunk.getPos().getMinBlockZ();

        // One query collects every puff crossing this chunk.
        List<HeavenClouds.Puff> puffs = HeavenClouds.puffs(
            worldSeed, originX, originZ, originX + 15, originZ + 15);

        // Unprimed heightmaps are kept current by put as each block is written, so the worldgen
        // surface and ocean-floor maps match what this method places.
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockState cloud = HeavenCloudContent.CLOUD.defaultBlockState();

        // Per column, each puff fills the band between its bottom and top.
        for (int wx = originX; wx < originX + 16; wx++) {
            for (int wz = originZ; wz < originZ + 16; wz++) {
                // On a miss, bottom returns Integer.MAX_VALUE and top returns Integer.MIN_VALUE,
                // so after clamping bottom exceeds top and the loop below never runs. Overlapping
                // puffs simply rewrite the same cloud block.
                for (HeavenClouds.Puff puff : puffs) {
                    int bottom = Math.max(chunk.getMinBuildHeight(), puff.bottom(wx, wz));
                    // Clamped to the highest buildable y; a puff top of 300 in a world whose build
                    // limit is 256 stops at 255.
                    int top = Math.min(chunk.getMaxBuildHeight() - 1, puff.top(wx, wz));
                    for (int wy = bottom; wy <= top; wy++) {
                        put(chunk, surface, ocean, cursor.set(wx, wy, wz), cloud);
                    }
                }
            }
        }

        // Anchor layouts: each chunk stamps the part of a cached layout that falls inside it.
        for (HeavenClouds.Anchor anchor : HeavenClouds.anchors(
                worldSeed, originX - 48, originZ - 48, originX + 63, originZ + 63)) {
            // The anchor box is the chunk widened by 48 blocks on each side (originX+15+48 =
            // originX+63), so only anchors within 48 blocks of the chunk stamp anything here.
            for (Map.Entry<BlockPos, BlockState> place : layout(anchor.seed()).entrySet()) {
                BlockPos delta = place.getKey();
                int wx = anchor.x() + delta.getX();
                int wy = anchor.y() + delta.getY();
                int wz = anchor.z() + delta.getZ();
                // Each chunk keeps only the layout cells whose world position falls in its own
                // 16x16 columns and build height; neighbouring chunks stamp the rest from the same
                // cached layout.
                if (wx < originX || wx >= originX + 16 || wz < originZ
                        || wz >= originZ + 16 || chunk.isOutsideBuildHeight(wy)) {
                    continue;
                }
                put(chunk, surface, ocean, cursor.set(wx, wy, wz), place.getValue());
            }
        }

        // City builds at every celestial site crossing this chunk.
        for (BlockPos origin : CelestialSites.intersecting(
                worldSeed, originX, originZ, originX + 15, originZ + 15, 0)) {
            // The chunk bounds are passed relative to the site origin, and the callback shifts
            // each cell back to world space. For example, with the site at x=100 and originX=96,
            // the range is -4..11, and dx=-4 lands at x=96.
            RealmBuilds.city().cells(
                originX - origin.getX(), originZ - origin.getZ(),
                originX + 15 - origin.getX(), originZ + 15 - origin.getZ(),
                (dx, dy, dz, state) -> put(chunk, surface, ocean,
                    new BlockPos(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz), state));
        }

        // All work is done synchronously on the calling thread, so the future is already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    private static void put(ChunkAccess chunk, Heightmap surface, Heightmap ocean,
                            BlockPos pos, BlockState state) {
        chunk.setBlockState(pos, state, false);
        // Masking with 15 gives the chunk-local column even for negative coordinates: x=-1 gives
        // 15, which is the last column of the chunk starting at -16.
        surface.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        ocean.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
    }

    // Height queries answer from this column without generating; it mirrors what fillFromNoise writes.
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Index 0 is the lowest buildable y; every index starts as air and is overwritten by
        // puffs, then anchor layouts, then the city, in the same order fillFromNoise uses.
        BlockState[] column = new BlockState[level.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        for (HeavenClouds.Puff puff : HeavenClouds.puffs(worldSeed, x, z, x, z)) {
            int bottom = Math.max(level.getMinBuildHeight(), puff.bottom(x, z));
            int top = Math.min(level.getMaxBuildHeight() - 1, puff.top(x, z));
            for (int y = bottom; y <= top; y++) {
                column[y - level.getMinBuildHeight()] = HeavenCloudContent.CLOUD.defaultBlockState();
            }
        }
        for (HeavenClouds.Anchor anchor : HeavenClouds.anchors(
                worldSeed, x - 48, z - 48, x + 48, z + 48)) {
            // Looks up layout offsets from 8 below to 48 above the anchor at this column's x/z
            // offset; offsets with no entry leave the column unchanged.
            for (int y = Math.max(level.getMinBuildHeight(), anchor.y() - 8);
                 y < Math.min(level.getMaxBuildHeight(), anchor.y() + 49); y++) {
                BlockState state = layout(anchor.seed()).get(
                    new BlockPos(x - anchor.x(), y - anchor.y(), z - anchor.z()));
                if (state != null) {
                    column[y - level.getMinBuildHeight()] = state;
                }
            }
        }
        for (BlockPos origin : CelestialSites.intersecting(worldSeed, x, z, x, z, 0)) {
            // The city writes straight into the array, given the site's height as an array index.
            RealmBuilds.city().column(x - origin.getX(), z - origin.getZ(),
                origin.getY() - level.getMinBuildHeight(), column);
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
                             RandomState random) {
        NoiseColumn column = getBaseColumn(x, z, level, random);
        for (int y = level.getMaxBuildHeight() - 1; y >= level.getMinBuildHeight(); y--) {
            // Scans down from the top for the first block the heightmap type counts as opaque and
            // returns the y just above it. A column with no such block, such as open sky, returns
            // the minimum build height.
            if (type.isOpaque().test(column.getBlock(y))) {
                return y + 1;
            }
        }
        return level.getMinBuildHeight();
    }

    // No surface rules, no carvers, no initial mobs.
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random,
                             ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                             StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public int getMinY() {
        // Together with a depth of 256, this makes the generator's vertical range y=0..255.
        return 0;
    }

    @Override
    public int getGenDepth() {
        return 256;
    }

    @Override
    public int getSeaLevel() {
        // Below minY.
        return -64;
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        // One block above y=160, the height HeavenClouds.puffs gives the origin bank's anchor.
        return 161;
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
        info.add("Heaven: open sky, cloud banks and sanctuaries");
    }
}
