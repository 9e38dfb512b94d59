// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket: a whole chunk sent to the client (the in-process link hands over the chunk itself).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final LevelChunk chunk;

    /**
     * Unlike Minecraft's packet, this ignores the light engine and both filters and keeps the
     * chunk object instead of serialised chunk and light data.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChangedLightSectionFilter,
            BitSet blockChangedLightSectionFilter) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        this.chunk = chunk;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleLevelChunkWithLight(this);
    }
}
