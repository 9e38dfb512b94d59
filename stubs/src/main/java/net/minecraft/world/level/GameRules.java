// Stand-in for Minecraft's GameRules: the server's named boolean and integer rules, each with a default and a change callback.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    /**
     * Kept in registration order; the game keeps its rule types sorted by name, so walking them
     * gives a different order there.
     */
    private static final Map<Key<?>, Type<?>> TYPES = new LinkedHashMap<>();
    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", Category.PLAYER, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        synchronized (TYPES) {
            for (Map.Entry<Key<?>, Type<?>> e : TYPES.entrySet()) rules.put(e.getKey(), e.getValue().createRule());
        }
    }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        synchronized (TYPES) {
            if (TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        }
        return key;
    }

    // The rule's value here; rules registered after these rules were made start at their default.
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // The game fills its rule map once, when it is made, and its getRule only looks the key
        // up, giving null for a rule it lacks; here a missing rule is made on first ask, and a key
        // never registered throws NullPointerException.
        return (T) rules.computeIfAbsent(key, k -> {
            synchronized (TYPES) {
                return TYPES.get(k).createRule();
            }
        });
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        PLAYER,
        MOBS,
        SPAWNING,
        DROPS,
        UPDATES,
        CHAT,
        MISC
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key<?> k && k.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        final BiConsumer<MinecraftServer, T> callback;

        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback) {
            this.constructor = constructor;
            this.callback = callback;
        }

        T createRule() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) {
            this.type = type;
        }

        @SuppressWarnings("unchecked")
        protected void onChanged(MinecraftServer server) {
            if (server != null) type.callback.accept(server, (T) this);
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> create(boolean defaultValue, BiConsumer<MinecraftServer, BooleanValue> onChange) {
            return new Type<>(type -> new BooleanValue(type, defaultValue), onChange);
        }

        public static Type<BooleanValue> create(boolean defaultValue) {
            return create(defaultValue, (server, value) -> { });
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            this.value = value;
            onChanged(server);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue, BiConsumer<MinecraftServer, IntegerValue> onChange) {
            return new Type<>(type -> new IntegerValue(type, defaultValue), onChange);
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return create(defaultValue, (server, value) -> { });
        }

        public int get() {
            return value;
        }
    }
}
