// Stand-in for net.minecraft.network.protocol.game.ClientboundAddEntityPacket, which can't be had here.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
