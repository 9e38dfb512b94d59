/*
 * Keeps per-player Shadow Training state as saved data in the overworld's storage: a stable
 * numeric slot for each player, a next-allowed-start time, the player's active session, and a
 * history of recent start times. Callers reach the single instance through get, which loads it
 * under KEY or creates it empty. save and load round-trip every map through NBT, with sessions
 * stored as a list of compounds keyed back by owner on load. slot and started mark the data dirty
 * so the world save writes it.
 */
package dev.arcana.magic.arts.shadowtraining;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Shadow Training registry, in the overworld's saved data.
 */
public final class TrainingData extends SavedData {
    static final String KEY = "arcana_shadow_training";

    /** Stable slots, one per player, handed out in order. */
    final Map<UUID, Integer> slots = new HashMap<>();
    /**
     * Slot to hand out next; restored from NBT so slots are never reused across restarts.
     */
    int nextSlot;
    /** Next allowed start, epoch ms. */
    final Map<UUID, Long> ready = new HashMap<>();
    final Map<UUID, Session> sessions = new HashMap<>();
    /** Recent training starts, counted over a trailing window. */
    final Map<UUID, List<Long>> starts = new HashMap<>();

    static final int STARTS_KEPT = 64;

    /** The wall clock, epoch ms. */
    static long clock() {
        return System.currentTimeMillis();
    }

    /**
     * Records a start at this instant and returns how many starts the player had already made in
     * the trailing window, capped at {@code most}.
     */
    int started(UUID player, long now, long window, int most) {
        // Entries outside the window are dropped first, so with window 60000 and now 100000 a list
        // of 30000, 50000 and 90000 keeps two, returns min(2, most) and then appends 100000. Times
        // after now are also dropped, which discards entries from a clock that went backwards.
        var list = starts.computeIfAbsent(player, id -> new ArrayList<>());
        list.removeIf(at -> at <= now - window || at > now);
        // A negative most is treated as zero, so the result is never negative.
        int earlier = Math.min(list.size(), Math.max(0, most));
        list.add(now);
        while (list.size() > STARTS_KEPT) list.removeFirst();
        setDirty();
        return earlier;
    }

    /** One player's training session. */
    static final class Session {
        UUID owner;
        String name = "";
        ResourceKey<Level> home = Level.OVERWORLD;
        double x, y, z;
        float yaw, pitch, health;
        int tier, mastery, slot, kills;
        long started, ends;
        double ep, baseEp;
        /** Starts already counted before this session; persisted with it. */
        int earlier;
        /** Damage already paid, kept between 0 and 0.5 on load. */
        double hitPaid;
        @Nullable UUID body;
        @Nullable UUID shadow;
        long nextShadow;
        boolean ending;

        /**
         * shadow, nextShadow and ending are not written, so a session read back has them null,
         * zero and false.
         */
        CompoundTag write() {
            var t = new CompoundTag();
            t.putUUID("owner", owner);
            t.putString("name", name);
            t.putString("home", home.location().toString());
            t.putDouble("x", x); t.putDouble("y", y); t.putDouble("z", z);
            t.putFloat("yaw", yaw); t.putFloat("pitch", pitch); t.putFloat("health", health);
            t.putInt("tier", tier); t.putInt("mastery", mastery); t.putInt("slot", slot);
            t.putInt("kills", kills);
            t.putLong("started", started); t.putLong("ends", ends);
            t.putDouble("ep", ep); t.putDouble("baseEp", baseEp);
            t.putInt("earlier", earlier);
            t.putDouble("hitPaid", hitPaid);
            if (body != null) t.putUUID("body", body);
            return t;
        }

        static Session read(CompoundTag t) {
            var s = new Session();
            s.owner = t.getUUID("owner");
            s.name = t.getString("name");
            // An unparsable home id falls back to the overworld rather than failing the whole
            // load.
            ResourceLocation home = ResourceLocation.tryParse(t.getString("home"));
            s.home = home == null
                ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, home);
            s.x = t.getDouble("x"); s.y = t.getDouble("y"); s.z = t.getDouble("z");
            s.yaw = t.getFloat("yaw"); s.pitch = t.getFloat("pitch"); s.health = t.getFloat("health");
            s.tier = t.getInt("tier"); s.mastery = t.getInt("mastery"); s.slot = t.getInt("slot");
            s.kills = t.getInt("kills");
            s.started = t.getLong("started"); s.ends = t.getLong("ends");
            s.ep = t.getDouble("ep"); s.baseEp = t.getDouble("baseEp");
            s.earlier = t.getInt("earlier");
            s.hitPaid = Math.clamp(t.getDouble("hitPaid"), 0.0, 0.5);
            // body is optional and stays null when the tag has no UUID under that key.
            if (t.hasUUID("body")) s.body = t.getUUID("body");
            return s;
        }
    }

    /**
     * Returns the same instance on every call while the overworld's storage holds it; the factory
     * passes no data fixer type.
     */
    static TrainingData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(TrainingData::new, TrainingData::load, null), KEY);
    }

    /**
     * The first call for a player takes nextSlot and advances it, so with nextSlot at 3 the player
     * gets 3 and the counter becomes 4; later calls return 3 without marking dirty.
     */
    int slot(UUID player) {
        Integer slot = slots.get(player);
        if (slot == null) {
            slot = nextSlot++;
            slots.put(player, slot);
            setDirty();
        }
        return slot;
    }

    static TrainingData load(CompoundTag tag, HolderLookup.Provider registries) {
        var data = new TrainingData();
        data.nextSlot = tag.getInt("nextSlot");
        var slots = tag.getCompound("slots");
        // Keys are player UUID strings; UUID.fromString throws on a malformed key, aborting the
        // load.
        for (String key : slots.getAllKeys()) data.slots.put(UUID.fromString(key), slots.getInt(key));
        var ready = tag.getCompound("ready");
        for (String key : ready.getAllKeys()) data.ready.put(UUID.fromString(key), ready.getLong(key));
        // Type 10 is the compound tag id, so list elements of any other type are ignored by
        // getList.
        for (Tag element : tag.getList("sessions", 10)) {
            var s = Session.read((CompoundTag) element);
            data.sessions.put(s.owner, s);
        }
        var starts = tag.getCompound("starts");
        for (String key : starts.getAllKeys()) {
            var list = new ArrayList<Long>();
            for (long at : starts.getLongArray(key)) list.add(at);
            // Empty histories are skipped, matching save, so a player only appears in starts once
            // they have a time recorded.
            if (!list.isEmpty()) data.starts.put(UUID.fromString(key), list);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("nextSlot", nextSlot);
        var slots = new CompoundTag();
        this.slots.forEach((id, slot) -> slots.putInt(id.toString(), slot));
        tag.put("slots", slots);
        var ready = new CompoundTag();
        this.ready.forEach((id, time) -> ready.putLong(id.toString(), time));
        tag.put("ready", ready);
        var list = new ListTag();
        for (Session s : sessions.values()) list.add(s.write());
        tag.put("sessions", list);
        var starts = new CompoundTag();
        this.starts.forEach((id, times) -> {
            // Histories are written as long arrays in list order, preserving oldest-first order
            // for started's trimming.
            if (!times.isEmpty()) starts.putLongArray(
                id.toString(), times.stream().mapToLong(Long::longValue).toArray());
        });
        tag.put("starts", starts);
        return tag;
    }
}
