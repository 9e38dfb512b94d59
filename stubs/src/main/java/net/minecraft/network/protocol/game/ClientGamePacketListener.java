// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener, which can't be had here.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
