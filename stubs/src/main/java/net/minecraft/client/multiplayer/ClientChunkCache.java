// Stand-in for Minecraft's ClientChunkCache: the chunks the client level holds (those the server sent).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunkIfLoaded(chunkX, chunkZ);
    }
}
