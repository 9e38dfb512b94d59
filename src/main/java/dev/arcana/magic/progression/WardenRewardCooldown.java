/*
 * Records per player, as saved data on the overworld, the game time of their last reward, and
 * refuses another for TICKS ticks. The static claim always uses the overworld's storage and clock,
 * whatever level it is given. The instance claim records each grant and marks the data dirty, so
 * save writes it as a list of uuid and last entries that load reads back.
 */
package dev.arcana.magic.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

// Kept as overworld saved data so the cooldown survives restarts.
final class WardenRewardCooldown extends SavedData {
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    static final long TICKS = 6000L;

    private static final SavedData.Factory<WardenRewardCooldown> FACTORY = new SavedData.Factory<>(
            WardenRewardCooldown::new, WardenRewardCooldown::load);

    private final Map<UUID, Long> lastReward = new HashMap<>();

    static boolean claim(ServerLevel level, UUID player) {
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(FACTORY, "arcana_warden_reward_cooldown")
                .claim(player, overworld.getGameTime());
    }

    boolean claim(UUID player, long now) {
        Long previous = lastReward.get(player);
        // A recorded time later than now, as after the world clock is reset, doesn't block, so the
        // claim goes through and overwrites it. Example: with a last reward at 1000, a claim at
        // 6999 is refused and one at 7000 is granted.
        if (previous != null && now >= previous && now - previous < TICKS) return false;
        lastReward.put(player, now);
        setDirty();
        return true;
    }

    static WardenRewardCooldown load(CompoundTag tag, HolderLookup.Provider provider) {
        WardenRewardCooldown cooldown = new WardenRewardCooldown();
        ListTag entries = tag.getList("players", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            // Entries lacking either field are skipped rather than failing the load.
            if (entry.hasUUID("uuid") && entry.contains("last", Tag.TAG_LONG)) {
                cooldown.lastReward.put(entry.getUUID("uuid"), entry.getLong("last"));
            }
        }
        return cooldown;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag entries = new ListTag();
        lastReward.forEach((uuid, last) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("uuid", uuid);
            entry.putLong("last", last);
            entries.add(entry);
        });
        tag.put("players", entries);
        return tag;
    }
}
