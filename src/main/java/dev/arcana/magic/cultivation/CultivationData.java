/*
 * Persists cultivation state as saved data on the overworld under KEY. It holds a permanent slot
 * per player, with a counter for the next free slot, and the open sessions keyed by owner. load
 * and save mirror each other through NBT, and each session's own fields go through Session.write
 * and Session.read.
 */
package dev.arcana.magic.cultivation;

import java.util.HashMap;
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

/** Saved cultivation state: each player's slot and the open sessions. */
public final class CultivationData extends SavedData {
    static final String KEY = "arcana_cultivation";

    /** Each player's slot in the realm, assigned once and kept. */
    final Map<UUID, Integer> slots = new HashMap<>();

    /**
     * The next slot to hand out. It grows by one for each new player, and slots are never taken
     * back.
     */
    int nextSlot;

    /** Open sessions by owner. */
    final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * write and read store owner, home, position, rotation and the int, long and reserve fields.
     * awaiting, effect, seat and nextChime are not stored, so a loaded session has them as false,
     * null, zero and zero.
     */
    static final class Session {
        UUID owner;
        ResourceKey<Level> home = Level.OVERWORLD;
        double x, y, z;
        float yaw, pitch;
        int slot, tier, phase, seed, seconds, insight;
        long phaseStart;
        double reserve;
        boolean awaiting;
        @Nullable UUID effect;
        int seat;
        long nextChime;

        CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.putUUID("owner", owner);
            // home is stored as its dimension id string and rebuilt as a dimension key in read.
            t.putString("home", home.location().toString());
            t.putDouble("x", x); t.putDouble("y", y); t.putDouble("z", z);
            t.putFloat("yaw", yaw); t.putFloat("pitch", pitch);
            t.putInt("slot", slot); t.putInt("tier", tier);
            t.putInt("phase", phase);
            t.putInt("seed", seed);
            t.putInt("seconds", seconds);
            t.putInt("insight", insight);
            t.putLong("phaseStart", phaseStart);
            t.putDouble("reserve", reserve);
            return t;
        }

        static Session read(CompoundTag t) {
            Session s = new Session();
            s.owner = t.getUUID("owner");
            // An unparsable home falls back to the overworld
            ResourceLocation home = ResourceLocation.tryParse(t.getString("home"));
            s.home = home == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, home);
            s.x = t.getDouble("x"); s.y = t.getDouble("y"); s.z = t.getDouble("z");
            s.yaw = t.getFloat("yaw"); s.pitch = t.getFloat("pitch");
            s.slot = t.getInt("slot"); s.tier = t.getInt("tier");
            s.phase = t.getInt("phase");
            s.seed = t.getInt("seed");
            s.seconds = t.getInt("seconds");
            s.insight = t.getInt("insight");
            s.phaseStart = t.getLong("phaseStart");
            s.reserve = t.getDouble("reserve");
            return s;
        }
    }

    /** Stored on the overworld. */
    static CultivationData get(MinecraftServer server) {
        // computeIfAbsent builds the data through load when a saved copy exists, and otherwise
        // through the constructor with empty maps and nextSlot 0.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CultivationData::new, CultivationData::load, null), KEY);
    }

    /** The player's slot in the realm, assigned once and kept. */
    int slot(UUID player) {
        // On the first call for a player, the current counter is taken; for example, with nextSlot
        // 3 the player gets slot 3 and the counter becomes 4. setDirty makes sure the new entry is
        // saved.
        Integer slot = slots.get(player);
        if (slot == null) {
            slot = nextSlot++;
            slots.put(player, slot);
            setDirty();
        }
        return slot;
    }

    static CultivationData load(CompoundTag tag, HolderLookup.Provider registries) {
        CultivationData data = new CultivationData();
        // A tag with no nextSlot reads as 0, as do missing slot entries.
        data.nextSlot = tag.getInt("nextSlot");
        CompoundTag slots = tag.getCompound("slots");
        // UUID.fromString throws on a key that is not a UUID, which aborts the whole load.
        for (String key : slots.getAllKeys()) data.slots.put(UUID.fromString(key), slots.getInt(key));
        for (Tag element : tag.getList("sessions", Tag.TAG_COMPOUND)) {
            Session s = Session.read((CompoundTag) element);
            // Sessions are keyed by their stored owner, so if two entries share an owner, the
            // later one replaces the earlier.
            data.sessions.put(s.owner, s);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The whole state is written on every save, and the slots map is keyed by UUID strings so
        // that load can parse them back.
        tag.putInt("nextSlot", nextSlot);
        CompoundTag slots = new CompoundTag();
        this.slots.forEach((id, slot) -> slots.putInt(id.toString(), slot));
        tag.put("slots", slots);
        ListTag list = new ListTag();
        for (Session s : sessions.values()) list.add(s.write());
        tag.put("sessions", list);
        return tag;
    }
}
