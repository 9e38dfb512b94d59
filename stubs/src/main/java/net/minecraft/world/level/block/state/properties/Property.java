// Stand-in for Minecraft's Property: a named block-state property and the values it can take.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Equality here is identity; Minecraft's properties compare by name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String valueName) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(valueName)) return Optional.of(value);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
