// Stand-in for Minecraft's PalettedContainer: a cube of values (16^3 block states or 4^3 biomes): one value while all are the same, else an array.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.core.IdMap;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private final Object single;
    private Object[] values;

    public PalettedContainer(IdMap<T> registry, T initial, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.single = initial;
    }

    private int index(int x, int y, int z) {
        int n = strategy.size;
        return (y * n + z) * n + x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) (values == null ? single : values[index(x, y, z)]);
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        // Holds a plain array, filled from the single value on the first differing write, instead
        // of Minecraft's packed palette ids, and lacks its check against writes from two threads.
        if (values == null) {
            if (value == single) return value;
            values = new Object[strategy.size * strategy.size * strategy.size];
            Arrays.fill(values, single);
        }
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        if (values == null) return predicate.test((T) single);
        Object last = null;
        for (Object v : values) {
            if (v == last) continue;
            last = v;
            if (predicate.test((T) v)) return true;
        }
        return false;
    }

    public abstract static class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(16) {
        };
        public static final Strategy SECTION_BIOMES = new Strategy(4) {
        };
        final int size;

        Strategy(int size) {
            this.size = size;
        }
    }
}
