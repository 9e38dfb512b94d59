/*
 * Generates the prison cave dimension column by column. Each x, z column comes from
 * PrisonCaves.column with the stored seed, is expanded by PrisonCaves.fill into an array of
 * material codes, and those codes become blocks through PrisonCaveBlocks.state. createState stores
 * the world seed that fillFromNoise, getBaseColumn and the debug text read. Heights are fixed to y
 * 0 to 255, and surface building, carving and initial mob spawning do nothing.
 */
package dev.arcana.magic.prison;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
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
public final class PrisonCaveGenerator extends ChunkGenerator {
    /**
     * Only the biome source is saved. The seed is not part of the codec and arrives through
     * createState.
     */
    public static final MapCodec<PrisonCaveGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource)
    ).apply(instance, PrisonCaveGenerator::new));
    /**
     * volatile makes the seed written in createState visible to whichever thread generates chunks.
     */
    private volatile long seed;

    public PrisonCaveGenerator(BiomeSource biomes) { super(biomes); }

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.CHUNK_GENERATOR, helper -> helper.register(
            ResourceLocation.fromNamespaceAndPath("arcana", "prison_caves"), CODEC));
    }

    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    @Override public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structures,
                                                              RandomState random, long seed) {
        this.seed = seed;
        return super.createState(structures, random, seed);
    }

    /**
     * Together these fix the world at y 0 to 255, with sea level below the bottom of that range.
     */
    @Override public int getMinY() { return 0; }
    @Override public int getGenDepth() { return 256; }
    @Override public int getSeaLevel() { return -64; }
    /**
     * Every column reports height 256 for every heightmap type, regardless of what it contains.
     */
    @Override public int getBaseHeight(int x, int z, Heightmap.Types type,
                                       LevelHeightAccessor height, RandomState random) { return 256; }

    @Override public void buildSurface(WorldGenRegion region, StructureManager structures,
                                       RandomState random, ChunkAccess chunk) {}

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                                                        StructureManager structures, ChunkAccess chunk) {
        // One mutable position is reused for every block set in the chunk.
        var pos = new BlockPos.MutableBlockPos();
        var surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        var floor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        // Index 0 stays null. Code 0 means nothing is placed, and the loop below skips it.
        BlockState[] states = new BlockState[6];
        // Throws if the cave blocks have not been registered yet.
        for (byte m = 1; m < states.length; m++) states[m] = PrisonCaveBlocks.state(m);
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                byte[] column = PrisonCaves.fill(PrisonCaves.column(seed, x, z));
                for (int y = 0; y < column.length; y++)
                    if (column[y] != 0) chunk.setBlockState(pos.set(x, y, z), states[column[y]], false);
                // Both heightmaps treat every column as solid up to y 255.
                surface.update(x & 15, 255, z & 15, states[1]);
                // x & 15 and z & 15 give local chunk coordinates even for negative values, so x =
                // -17 becomes 15.
                floor.update(x & 15, 255, z & 15, states[1]);
            }
        }
        // Generation finishes synchronously, so the future is already completed.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        // The column covers the accessor's whole height and starts as air. Only codes inside y 0
        // to 255 and the build range replace it.
        BlockState[] column = new BlockState[height.getHeight()];
        Arrays.fill(column, Blocks.AIR.defaultBlockState());
        byte[] materials = PrisonCaves.fill(PrisonCaves.column(seed, x, z));
        // Array indices are offset by the minimum build height. With a minimum of -64, y 0 lands
        // at index 64.
        for (int y = Math.max(0, height.getMinBuildHeight());
             y < Math.min(256, height.getMaxBuildHeight()); y++)
            if (materials[y] != 0) column[y - height.getMinBuildHeight()] = PrisonCaveBlocks.state(materials[y]);
        return new NoiseColumn(height.getMinBuildHeight(), column);
    }

    /**
     * No carvers run, so the cave shape comes only from PrisonCaves.
     */
    @Override public void applyCarvers(WorldGenRegion region, long seed, RandomState random,
                                       BiomeManager biomes, StructureManager structures,
                                       ChunkAccess chunk, GenerationStep.Carving step) {}
    @Override public void spawnOriginalMobs(WorldGenRegion region) {}

    /**
     * A fixed spawn height of 65 is used in place of any surface search.
     */
    @Override public int getSpawnHeight(LevelHeightAccessor height) { return 65; }
    @Override public void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos) {
        // Shows the layout region under the player and the PrisonCaves description of it on the
        // debug screen.
        PrisonCaves.Layout layout = PrisonCaves.layoutAt(seed, pos.getX(), pos.getZ());
        lines.add("Prison caves: region " + layout.rx() + "," + layout.rz()
            + "; " + String.join("; ", PrisonCaves.describe(layout)));
    }
}
