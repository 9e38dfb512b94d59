/*
 * Tracks beacons that first show a beam and plays a timed celebration visual at each one. The
 * beacon's own tick hook calls beaconTick, which samples every 80 game ticks and records a
 * position the first time it is seen lit. That first sighting rewards nearby players and starts a
 * celebration. The server tick then replays the visual each second until it expires. Both steps
 * share one saved record per level, so the lit positions and running celebrations survive a
 * restart.
 */
package dev.arcana.magic.phenomena;

import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class BeaconCelebrations {
    /**
     * Celebration length in game ticks: 400, which is 20 seconds at 20 ticks per second.
     */
    public static final int DURATION = 20 * 20;
    private BeaconCelebrations() {}

    /**
     * Per-level saved state; call setDirty after each change so the data is written on the next
     * save.
     */
    public static final class Records extends SavedData {
        static final SavedData.Factory<Records> FACTORY = new SavedData.Factory<>(Records::new, Records::load);
        /**
         * Packed positions of beacons already celebrated; nothing here ever removes them, so each
         * position celebrates at most once.
         */
        final Set<Long> lit = new HashSet<>();
        /**
         * Packed beacon position mapped to the game tick its celebration started.
         */
        final Map<Long, Long> active = new HashMap<>();
        static Records load(CompoundTag tag, HolderLookup.Provider registries) {
            Records v = new Records();
            for (long position : tag.getLongArray("lit")) v.lit.add(position);
            ListTag list = tag.getList("active", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                var row = list.getCompound(i);
                // Clamps a negative start to 0 so the age check in tick stays meaningful.
                v.active.put(row.getLong("pos"), Math.max(0, row.getLong("started")));
            }
            return v;
        }
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putLongArray("lit", lit.stream().mapToLong(Long::longValue).toArray());
            ListTag list = new ListTag();
            active.forEach((position, started) -> {
                CompoundTag row = new CompoundTag();
                row.putLong("pos", position);
                row.putLong("started", started);
                list.add(row);
            });
            tag.put("active", list);
            return tag;
        }
    }

    private static Records records(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(Records.FACTORY, "arcana_beacon_celebrations");
    }

    public static void beaconTick(ServerLevel level, BlockPos position, BeaconBlockEntity beacon) {
        if (level.getGameTime() % 80L != 0 || beacon.getBeamSections().isEmpty()) return;
        Records v = records(level);
        // Set.add returns false for a position already recorded, which stops a beacon from
        // re-triggering every 80 ticks while it stays lit.
        if (!v.lit.add(position.asLong())) return;
        v.active.put(position.asLong(), level.getGameTime());
        v.setDirty();
        for (ServerPlayer player : level.players()) {
            // Compares squared distance with 4096, a 64-block radius. The notice is sent only when
            // award reports a new grant, so players who already earned it are not notified again.
            if (player.distanceToSqr(position.getCenter()) <= 64 * 64 && ExplorationAchievements.award(player, "beacon_awakening")) {
                MagicServer.notice(player, "LEARNED", ArcanaText.tr("arcana.beacon_celebration.answered"));
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs once per 20 server ticks, so at most one second passes after DURATION before a row
        // is dropped.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) Guard.run("Beacon celebration", () -> {
            Records v = records(level);
            var rows = v.active.entrySet().iterator();
            while (rows.hasNext()) {
                var row = rows.next();
                // Example: started at 1000, the row is removed at the first check with game time
                // 1400 or later.
                if (level.getGameTime() - row.getValue() >= DURATION) { rows.remove(); v.setDirty(); continue; }
                BlockPos position = BlockPos.of(row.getKey());
                // Unloaded positions keep their row and simply skip the visual.
                if (!level.hasChunkAt(position)) continue;
                // Name-based UUID from dimension and position, so each resend for the same beacon
                // carries the same id.
                UUID id = UUID.nameUUIDFromBytes((level.dimension().location() + ":beacon:" + position.asLong()).getBytes(StandardCharsets.UTF_8));
                PhenomenaVisuals.emit(level, new PhenomenaVisuals.Event(level.dimension().location(), id, position.getCenter().add(0,1,0), 2, 1, row.getValue(), DURATION, 0));
            }
        });
    }
}
