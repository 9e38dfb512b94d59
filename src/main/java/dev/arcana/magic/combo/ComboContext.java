/*
 * Tracks which combo step the current thread is casting, so spell code can swap its normal values
 * for that step's values. enter and close nest like a stack: each instance records the previous
 * invocation and restores it on close, and it also relocates PastCasting state while open. The
 * per-player accessors return step values only while that player's invocation is current. create
 * registers invocation ownership, while forget drops it and purges the invocation from every
 * CastMap.
 */
package dev.arcana.magic.combo;

import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.data.MagicCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/** Thread-scoped context for the combo invocation currently being cast. */
public final class ComboContext implements AutoCloseable {
    public record Invocation(UUID id, UUID player, ComboRecipe.Step step) {}
    private static final ThreadLocal<Invocation> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> UPKEEP = ThreadLocal.withInitial(() -> false);
    /**
     * Shared static maps, not per thread: invocation id to owning player.
     */
    private static final Map<UUID, UUID> OWNERS = new HashMap<>();
    /**
     * Every CastMap ever constructed, so forget can clear an invocation from all of them. Maps are
     * never removed from this list.
     */
    private static final List<CastMap<?>> MAPS = new ArrayList<>();
    /**
     * The field initializer runs before the constructor body, so this captures the outer
     * invocation before CURRENT is replaced.
     */
    private final Invocation previous = CURRENT.get();
    private final AutoCloseable moved;
    private ComboContext(Invocation next) {
        if (next == null) CURRENT.remove(); else CURRENT.set(next);
        // Called even when next is null. The returned handle is closed first in close.
        moved = PastCasting.relocate(next);
    }
    public static ComboContext enter(Invocation next) { return new ComboContext(next); }
    public static Invocation current() { return CURRENT.get(); }
    public static Invocation create(ServerPlayer player, ComboRecipe.Step step) {
        Invocation invocation = new Invocation(UUID.randomUUID(), player.getUUID(), step);
        OWNERS.put(invocation.id, invocation.player);
        return invocation;
    }
    public static void forget(Invocation invocation) {
        OWNERS.remove(invocation.id);
        for (CastMap<?> map : MAPS) map.removeInvocation(invocation.id);
    }
    /**
     * Any unregistered key, such as a plain player UUID, maps to itself.
     */
    public static UUID owner(UUID key) { return OWNERS.getOrDefault(key, key); }
    public static boolean active(ServerPlayer player) { Invocation c = current(); return c != null && c.player.equals(player.getUUID()); }
    /**
     * Matches either the step spell's id or its ability id.
     */
    public static boolean prepaid(ServerPlayer player, String id) { if (!active(player)) return false; MagicCatalog.Spell s = MagicCatalog.INSTANCE.spell(current().step.spell()); return s != null && (id.equals(s.id()) || id.equals(s.ability())); }
    /**
     * A step cast time of 0 or less still yields 1 tick.
     */
    public static int castTicks(ServerPlayer p, int normal) { return active(p) ? Math.max(1, current().step.castTicks()) : normal; }
    /** A step without a positive buff duration uses the spell's normal duration. */
    public static int buffTicks(ServerPlayer p, int normal) { return active(p) && current().step.buffTicks() > 0 ? current().step.buffTicks() : normal; }
    /**
     * Outside a matching step, falls back to ComboService.passiveTier instead of returning normal
     * directly.
     */
    public static int tier(ServerPlayer p, String id, int normal) { return active(p) && current().step.spell().equals(id) ? current().step.tier() : ComboService.passiveTier(p, id, normal); }
    /**
     * Unlike the other accessors, this does not check which player the invocation belongs to.
     */
    public static String variant(String id, String normal) { Invocation c = current(); return c != null && c.step.spell().equals(id) && !c.step.variant().isBlank() ? c.step.variant() : normal; }
    public static boolean self(ServerPlayer p) { return active(p) && current().step.self(); }
    /** True while running inside {@link #maintain}. */
    public static boolean upkeep() { return UPKEEP.get(); }
    /**
     * The context closes before the finally block restores UPKEEP, so nested maintain calls unwind
     * correctly.
     */
    public static boolean maintain(Invocation invocation, BooleanSupplier action) {
        boolean previous = UPKEEP.get();
        try (ComboContext ignored = enter(invocation)) {
            UPKEEP.set(true); return action.getAsBoolean();
        } finally { UPKEEP.set(previous); }
    }
    /**
     * Entering null hides the current invocation, so CastMap and the accessors see the player's
     * ordinary cast.
     */
    public static <T> T without(Supplier<T> action) {
        try (ComboContext ignored = enter(null)) { return action.get(); }
    }
    @Override public void close() {
        // Exceptions from the relocation handle are swallowed so the invocation is always
        // restored.
        if (moved != null) try { moved.close(); } catch (Exception ignored) {}
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
    /** Player-keyed map that keys by the invocation id inside a combo cast, so it doesn't collide with the player's ordinary cast. */
    @SuppressWarnings("serial")
    public static final class CastMap<V> extends HashMap<UUID, V> {
        public CastMap() { MAPS.add(this); }
        private void removeInvocation(UUID id) { super.remove(id); }
        /**
         * Only the current invocation's own player key is redirected; other players' keys pass
         * through unchanged.
         */
        private Object key(Object key) { Invocation c = CURRENT.get(); return c != null && c.player.equals(key) ? c.id : key; }
        @Override public V get(Object key) { return super.get(key(key)); }
        @Override public boolean containsKey(Object key) { return super.containsKey(key(key)); }
        @Override public V put(UUID key, V value) { return super.put((UUID) key(key), value); }
        @Override public V remove(Object key) { return super.remove(key(key)); }
        @Override public boolean remove(Object key, Object value) { return super.remove(key(key), value); }
        @Override public V getOrDefault(Object key, V fallback) { return super.getOrDefault(key(key), fallback); }
    }
}
