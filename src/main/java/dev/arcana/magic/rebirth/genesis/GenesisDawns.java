package dev.arcana.magic.rebirth.genesis;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The bookkeeping of the standing Dawns: where each one stands, how far
 * it reaches, and when it sets.
 *
 * <p>An in-memory map, rebuilt from a saved store when the server
 * changes, and a tick that sets Dawns whose time is up and, every few
 * ticks, hands each standing Dawn to {@link GenesisDawn#pass} and
 * republishes its visuals.
 *
 * <p>The world work itself belongs to {@link GenesisQuickening}; this
 * class only owns lifecycle, persistence and the tick.
 *
 * @see GenesisDawn
 */
@EventBusSubscriber(modid = "arcana")
public final class GenesisDawns {

    public static final String FEATURE = "Genesis (dawn)";

    /** The Dawns standing now, by id, oldest first. */
    private static final Map<UUID, GenesisDawn.Field> DAWNS = new LinkedHashMap<>();
    /** Counters per field for diagnosis. In memory only. */
    private static final Map<UUID, Tally> TALLIES = new HashMap<>();
    private static MinecraftServer host;

    private GenesisDawns() {}

    /** Counters for one field's runs. Diagnostic only. */
    static final class Tally {
        int allies;
        int burned;
        int quickened;
        int extinguished;
        boolean ticking;
        boolean online;
    }

    /**
     * Raise a Dawn on the spot for its full span.
     *
     * @return the Dawn's id
     */
    public static UUID found(ServerPlayer caster, ServerLevel world, Vec3 ground, int aeon, int practice) {
        return found(caster, world, ground, aeon, practice, 0);
    }

    /**
     * Raise or remount a Dawn.
     *
     * @param ticksLeft the time remaining; {@code 0} for the full span
     * @return the Dawn's id
     */
    public static UUID found(
            ServerPlayer caster, ServerLevel world, Vec3 ground, int aeon, int practice, int ticksLeft) {
        MinecraftServer server = world.getServer();
        ensure(server);
        int a = GenesisBalance.aeon(aeon);
        int lv = GenesisBalance.level(practice);
        int len = ticksLeft > 0 ? ticksLeft : GenesisBalance.dawnTicks(lv, a);
        // The span is clamped between one second (20 ticks) and the longest span the balance
        // gives, at level 10 and aeon 3, so a remount from a store can never stretch a Dawn past
        // what a cast could make.
        len = (int) Math.clamp((long) len, 20, GenesisBalance.dawnTicks(10, 3));
        long t = clock(server);
        // The Dawn stands on the ground surface below the requested spot.
        int gy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(ground.x), Mth.floor(ground.z));
        GenesisDawn.Field field = new GenesisDawn.Field(
                UUID.randomUUID(),
                caster.getUUID(),
                world.dimension(),
                new Vec3(ground.x, gy, ground.z),
                Math.min(128.0, GenesisBalance.dawnRadius(lv, a)),
                a,
                lv,
                t,
                t + len,
                0);
        // Recasting first sets the caster's earlier Dawns, so one caster holds at most one Dawn;
        // this runs before eviction so their own old Dawn, not someone else's, frees the slot.
        endFor(caster.getUUID(), "recast");
        // At the cap across all levels, the oldest standing Dawn is set
        // to make room.
        int guard = 0;
        // The cap is six Dawns across all levels. Insertion order makes the first key the oldest.
        // The guard bounds the loop at seven removals in case end ever fails to shrink the map.
        while (DAWNS.size() >= 6 && guard++ <= 6) {
            end(DAWNS.keySet().iterator().next(), "evicted");
        }
        // Put before persist, so the saved store already holds the new Dawn when visuals are
        // published.
        DAWNS.put(field.id(), field);
        TALLIES.put(field.id(), new Tally());
        persist();
        // A failure in the visuals is contained here, so the Dawn is already stored and counted
        // even if its effects fail to show.
        Guard.always("Genesis (effects)", () -> publish(world, field, t));
        trace(
                field,
                "genesis_dawn_open",
                Map.of("ticks", len, "radius", field.radius()));
        return field.id();
    }

    /** Lay the caster's Dawns to rest. */
    public static void endFor(UUID caster, String reason) {
        if (caster == null) return;
        // Iterates over a copy because end removes from DAWNS while the loop runs.
        for (GenesisDawn.Field field : List.copyOf(DAWNS.values())) {
            if (field.caster().equals(caster)) end(field.id(), reason);
        }
    }

    /** Lay one Dawn to rest. */
    public static void end(UUID field, String reason) {
        // Removing first makes end idempotent: a second call for the same id finds nothing and
        // returns without tracing twice.
        GenesisDawn.Field gone = DAWNS.remove(field);
        if (gone == null) return;
        TALLIES.remove(field);
        persist();
        // With no server bound, or the level unloaded, the fade is skipped but the Dawn is still
        // removed and traced.
        ServerLevel world = host == null ? null : host.getLevel(gone.dimension());
        if (world != null) {
            // The Dawn is already removed, so a fault in the fade can
            // never leave it standing.
            Guard.always("Genesis (effects)", () -> GenesisVisuals.fade(world, gone.id()));
        }
        trace(gone, "genesis_dawn_close", Map.of("reason", reason));
    }

    /** Drop everything. */
    public static void clear() {
        for (UUID id : List.copyOf(DAWNS.keySet())) end(id, "cleared");
    }

    /** An immutable view of the Dawns standing across every level. */
    public static List<GenesisDawn.Field> all() {
        return List.copyOf(DAWNS.values());
    }

    /** The Dawns standing in a level. */
    public static List<GenesisDawn.Field> in(ServerLevel world) {
        if (world == null || DAWNS.isEmpty()) return List.of();
        ArrayList<GenesisDawn.Field> out = new ArrayList<>();
        for (GenesisDawn.Field field : DAWNS.values()) {
            if (field.dimension().equals(world.dimension())) out.add(field);
        }
        return out;
    }

    /** The live Dawns, never null. */
    static Collection<GenesisDawn.Field> live() {
        // The live map view, not a copy; callers must not remove from it while iterating, and use
        // advance to change a Dawn.
        return DAWNS.values();
    }

    /** Are there any Dawn standing — an early exit for the per-tick hooks. */
    static boolean empty() {
        return DAWNS.isEmpty();
    }

    static Tally tally(UUID field) {
        // Creates a fresh tally for an unknown id, so reading a tally for a Dawn that has ended
        // leaves an entry behind until the next clear.
        return TALLIES.computeIfAbsent(field, id -> new Tally());
    }

    /** Let a quickening run carry its place in the sampling cycle. */
    static void advance(UUID field, int cursor) {
        GenesisDawn.Field current = DAWNS.get(field);
        // Ignored for a Dawn set mid-pass, so a late cursor update can never bring it back.
        if (current != null) DAWNS.put(field, current.at(cursor));
    }

    /** The world clock that every time check reads. */
    static long clock(MinecraftServer server) {
        // Every Dawn, in any level, is timed against the overworld clock; with no overworld the
        // clock reads 0, so no Dawn ends.
        return server == null || server.overworld() == null ? 0L : server.overworld().getGameTime();
    }

    // ── tick ────────────────────────────────────────────────────

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Also catches a server that changed without a stop event, reloading the store for the new
        // one.
        if (host != server) {
            try {
                ensure(server);
            } catch (Throwable failure) {
                Guard.recovered(FEATURE + " (load)", failure, null);
            }
        }
        if (DAWNS.isEmpty()) return;

        long t = clock(server);
        // A Dawn whose time is up is set.
        try {
            // Ending Dawns removes from the map, hence the copy.
            for (GenesisDawn.Field field : List.copyOf(DAWNS.values())) {
                if (t >= field.ends()) end(field.id(), "ended");
            }
        } catch (Throwable failure) {
            Guard.recovered(FEATURE + " (clock)", failure, null);
        }
        // Passes run every 10 ticks; visuals are republished every 40, which is always a pass tick
        // as well.
        if (DAWNS.isEmpty() || t % 10 != 0) return;

        // One touched-set shared by every Dawn's pass this tick.
        HashSet<Integer> touched = new HashSet<>();
        int index = 0;
        for (GenesisDawn.Field field : List.copyOf(DAWNS.values())) {
            ServerLevel world = server.getLevel(field.dimension());
            if (world == null) {
                // The Dawn's level is not loaded; skip it.
                continue;
            }
            // The index counts only Dawns whose level is loaded, so skipped Dawns leave no gaps.
            int at = index++;
            Guard.run(FEATURE, () -> GenesisDawn.pass(world, field, t, touched, at));
            if (t % 40 == 0) {
                Guard.run("Genesis (effects)", () -> publish(world, field, t));
            }
        }
    }

    // ── client sync ─────────────────────────────────────────────

    /**
     * Show a player the Dawns standing in their level: the on-join and
     * world-change sync, so they see what already stands there.
     */
    public static void sync(ServerPlayer player) {
        if (player == null) return;
        // A join can arrive before the first server tick, so the store is loaded here too.
        ensure(player.server);
        if (DAWNS.isEmpty()) return;
        long t = clock(player.server);
        ServerLevel world = player.serverLevel();
        for (GenesisDawn.Field field : List.copyOf(DAWNS.values())) {
            if (!field.dimension().equals(world.dimension())) continue;
            GenesisVisuals.field(
                    player,
                    field.id(),
                    field.caster(),
                    field.center(),
                    field.radius(),
                    field.age(t),
                    field.total(),
                    field.aeon(),
                    field.level());
        }
    }

    private static void publish(ServerLevel world, GenesisDawn.Field field, long t) {
        GenesisVisuals.field(
                world, field.id(), field.caster(), field.center(), field.radius(), field.age(t), field.total(),
                field.aeon(), field.level());
    }

    // ── lifecycle ───────────────────────────────────────────────

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Memory only; the saved store is left as is, so the Dawns come back on the next start.
        DAWNS.clear();
        TALLIES.clear();
        host = null;
    }

    /** Bring the bookkeeping in line with this server, once. */
    private static void ensure(MinecraftServer server) {
        if (server == null || host == server) return;
        host = server;
        // Anything held for a previous server is dropped before reading this one's store.
        DAWNS.clear();
        TALLIES.clear();
        Store store = store(server);
        if (store == null) return;

        // Restore what is still standing; if anything was dropped, the
        // store is rewritten to match.
        long t = clock(server);
        List<GenesisDawn.Field> kept = restorable(store.rows, t, key -> server.getLevel(key) != null);
        for (GenesisDawn.Field field : kept) {
            DAWNS.put(field.id(), field);
            TALLIES.put(field.id(), new Tally());
        }
        // Rewrites the store only when something was dropped, so a clean load does not mark it
        // dirty.
        if (kept.size() != store.rows.size()) persist();
    }

    /**
     * What survives a remount. A Dawn that has ended is set; one whose
     * level the server does not carry is dropped. And a remount past the
     * cap is not restored either.
     *
     * <p>Pure, needing no server.
     */
    static List<GenesisDawn.Field> restorable(
            List<GenesisDawn.Field> rows, long now, Predicate<ResourceKey<Level>> known) {
        ArrayList<GenesisDawn.Field> kept = new ArrayList<>();
        for (GenesisDawn.Field field : rows) {
            // A Dawn ending exactly now is dropped, matching the tick, which sets it when the
            // clock reaches its end.
            if (field.ends() <= now) continue;
            if (!known.test(field.dimension())) continue;
            // Same cap as at founding, so a hand-edited store is not a
            // way around the limit.
            if (kept.size() >= 6) continue;
            kept.add(field);
        }
        return kept;
    }

    private static void persist() {
        Store store = store(host);
        if (store == null) return;
        // The whole store is replaced with the map's contents in insertion order, so the
        // oldest-first order survives a restart.
        store.rows.clear();
        store.rows.addAll(DAWNS.values());
        store.setDirty();
    }

    private static Store store(MinecraftServer server) {
        // Without an overworld there is nowhere to save, and changes are kept in memory only.
        if (server == null || server.overworld() == null) return null;
        return server.overworld()
                .getDataStorage()
                .computeIfAbsent(Store.FACTORY, Store.NAME);
    }

    /** The saved copy of the standing Dawns. */
    static final class Store extends SavedData {
        static final String NAME = "arcana_genesis_dawns";
        static final SavedData.Factory<Store> FACTORY = new SavedData.Factory<>(Store::new, Store::load);

        final List<GenesisDawn.Field> rows = new ArrayList<>();

        // Called by the saved-data storage.
        @SuppressWarnings("unused")
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag out = new ListTag();
            for (GenesisDawn.Field field : rows) {
                CompoundTag row = new CompoundTag();
                row.putUUID("id", field.id());
                row.putUUID("caster", field.caster());
                row.putString("dimension", field.dimension().location().toString());
                row.putDouble("x", field.center().x);
                row.putDouble("y", field.center().y);
                row.putDouble("z", field.center().z);
                row.putDouble("radius", field.radius());
                row.putInt("aeon", field.aeon());
                row.putInt("level", field.level());
                row.putLong("born", field.born());
                row.putLong("ends", field.ends());
                out.add(row);
            }
            tag.put("dawns", out);
            return tag;
        }

        static Store load(CompoundTag tag, HolderLookup.Provider registries) {
            Store store = new Store();
            // Rows that are not compounds are skipped by the typed read, so the cast is safe.
            for (Tag element : tag.getList("dawns", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) element;
                try {
                    // A row missing an id or caster, or with an unparsable dimension, is skipped;
                    // other fields fall back to zero.
                    if (!row.hasUUID("id") || !row.hasUUID("caster")) continue;
                    ResourceLocation id = ResourceLocation.tryParse(row.getString("dimension"));
                    if (id == null) continue;
                    store.rows.add(new GenesisDawn.Field(
                            row.getUUID("id"),
                            row.getUUID("caster"),
                            ResourceKey.create(Registries.DIMENSION, id),
                            new Vec3(row.getDouble("x"), row.getDouble("y"), row.getDouble("z")),
                            row.getDouble("radius"),
                            row.getInt("aeon"),
                            row.getInt("level"),
                            row.getLong("born"),
                            row.getLong("ends"),
                            0));
                } catch (IllegalArgumentException | NullPointerException ruined) {
                    Guard.recovered(FEATURE + " (load)", ruined, null);
                }
            }
            return store;
        }
    }

    // ── console ─────────────────────────────────────────────────

    /** The Dawns standing in a level, with their counters, for the console. */
    public static List<Map<String, Object>> debug(ServerLevel world) {
        ArrayList<Map<String, Object>> out = new ArrayList<>();
        if (world == null) return out;
        long t = clock(world.getServer());
        for (GenesisDawn.Field field : List.copyOf(DAWNS.values())) {
            if (!field.dimension().equals(world.dimension())) continue;
            // This can create a tally for a Dawn that has none.
            Tally tally = tally(field.id());
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("id", field.id().toString());
            row.put("x", field.center().x);
            row.put("y", field.center().y);
            row.put("z", field.center().z);
            row.put("radius", field.radius());
            row.put("left", field.left(t));
            row.put("total", field.total());
            row.put("aeon", field.aeon());
            row.put("level", field.level());
            row.put("caster", field.caster().toString());
            // Reported from the caster lookup at the time of the call, not from the tally's online
            // flag.
            row.put("online", GenesisDawn.caster(world, field) != null);
            row.put("allies", tally.allies);
            row.put("burned", tally.burned);
            row.put("quickened", tally.quickened);
            row.put("extinguished", tally.extinguished);
            row.put("ticking", tally.ticking);
            row.put("mana", GenesisBalance.manaFactor(field.age(t), field.aeon()));
            out.add(row);
        }
        return out;
    }

    // ── trace ───────────────────────────────────────────────────

    private static void trace(GenesisDawn.Field field, String type, Map<String, Object> attrs) {
        LinkedHashMap<String, Object> event = new LinkedHashMap<>();
        event.put("kind", type);
        event.put("caster", field.caster().toString());
        event.put("instance", field.id().toString());
        // Reads the clock of the bound server, which is 0 when none is bound.
        event.put("tick", clock(host));
        event.put(
                "position",
                List.of(field.center().x, field.center().y, field.center().z));
        event.put("radius", field.radius());
        event.put("aeon", field.aeon());
        event.put("level", field.level());
        event.putAll(attrs);
        CombatTrace.record(event);
    }
}
