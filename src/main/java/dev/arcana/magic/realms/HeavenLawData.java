/*
 * Keeps, per server, the set of condemned players and the set of players awaiting banishment,
 * stored in the overworld's data storage under arcana_heaven_law. Each mutator marks the data
 * dirty only when a set actually changes, so repeated calls cause no extra saves.
 */
package dev.arcana.magic.realms;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class HeavenLawData extends SavedData {
    public static final SavedData.Factory<HeavenLawData> FACTORY = new SavedData.Factory<>(
        HeavenLawData::new, HeavenLawData::load);

    private final Set<UUID> offenders = new HashSet<>();
    private final Set<UUID> awaitingBanishment = new HashSet<>();

    public static HeavenLawData get(MinecraftServer server) {
        // Loads the saved data the first time it is asked for, or creates an empty one through
        // FACTORY, and returns the same instance afterwards.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "arcana_heaven_law");
    }

    public boolean condemned(UUID player) {
        return this.offenders.contains(player);
    }

    public void condemn(UUID player) {
        if (this.offenders.add(player)) {
            this.setDirty();
        }
    }

    public boolean awaitingBanishment(UUID player) {
        return this.awaitingBanishment.contains(player);
    }

    public void beginBanishment(UUID player) {
        if (this.awaitingBanishment.add(player)) {
            this.setDirty();
        }
    }

    public void endBanishment(UUID player) {
        if (this.awaitingBanishment.remove(player)) {
            this.setDirty();
        }
    }

    public void redeem(UUID player) {
        if (this.offenders.remove(player)) {
            this.setDirty();
        }
        // Redeeming clears both states, so a redeemed player is neither condemned nor awaiting
        // banishment.
        this.endBanishment(player);
    }

    public static HeavenLawData load(CompoundTag tag, HolderLookup.Provider registries) {
        HeavenLawData data = new HeavenLawData();
        ListTag entries = tag.getList("offenders", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            // Entries without a player UUID are skipped rather than failing the whole load.
            if (!entry.hasUUID("player")) {
                continue;
            }
            UUID player = entry.getUUID("player");
            data.offenders.add(player);
            if (entry.getBoolean("awaiting_banishment")) {
                data.awaitingBanishment.add(player);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Writes one entry per offender, carrying the awaiting-banishment flag; the awaiting set
        // is stored only through these entries.
        for (UUID player : this.offenders) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            entry.putBoolean("awaiting_banishment", this.awaitingBanishment.contains(player));
            entries.add(entry);
        }
        tag.put("offenders", entries);
        return tag;
    }
}
