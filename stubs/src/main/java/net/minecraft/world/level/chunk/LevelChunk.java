// Stand-in for Minecraft's LevelChunk: a loaded chunk of a level, whose block changes run the blocks' place/remove hooks.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new HashMap<>();
    // Made and in its level: until then (while it is generated) block changes run no place/remove hooks.
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level, biome);
        this.level = level;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        int index = getSectionIndex(pos.getY());
        LevelChunkSection section = sections[index];
        int x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y, z, state);
        if (old == state) return null;
        // Minecraft also tells the light engine when a section turns from all air to not, or back;
        // this stub does not.
        for (Heightmap map : heightmaps.values()) map.update(x, pos.getY(), z, state);
        // Minecraft runs onRemove on every server-side change, loaded or not; this stub runs it
        // only once the chunk is loaded, and an unloaded server chunk takes the branch below
        // instead, dropping a block entity whose block changed.
        if (!level.isClientSide && loaded) {
            old.onRemove(level, pos, state, movedByPiston);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        if (!section.getBlockState(x, y, z).is(state.getBlock())) return null;
        // As with onRemove, Minecraft does not wait for loaded before running onPlace.
        if (!level.isClientSide && loaded && !level.captureBlockSnapshots) state.onPlace(level, pos, old, movedByPiston);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
                updateTicker(existing);
            }
        }
        setUnsaved(true);
        return old;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!(getBlockState(pos).getBlock() instanceof EntityBlock)) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        updateTicker(blockEntity);
        blockEntity.onLoad();
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        super.removeBlockEntity(pos);
        tickers.remove(pos);
        level.setChunkTicking(this, !tickers.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private void updateTicker(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker<BlockEntity> ticker = state.getBlock() instanceof EntityBlock entityBlock
                ? entityBlock.getTicker(level, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.getType()) : null;
        if (ticker == null) tickers.remove(blockEntity.getBlockPos());
        else tickers.put(blockEntity.getBlockPos(), ticker);
        level.setChunkTicking(this, !tickers.isEmpty());
    }

    // Runs the tickers of its block entities that have one.
    public void tickBlockEntities() {
        for (BlockPos pos : java.util.List.copyOf(tickers.keySet())) {
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null && !blockEntity.isRemoved()) tickBlockEntity(blockEntity);
        }
    }

    // Runs the block entity's ticker, when it has one and still stands on a block it is valid for.
    public void tickBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockEntityTicker<BlockEntity> ticker = tickers.get(pos);
        BlockState state = getBlockState(pos);
        if (ticker != null && blockEntity.getType().isValid(state)) ticker.tick(level, pos, state, blockEntity);
    }

    public Holder<Biome> getNoiseBiome(BlockPos pos) {
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    // The light sources are read from the blocks each time light is asked for, so there is nothing to gather.
    public void initializeLightSources() {
    }
}
