// Stand-in for net.minecraft.network.codec.ByteBufCodecs, which can't be had here.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
