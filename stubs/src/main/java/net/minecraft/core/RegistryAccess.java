// Stand-in for Minecraft's RegistryAccess: hands out registries by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() {
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** The game's registries (BuiltInRegistries), data-driven ones included. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                // Never empty for the built-in root, as BuiltInRegistries.registry makes a missing
                // registry on first ask; Minecraft returns an empty Optional there.
                if (root == BuiltInRegistries.REGISTRY) return Optional.of(BuiltInRegistries.registry(key));
                return Optional.ofNullable((Registry<E>) root.get(key.location()));
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }
}
