// Stand-in for Minecraft's ThreadedLevelLightEngine: the server's light engine; light is read from the blocks whenever it is asked for, so there is nothing to wait for.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ThreadedLevelLightEngine extends LevelLightEngine {
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lightAlreadyKnown) {
        // Completes at once, unlike Minecraft's, which completes after lighting.
        return CompletableFuture.completedFuture(chunk);
    }
}
