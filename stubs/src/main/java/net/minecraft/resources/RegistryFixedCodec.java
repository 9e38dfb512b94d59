// Stand-in for Minecraft's RegistryFixedCodec: a holder written as its id, looked up in the named registry.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) { this.registryKey = registryKey; }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) { return new RegistryFixedCodec<>(registryKey); }

    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        return input.unwrapKey().map(k -> DataResult.success(ops.createString(k.location().toString())))
                .orElseGet(() -> DataResult.error(() -> "Elements from registry " + registryKey.location() + " can't be serialized to a value"));
    }

    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        return ResourceLocation.CODEC.decode(ops, input).flatMap(pair -> {
            ResourceKey<E> key = ResourceKey.create(registryKey, pair.getFirst());
            Optional<? extends Holder<E>> holder = getter(ops).flatMap(g -> g.get(key));
            return holder.<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, pair.getSecond())))
                    .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
        });
    }

    /** The registries the ops carry, else the game's registries. */
    private <T> Optional<HolderGetter<E>> getter(DynamicOps<T> ops) {
        if (ops instanceof RegistryOps<T> registryOps) {
            Optional<HolderGetter<E>> g = registryOps.getter(registryKey);
            if (g.isPresent()) return g;
        }
        // Without a RegistryOps getter for this registry the stub falls back to the game's
        // built-in registries, where the game's codec fails with a "Can't access registry" error.
        return Optional.of(BuiltInRegistries.registry(registryKey).asLookup());
    }
}
