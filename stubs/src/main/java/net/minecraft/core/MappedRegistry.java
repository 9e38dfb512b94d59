// Stand-in for Minecraft's MappedRegistry: a registry kept in maps, in registration order, filled at load.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** defaultId: when set, lookups of a missing id give that entry instead of null (Minecraft's defaulted registries). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized Holder.Reference<T> registerValue(ResourceKey<T> elementKey, T value) {
        if (byLocation.containsKey(elementKey.location())) throw new IllegalStateException("Duplicate registration " + elementKey);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key + ": " + elementKey);
        Holder.Reference<T> ref = new Holder.Reference<>(elementKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(elementKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    /** Sets the members of a tag (replacing any earlier list). */
    public synchronized void bindTag(TagKey<T> tag, Collection<? extends Holder<T>> members) {
        List<Holder<T>> old = tags.remove(tag);
        if (old != null) for (Holder<T> h : old) if (h instanceof Holder.Reference<T> r) r.tags.remove(tag);
        List<Holder<T>> list = new ArrayList<>(members);
        tags.put(tag, list);
        for (Holder<T> h : list) if (h instanceof Holder.Reference<T> r) r.tags.add(tag);
    }

    private T defaultValue() {
        if (defaultId == null) return null;
        Holder.Reference<T> ref = byLocation.get(defaultId);
        return ref == null ? null : ref.value();
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        if (ref != null) return ref.key().location();
        return defaultId;
    }

    /**
     * Gives -1 for an unknown value even when defaultId is set, unlike Minecraft's defaulted
     * registry, which then returns the id of the default entry.
     */
    public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? IdMap.DEFAULT : id;
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue();
    }

    public T get(ResourceKey<T> elementKey) {
        if (elementKey == null) return defaultValue();
        return get(elementKey.location());
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref != null ? ref.value() : defaultValue();
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value);
    }

    /**
     * Returns a separate, changeable snapshot, unlike Minecraft, which returns an unmodifiable
     * view of the live key set.
     */
    public Set<ResourceLocation> keySet() { return new LinkedHashSet<>(byLocation.keySet()); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId) out.add(new AbstractMap.SimpleImmutableEntry<>(ref.key(), ref.value()));
        return out;
    }

    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    public Stream<T> stream() { return new ArrayList<>(byId).stream().map(Holder.Reference::value); }

    public Iterator<T> iterator() { return stream().iterator(); }

    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> elementKey) {
        return Optional.ofNullable(byLocation.get(elementKey.location()));
    }

    public Optional<Holder.Reference<T>> getHolder(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        List<Holder<T>> list = tags.get(tag);
        return list == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, List.copyOf(list)));
    }

    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            public int getId(Holder<T> holder) { return MappedRegistry.this.getId(holder.value()); }
            public Holder<T> byId(int id) { return getHolder(id).orElse(null); }
            public Iterator<Holder<T>> iterator() { return holders().<Holder<T>>map(h -> h).iterator(); }
        };
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            public Optional<Holder.Reference<T>> get(ResourceKey<T> elementKey) { return getHolder(elementKey); }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
