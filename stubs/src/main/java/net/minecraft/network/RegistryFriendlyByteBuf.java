// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf, which can't be had here.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
