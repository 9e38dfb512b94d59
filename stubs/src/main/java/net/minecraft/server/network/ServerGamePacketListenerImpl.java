// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl, which can't be had here.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
