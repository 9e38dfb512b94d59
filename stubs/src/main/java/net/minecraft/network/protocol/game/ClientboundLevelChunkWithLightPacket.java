// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket, which can't be had here.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket {
}
