/*
 * Converts a guest map of UUID to name into an NBT list and back. load reads the key "guests", so
 * a list from save round-trips only when stored under that key. Insertion order survives through
 * the LinkedHashMap.
 */
package dev.arcana.magic.shield;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Saving and loading of a shield's guest whitelist.
 */
public final class ShieldAccess {

    private ShieldAccess() {
    }

    static ListTag save(Map<UUID, String> guests) {
        ListTag list = new ListTag();
        guests.forEach((id, name) -> {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", id);
            tag.putString("name", name);
            list.add(tag);
        });
        return list;
    }

    static Map<UUID, String> load(CompoundTag tag) {
        Map<UUID, String> guests = new LinkedHashMap<>();
        for (Tag entry : tag.getList("guests", Tag.TAG_COMPOUND)) {
            CompoundTag guest = (CompoundTag) entry;
            // Entries without an id are dropped, and once MAX_GUESTS (64) are held the rest are
            // skipped. A repeated UUID overwrites the earlier name without growing the map.
            if (!guest.hasUUID("id") || guests.size() >= ShieldBalance.MAX_GUESTS) continue;
            String name = guest.getString("name");
            // Names are clamped to 16 characters on read.
            guests.put(guest.getUUID("id"), name.substring(0, Math.min(16, name.length())));
        }
        return guests;
    }
}
