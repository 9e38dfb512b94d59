/*
 * Keeps the King spells' per-player menu choices, pending block restores and tide entries as world
 * saved data, stored in the overworld's data storage under one fixed name so every dimension
 * shares a single copy. Callers edit the public collections directly and then call setDirty, as
 * KingMenus.choose does; load and save turn the whole state into NBT and back. Positions are
 * written through the pair of pos helpers as a dimension id string plus a packed block long.
 * Loading clamps numbers and caps list sizes, so a hand-edited or oversized save comes back inside
 * the limits that the menus enforce.
 */
package dev.arcana.magic.king;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public final class KingData extends SavedData {
    /**
     * focus separates focus marks from protected marks; the menus list and remove marks by id, so
     * that id must stay unique within a player's list.
     */
    public record Mark(UUID id, GlobalPos at, int radius, boolean focus) {}
    public record Tide(UUID field, GlobalPos at, BlockState before, long until) {}

    /**
     * Defaults for a player with no saved entry: size 12, crack index 0, and ten burst types all
     * set to "Arcane". The types list is fixed at ten entries and is only overwritten by index,
     * never grown.
     */
    public static final class Choices {
        public int size = 12;
        public int crack;
        public final List<Mark> marks = new ArrayList<>();
        public final List<String> types = new ArrayList<>(Collections.nCopies(10, "Arcane"));
    }

    public record Restore(UUID owner, GlobalPos at, BlockState before, BlockState expected, long after) {}

    /**
     * Insertion order is kept, so save writes players and tides in the order they were first
     * added.
     */
    public final Map<UUID, Choices> players = new LinkedHashMap<>();
    /**
     * Keyed by position, so each block position holds at most one tide.
     */
    public final Map<GlobalPos, Tide> tides = new LinkedHashMap<>();
    public final ArrayDeque<Restore> repairs = new ArrayDeque<>();

    /**
     * Even a read inserts a default entry for an unknown player, and nothing here marks the data
     * dirty.
     */
    public Choices choices(UUID id) { return players.computeIfAbsent(id, k -> new Choices()); }

    /**
     * If nothing is stored yet, the constructor makes an empty instance; otherwise load rebuilds
     * it from the save.
     */
    public static KingData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(KingData::new, KingData::load), "arcana_king_magic");
    }

    /**
     * The block position is packed into one long with asLong and restored with BlockPos.of in the
     * reader below.
     */
    private static CompoundTag pos(GlobalPos at) {
        CompoundTag n = new CompoundTag();
        n.putString("dim", at.dimension().location().toString());
        n.putLong("at", at.pos().asLong());
        return n;
    }

    /**
     * Returns null when the stored dimension string does not parse; every caller then skips that
     * entry.
     */
    private static GlobalPos pos(CompoundTag n) {
        ResourceLocation id = ResourceLocation.tryParse(n.getString("dim"));
        return id == null ? null : GlobalPos.of(ResourceKey.create(Registries.DIMENSION, id), BlockPos.of(n.getLong("at")));
    }

    public static KingData load(CompoundTag tag, HolderLookup.Provider lookup) {
        KingData data = new KingData();
        for (Tag item : tag.getList("players", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) item;
            if (!n.hasUUID("id")) continue;
            Choices c = data.choices(n.getUUID("id"));
            // Out-of-range values are pulled to the nearest limit, for example a stored size of 40
            // loads as 32 and a crack of -3 loads as 0.
            c.size = Math.clamp(n.getInt("size"), 4, 32);
            c.crack = Math.clamp(n.getInt("crack"), 0, 9);
            // i counts the copied names: entries past the tenth are ignored, and a shorter list
            // leaves the remaining defaults in place.
            int i = 0; for (Tag t : n.getList("types", Tag.TAG_STRING)) if (i < 10) c.types.set(i++, t.getAsString());
            for (Tag t : n.getList("marks", Tag.TAG_COMPOUND)) {
                CompoundTag m = (CompoundTag) t;
                GlobalPos at = pos(m);
                // The cap is checked before adding, so at most 16 marks load per player, the same
                // limit that choose enforces.
                if (at == null || !m.hasUUID("id") || c.marks.size() >= 16) continue;
                c.marks.add(new Mark(m.getUUID("id"), at, Math.clamp(m.getInt("radius"), 4, 32), m.getBoolean("focus")));
            }
        }
        for (Tag item : tag.getList("repairs", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) item;
            GlobalPos at = pos(n);
            if (at == null || !n.hasUUID("owner")) continue;
            data.repairs.add(new Restore(n.getUUID("owner"), at,
                    NbtUtils.readBlockState(lookup.lookupOrThrow(Registries.BLOCK), n.getCompound("before")),
                    n.contains("expected") ? NbtUtils.readBlockState(lookup.lookupOrThrow(Registries.BLOCK), n.getCompound("expected")) : null,
                    n.getLong("after")));
        }
        for (Tag item : tag.getList("tides", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) item;
            GlobalPos at = pos(n);
            // The size check runs before put, so a repeated position replaces the earlier tide
            // without counting toward the 8192 cap.
            if (at == null || !n.hasUUID("field") || data.tides.size() >= 8192) continue;
            data.tides.put(at, new Tide(n.getUUID("field"), at,
                    NbtUtils.readBlockState(lookup.lookupOrThrow(Registries.BLOCK), n.getCompound("before")), n.getLong("until")));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag all = new ListTag();
        players.forEach((id, c) -> {
            CompoundTag n = new CompoundTag(); n.putUUID("id", id); n.putInt("size", c.size); n.putInt("crack", c.crack);
            ListTag types = new ListTag(); c.types.forEach(t -> types.add(StringTag.valueOf(t))); n.put("types", types);
            ListTag marks = new ListTag();
            c.marks.forEach(m -> { CompoundTag v = pos(m.at); v.putUUID("id", m.id); v.putInt("radius", m.radius); v.putBoolean("focus", m.focus); marks.add(v); });
            n.put("marks", marks); all.add(n);
        });
        tag.put("players", all);
        ListTag repairsTag = new ListTag();
        for (Restore r : repairs) {
            CompoundTag n = pos(r.at); n.putUUID("owner", r.owner); n.put("before", NbtUtils.writeBlockState(r.before));
            if (r.expected != null) n.put("expected", NbtUtils.writeBlockState(r.expected));
            n.putLong("after", r.after); repairsTag.add(n);
        }
        tag.put("repairs", repairsTag);
        ListTag tideTag = new ListTag();
        for (Tide t : tides.values()) { CompoundTag n = pos(t.at); n.putUUID("field", t.field); n.put("before", NbtUtils.writeBlockState(t.before)); n.putLong("until", t.until); tideTag.add(n); }
        tag.put("tides", tideTag);
        return tag;
    }
}
