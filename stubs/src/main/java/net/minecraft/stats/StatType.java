// Stand-in for Minecraft's StatType: a family of statistics over one registry's values (items used, custom...).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Registry;

public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> map = new IdentityHashMap<>();

    public StatType(Registry<T> registry) { this.registry = registry; }

    public Registry<T> getRegistry() { return registry; }

    public synchronized Stat<T> get(T value) { return map.computeIfAbsent(value, v -> new Stat<>(this, v)); }
}
