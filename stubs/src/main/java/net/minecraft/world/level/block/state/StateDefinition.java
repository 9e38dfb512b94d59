// Stand-in for Minecraft's StateDefinition: every state an owner (a block) can be in, one per combination of its property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        // States combine properties in add() order; Minecraft sorts properties by name first,
        // which orders its state list and each state's values by name.
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combo);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> index = new HashMap<>();
        List<S> built = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            S state = factory.apply(owner, combo);
            index.put(combo, state);
            built.add(state);
        }
        for (S state : built) {
            Map<Property<?>, Map<Comparable<?>, S>> table = StateHolder.table();
            for (Property<?> property : properties.values()) {
                Map<Comparable<?>, S> byValue = new HashMap<>();
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(state.getValues());
                    key.put(property, value);
                    byValue.put(value, index.get(key));
                }
                table.put(property, byValue);
            }
            state.setNeighbours(table);
        }
        this.states = List.copyOf(built);
    }

    public S any() {
        return states.get(0);
    }

    public List<S> getPossibleStates() {
        return states;
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // Only duplicates are refused here; Minecraft's builder also rejects names outside
                // lowercase letters, digits and underscores, and properties with fewer than two
                // values.
                if (properties.containsKey(property.getName())) throw new IllegalArgumentException(owner + " has property " + property.getName() + " twice");
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
