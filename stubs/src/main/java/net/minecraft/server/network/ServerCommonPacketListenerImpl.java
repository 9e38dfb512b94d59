// Stand-in for net.minecraft.server.network.ServerCommonPacketListenerImpl, which can't be had here.
package net.minecraft.server.network;

public class ServerCommonPacketListenerImpl {
}
