// Stand-in for Minecraft's ChunkSource: where a level's loaded chunks are looked up.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    // The chunk if it is loaded, without loading it.
    public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }
}
