// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry named before it is registered; it looks the entry up when read.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceKey<R> key) {
        this.registryKey = registryKey;
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(registryKey, ResourceKey.create(registryKey, valueName));
    }

    /**
     * Looks the entry up in the registry on every read and keeps nothing, whereas NeoForge's
     * DeferredHolder binds to the registry's holder once and reuses it from then on.
     */
    private Optional<Holder.Reference<R>> bound() {
        Registry<R> registry = BuiltInRegistries.registry(registryKey);
        return registry.getHolder(key);
    }

    private Holder.Reference<R> holder() {
        return bound().orElseThrow(() -> new IllegalStateException("Trying to access unbound value: " + key));
    }

    @Override
    public R value() {
        return holder().value();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) value();
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return bound().map(h -> h.is(tag)).orElse(false);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return bound().map(Holder::tags).orElseGet(Stream::empty);
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
