// Stand-in for Minecraft's WorldGenRegion: the part of a server level a generator writes into; here it reads and writes the level itself.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Each call is passed straight to the wrapped ServerLevel, so no region limits apply: generation
 * code can read and write any chunk, unlike Minecraft's WorldGenRegion, which only covers the
 * chunks within a set radius of its centre chunk.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }


    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public RandomSource getRandom() { return level.getRandom(); }
    @Override public Difficulty getDifficulty() { return level.getDifficulty(); }
    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return level.getCurrentDifficultyAt(pos); }
    @Override public int getMoonPhase() { return level.getMoonPhase(); }
    @Override public long getGameTime() { return level.getGameTime(); }
    @Override public boolean isClientSide() { return false; }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return level.setBlock(pos, state, flags, recursionLeft); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return level.setBlock(pos, state, flags); }
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) { return level.removeBlock(pos, isMoving); }
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) { return level.destroyBlock(pos, drop, entity, recursionLeft); }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * Any chunk comes back from the level here, while Minecraft's WorldGenRegion fails on a chunk
     * outside its radius.
     */
    @Override public ChunkAccess getChunk(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }
    @Override public ChunkAccess getChunk(BlockPos pos) { return level.getChunk(pos); }
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return level.hasChunk(chunkX, chunkZ); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return level.getHeight(type, x, z); }
    @Override public int getSeaLevel() { return level.getSeaLevel(); }
    @Override public int getSkyDarken() { return level.getSkyDarken(); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return level.getBiome(pos); }
    @Override public boolean isEmptyBlock(BlockPos pos) { return level.isEmptyBlock(pos); }
    @Override public List<? extends Player> players() { return level.players(); }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { return level.getEntities(except, box, predicate); }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) { return level.getEntities(test, box, predicate); }
    @Override public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) { return level.getEntitiesOfClass(type, box, predicate); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
