// Stand-in for Minecraft's ChunkAccess: a 16-wide column of sections, with its heightmaps and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Holder<Biome> biome) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            // Every section starts as air with the given biome; Minecraft fills missing sections
            // with air and the plains biome from the biome registry.
            sections[i] = new LevelChunkSection(
                    new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES),
                    new PalettedContainer<>(new SingleIds<>(biome), biome, PalettedContainer.Strategy.SECTION_BIOMES));
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }
    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    // Stores the state; gives the old state, or null when nothing changed.
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston);

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }

    // The highest y holding a block the type counts (heights below the world when none).
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinBuildHeight() >> 2;
        int qy = Math.max(minQuart, Math.min(quartY, (getMaxBuildHeight() >> 2) - 1));
        int index = getSectionIndex(qy << 2);
        return sections[index].getNoiseBiome(quartX & 3, qy & 3, quartZ & 3);
    }

    // Sets every section's biomes from the resolver, per 4x4x4 cell.
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        for (int i = 0; i < sections.length; i++)
            sections[i].fillBiomesFromNoise(resolver, sampler, chunkPos.getMinBlockX() >> 2, getSectionYFromSectionIndex(i) << 2, chunkPos.getMinBlockZ() >> 2);
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    // Ids for a container that starts with one value (a chunk's biome).
    private static final class SingleIds<T> implements net.minecraft.core.IdMap<T> {
        private final T value;

        SingleIds(T value) {
            this.value = value;
        }

        /**
         * Only the starting biome has an id; any other holder gets DEFAULT, whereas Minecraft's
         * biome containers use ids from the whole biome registry.
         */
        @Override public int getId(T v) { return v == value ? 0 : DEFAULT; }
        @Override public T byId(int id) { return id == 0 ? value : null; }
        @Override public java.util.Iterator<T> iterator() { return java.util.List.of(value).iterator(); }
    }
}
