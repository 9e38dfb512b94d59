// Stand-in for Minecraft's ComponentSerialization: codecs that write text components as their JSON form.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private static final int MAX_LENGTH = 262144;

    public static final Codec<Component> CODEC = new Codec<>() {
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, Component.Serializer.toJsonTree(input)));
        }

        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
                return DataResult.success(Pair.of(Component.Serializer.fromJsonTree(json), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a text component: " + e.getMessage());
            }
        }
    };

    /**
     * This stub sends the component as a JSON string capped at 262144 characters, unlike
     * Minecraft, which sends it as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeUtf(Component.Serializer.toJson(c, buf.registryAccess()), MAX_LENGTH),
            buf -> Component.Serializer.fromJsonTree(JsonParser.parseString(buf.readUtf(MAX_LENGTH))));

    private ComponentSerialization() {}
}
