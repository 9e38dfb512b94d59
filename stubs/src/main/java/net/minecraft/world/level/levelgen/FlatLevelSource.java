// Stand-in for Minecraft's FlatLevelSource: a generator that lays the same layers of blocks in every column (a superflat world).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

public class FlatLevelSource extends ChunkGenerator {
    // One layer in data: {"block": id, "height": n}.
    private record Layer(net.minecraft.world.level.block.Block block, int height) {
        static final com.mojang.serialization.Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(Layer::block),
                com.mojang.serialization.Codec.INT.fieldOf("height").forGetter(Layer::height)).apply(i, Layer::new));
    }

    // "minecraft:flat" in data: {"settings": {"biome": id, "layers": [layer, ...]}}, layers from the bottom up.
    public static final MapCodec<FlatLevelSource> CODEC = RecordCodecBuilder.<FlatLevelSource>create(i -> i.group(
            Biome.CODEC.fieldOf("biome").forGetter(g -> g.getBiomeSource().possibleBiomes().iterator().next()),
            Layer.CODEC.listOf().fieldOf("layers").forGetter(g -> g.layers.stream().map(b -> new Layer(b.getBlock(), 1)).toList())
    ).apply(i, (biome, layers) -> {
        List<BlockState> states = new java.util.ArrayList<>();
        for (Layer layer : layers) for (int n = 0; n < layer.height(); n++) states.add(layer.block().defaultBlockState());
        return new FlatLevelSource(new FixedBiomeSource(biome), states);
    })).fieldOf("settings");

    /**
     * Only expanded states are kept, so encoding writes each as its own height-1 layer, unlike
     * Minecraft, which writes the layers back as read: dirt of height 3 returns as three dirt
     * layers of height 1. Lakes, features and structure settings are not read.
     */
    private final List<BlockState> layers;

    // The layers from the level's lowest block up.
    public FlatLevelSource(BiomeSource biomeSource, List<BlockState> layers) {
        super(biomeSource);
        this.layers = List.copyOf(layers);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 0; i < layers.size(); i++) {
            BlockState state = layers.get(i);
            if (state.isAir()) continue;
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    cursor.set(chunk.getPos().getMinBlockX() + x, chunk.getMinBuildHeight() + i, chunk.getPos().getMinBlockZ() + z);
                    // Minecraft also updates the OCEAN_FLOOR_WG and WORLD_SURFACE_WG heightmaps
                    // for each block placed here; this stub does not.
                    chunk.setBlockState(cursor, state, false);
                }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes, StructureManager structures,
            ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return -63;
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (type.isOpaque().test(layers.get(i))) return level.getMinBuildHeight() + i + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Spans the whole level height, padded with air; Minecraft's column holds just the layers,
        // cut at that height.
        BlockState[] column = new BlockState[level.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int layer = i;
            column[i] = layer >= 0 && layer < layers.size() ? layers.get(layer) : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
    }
}
