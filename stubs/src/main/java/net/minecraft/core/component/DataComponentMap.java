// Stand-in for Minecraft's DataComponentMap: read-only typed component values (an item's defaults).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = values; }

    public static DataComponentMap of(Map<DataComponentType<?>, Object> values) {
        return new DataComponentMap(Collections.unmodifiableMap(new IdentityHashMap<>(values)));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }

    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }

    @Override public String toString() { return values.toString(); }
}
