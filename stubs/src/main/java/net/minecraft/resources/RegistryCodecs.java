// Stand-in for Minecraft's RegistryCodecs: holder sets written as a list of ids, one id, or "#tag".
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {}

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        Codec<Holder<E>> element = RegistryFixedCodec.create(registryKey);
        return new Codec<>() {
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                if (input instanceof HolderSet.Named<E> named) return DataResult.success(ops.createString("#" + named.key().location()));
                List<T> out = new ArrayList<>();
                for (Holder<E> h : input) {
                    DataResult<T> r = element.encodeStart(ops, h);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<String> text = ops.getStringValue(input);
                if (text.isSuccess() && text.getOrThrow().startsWith("#")) {
                    ResourceLocation id = ResourceLocation.tryParse(text.getOrThrow().substring(1));
                    if (id == null) return DataResult.error(() -> "Not a tag id: " + text.getOrThrow());
                    TagKey<E> tag = TagKey.create(registryKey, id);
                    // The tag is looked up in the game's built-in registry even when the ops are
                    // RegistryOps, unlike the game's codec, which uses the registries those ops
                    // carry.
                    HolderSet<E> set = BuiltInRegistries.registry(registryKey).getTag(tag).<HolderSet<E>>map(n -> n)
                            .orElseGet(() -> new HolderSet.Named<>(tag, List.of()));
                    return DataResult.success(Pair.of(set, ops.empty()));
                }
                DataResult<Stream<T>> items = ops.getStream(input);
                Stream<T> stream = items.isSuccess() ? items.getOrThrow() : Stream.of(input);
                List<Holder<E>> holders = new ArrayList<>();
                for (T t : stream.toList()) {
                    DataResult<Holder<E>> r = element.parse(ops, t);
                    if (r.isError()) return DataResult.error(() -> "Bad holder set entry: " + t);
                    holders.add(r.getOrThrow());
                }
                return DataResult.success(Pair.of(HolderSet.direct(holders), ops.empty()));
            }
        };
    }
}
