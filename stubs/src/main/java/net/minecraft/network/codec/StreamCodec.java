// Stand-in for net.minecraft.network.codec.StreamCodec, which can't be had here.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
