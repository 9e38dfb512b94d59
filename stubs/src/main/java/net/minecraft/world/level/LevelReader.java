// Stand-in for Minecraft's LevelReader: a readable world (blocks, chunks, entities, heights, registries).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    DimensionType dimensionType();

    RegistryAccess registryAccess();

    ChunkAccess getChunk(int chunkX, int chunkZ);

    /**
     * Abstract here; in Minecraft this is a default that takes the chunk holding pos.
     */
    ChunkAccess getChunk(BlockPos pos);

    boolean hasChunk(int chunkX, int chunkZ);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSeaLevel();

    int getSkyDarken();

    Holder<Biome> getBiome(BlockPos pos);

    /**
     * Abstract here; in Minecraft this is a default that tests whether the block state at pos is
     * air.
     */
    boolean isEmptyBlock(BlockPos pos);

    List<? extends Player> players();

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate);

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> !e.isSpectator());
    }

}
