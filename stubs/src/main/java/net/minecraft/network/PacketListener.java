// Stand-in for Minecraft's PacketListener: the side of a connection that handles the packets arriving on it.
package net.minecraft.network;

/**
 * Empty here; Minecraft's version declares onDisconnect and other methods.
 */
public interface PacketListener {
}
