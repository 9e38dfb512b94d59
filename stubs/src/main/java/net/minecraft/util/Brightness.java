// Stand-in for Minecraft's Brightness: a block-light / sky-light pair (0-15 each).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record Brightness(int block, int sky) {
    public static final Codec<Brightness> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 15).fieldOf("block").forGetter(Brightness::block),
            Codec.intRange(0, 15).fieldOf("sky").forGetter(Brightness::sky)).apply(i, Brightness::new));
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);
}
