// Stand-in for Minecraft's ByteBufCodecs: stream codecs for plain values over a netty buffer.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((b, v) -> wrap(b).writeVarInt(v), b -> wrap(b).readVarInt());
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((b, v) -> wrap(b).writeVarLong(v), b -> wrap(b).readVarLong());
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> wrap(b).writeUtf(v, maxLength), b -> wrap(b).readUtf(maxLength));
    }

    private static FriendlyByteBuf wrap(ByteBuf buffer) {
        return buffer instanceof FriendlyByteBuf friendly ? friendly : new FriendlyByteBuf(buffer);
    }
}
