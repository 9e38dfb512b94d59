// Stand-in for Minecraft's PacketListener: the side of a connection that handles the packets arriving on it.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface PacketListener {
    PacketFlow flow();
}
