// Stand-in for net.minecraft.network.PacketSendListener, which can't be had here.
package net.minecraft.network;

public class PacketSendListener {
}
