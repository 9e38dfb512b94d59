// Stand-in for net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket, which can't be had here.
package net.minecraft.network.protocol.game;

public class ClientboundTeleportEntityPacket {
}
