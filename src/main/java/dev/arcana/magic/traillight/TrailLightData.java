/*
 * Stores one guide waypoint per player UUID as a dimension plus block position, in a single
 * saved-data instance shared by the whole server. Callers obtain it through get, read with
 * waypoint(UUID) and write with waypoint(UUID, GlobalPos), which marks the data dirty so it is
 * written out. On reading, save's list of player, dimension and packed position entries is rebuilt
 * by load, which silently skips malformed or out-of-range entries.
 */
package dev.arcana.magic.traillight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists each player's Trail Light guide waypoint.
 */
public final class TrailLightData extends SavedData {
    /** Creates and loads the saved waypoint data. */
    public static final SavedData.Factory<TrailLightData> FACTORY = new SavedData.Factory<>(TrailLightData::new, TrailLightData::load);

    /**
     * Keyed by player UUID, so setting a second waypoint for the same player replaces the first.
     */
    private final Map<UUID, GlobalPos> waypoints = new HashMap<>();

    public static TrailLightData get(MinecraftServer server) {
        // Kept once in the overworld's data storage for the whole server.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_trail_light");
    }

    /**
     * Returns null when the player has no stored waypoint.
     */
    public GlobalPos waypoint(UUID player) {
        return waypoints.get(player);
    }

    /**
     * setDirty is what makes the storage write this data on its next save, so a put without it
     * would be lost on restart.
     */
    public void waypoint(UUID player, GlobalPos point) {
        waypoints.put(player, point);
        setDirty();
    }

    /**
     * Entries without a player UUID or with an unparseable dimension string are dropped instead of
     * failing the whole load.
     */
    public static TrailLightData load(CompoundTag tag, HolderLookup.Provider registries) {
        TrailLightData data = new TrailLightData();
        tag.getList("waypoints", Tag.TAG_COMPOUND).forEach(value -> {
            CompoundTag entry = (CompoundTag) value;
            ResourceLocation dimension = ResourceLocation.tryParse(entry.getString("dimension"));
            if (!entry.hasUUID("player") || dimension == null) {
                return;
            }
            BlockPos position = BlockPos.of(entry.getLong("position"));
            // Casting to long before abs keeps the comparison from overflowing. Positions past
            // 30,000,000 on X or Z are discarded.
            if (Math.abs((long) position.getX()) > 30_000_000L || Math.abs((long) position.getZ()) > 30_000_000L) {
                return;
            }
            data.waypoints.put(entry.getUUID("player"), GlobalPos.of(
                    ResourceKey.create(Registries.DIMENSION, dimension), position));
        });
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each entry keeps the player, the dimension and the packed block position.
        ListTag list = new ListTag();
        // The list follows HashMap iteration order, so entry order in the saved tag is not stable
        // between saves.
        waypoints.forEach((player, point) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            entry.putString("dimension", point.dimension().location().toString());
            entry.putLong("position", point.pos().asLong());
            list.add(entry);
        });
        tag.put("waypoints", list);
        return tag;
    }
}
