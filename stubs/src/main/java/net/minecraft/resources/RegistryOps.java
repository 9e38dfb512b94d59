// Stand-in for Minecraft's RegistryOps: DynamicOps that also carry the registries, for codecs that name registry entries.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, registries);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registry) {
        return registries.<E>lookup(registry).map(l -> l);
    }

    /**
     * Calls not forwarded here, such as createBoolean, run DynamicOps' own default code rather
     * than the delegate's, unlike the game's RegistryOps, which forwards every call to its
     * delegate.
     */
    public T empty() { return delegate.empty(); }
    public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createInt(int value) { return delegate.createInt(value); }
    @Override public T createFloat(float value) { return delegate.createFloat(value); }
    public T createString(String value) { return delegate.createString(value); }
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    public T createList(Stream<T> input) { return delegate.createList(input); }
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    public T createMap(Stream<Pair<T, T>> map) { return delegate.createMap(map); }
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
    public DataResult<T> mergeToMap(T map, T key, T value) { return delegate.mergeToMap(map, key, value); }
    @Override public <U> U convertTo(DynamicOps<U> outOps, T input) { return delegate.convertTo(outOps, input); }
}
