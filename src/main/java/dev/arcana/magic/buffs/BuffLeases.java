/*
 * Keeps a saved-data map in overworld storage from a (target, spell) pair to one lease. Each lease
 * records the caster, target, buff, dimension, expiry and amplifier. put overwrites any lease for
 * the same pair, while remove deletes only if the stored lease equals the one given, so an older
 * lease cannot remove a newer one. Each change marks the data dirty so it is written out. save
 * writes a list of compounds, and load skips entries without UUIDs or with an unknown spell and
 * clamps the amplifier.
 */
package dev.arcana.magic.buffs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved record of the buff effects applied by Arcana casts. */
final class BuffLeases extends SavedData {
    /**
     * Pairs the empty constructor with load for computeIfAbsent.
     */
    static final Factory<BuffLeases> FACTORY = new Factory<>(BuffLeases::new, BuffLeases::load);

    /**
     * Allows at most one lease per target and spell.
     */
    record Key(UUID target, String spell) {}

    /**
     * recipientOwner may be null; the shorter constructors default it to null and automatic to
     * false.
     */
    record Lease(UUID token, UUID owner, UUID target, String spell, String dimension, long expires, int amplifier,
            UUID recipientOwner, boolean automatic) {
        Lease(UUID token, UUID owner, UUID target, String spell, String dimension, long expires, int amplifier) {
            this(token, owner, target, spell, dimension, expires, amplifier, null, false);
        }

        Lease(UUID token, UUID owner, UUID target, String spell, String dimension, long expires, int amplifier, UUID recipientOwner) {
            this(token, owner, target, spell, dimension, expires, amplifier, recipientOwner, false);
        }
    }

    private final Map<Key, Lease> leases = new HashMap<>();

    static BuffLeases get(MinecraftServer server) {
        // Stored once in the overworld, so all dimensions share one instance.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_buff_leases");
    }

    Lease get(UUID target, String spell) {
        return leases.get(new Key(target, spell));
    }

    List<Lease> all() {
        // Returns a copy so callers can put or remove while iterating.
        return new ArrayList<>(leases.values());
    }

    List<Lease> owned(UUID owner, String spell) {
        return leases.values().stream().filter(l -> l.owner().equals(owner) && l.spell().equals(spell)).toList();
    }

    /**
     * Returns this owner's manual leases on targets that are no longer selected; automatic leases
     * and re-selected targets are left out.
     */
    List<Lease> replaced(UUID owner, String spell, Set<UUID> selected) {
        return owned(owner, spell).stream()
                .filter(lease -> !lease.automatic() && !selected.contains(lease.target()))
                .toList();
    }

    void put(Lease lease) {
        leases.put(new Key(lease.target(), lease.spell()), lease);
        setDirty();
    }

    void remove(Lease lease) {
        // Record equality compares every component, including the token.
        if (leases.remove(new Key(lease.target(), lease.spell()), lease)) setDirty();
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var lease : leases.values()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("token", lease.token());
            value.putUUID("owner", lease.owner());
            value.putUUID("target", lease.target());
            // The field is left out when null, and load reads its absence back as null.
            if (lease.recipientOwner() != null) value.putUUID("recipient_owner", lease.recipientOwner());
            value.putString("spell", lease.spell());
            value.putString("dimension", lease.dimension());
            value.putLong("expires", lease.expires());
            value.putInt("amplifier", lease.amplifier());
            value.putBoolean("automatic", lease.automatic());
            list.add(value);
        }
        tag.put("leases", list);
        return tag;
    }

    static BuffLeases load(CompoundTag tag, HolderLookup.Provider registries) {
        BuffLeases result = new BuffLeases();
        for (Tag element : tag.getList("leases", Tag.TAG_COMPOUND)) {
            CompoundTag value = (CompoundTag) element;
            if (!value.hasUUID("token") || !value.hasUUID("owner") || !value.hasUUID("target")
                    || !BuffBalance.SPELLS.contains(value.getString("spell"))) continue;
            Lease lease = new Lease(value.getUUID("token"), value.getUUID("owner"), value.getUUID("target"),
                    value.getString("spell"), value.getString("dimension"), value.getLong("expires"),
                    Math.clamp(value.getInt("amplifier"), 0, 79),
                    value.hasUUID("recipient_owner") ? value.getUUID("recipient_owner") : null,
                    value.getBoolean("automatic"));
            // If two entries share a target and spell, the later one wins.
            result.leases.put(new Key(lease.target(), lease.spell()), lease);
        }
        return result;
    }
}
