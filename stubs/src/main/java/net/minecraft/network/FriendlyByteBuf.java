// Stand-in for net.minecraft.network.FriendlyByteBuf, which can't be had here.
package net.minecraft.network;

public class FriendlyByteBuf {
}
