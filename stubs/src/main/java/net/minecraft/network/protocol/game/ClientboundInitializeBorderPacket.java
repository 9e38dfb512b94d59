// Stand-in for net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket, which can't be had here.
package net.minecraft.network.protocol.game;

public class ClientboundInitializeBorderPacket {
}
