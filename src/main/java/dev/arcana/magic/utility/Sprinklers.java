/*
 * Keeps sprinkler devices per level in saved data that survives restarts. create() validates the
 * nozzle spot, stores the device, publishes its visual wave and waters once at once. The server
 * tick then expires devices and waters each loaded one every 40 ticks, acting as the owner or as a
 * fake player with the owner's profile. All times come from the overworld's game time, so every
 * dimension shares one clock.
 */
package dev.arcana.magic.utility;

import com.mojang.authlib.GameProfile;

import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class Sprinklers {
    private Sprinklers() {}

    /**
     * started and expires are overworld game ticks; tier is clamped to 0–2 on load.
     */
    public record Device(UUID id, UUID owner, String name, BlockPos ground, Vec3 nozzle,
                         long started, long expires, int tier) {}

    public static final class Records extends SavedData {
        static final Factory<Records> FACTORY = new Factory<>(Records::new, Records::load);
        /**
         * Insertion order is kept, so save and debug list devices in the order they were added.
         */
        final Map<UUID, Device> devices = new LinkedHashMap<>();

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            var list = new ListTag();
            for (Device d : devices.values()) {
                var n = new CompoundTag();
                n.putUUID("id", d.id());
                n.putUUID("owner", d.owner());
                n.putString("name", d.name());
                n.putLong("ground", d.ground().asLong());
                n.putDouble("x", d.nozzle().x);
                n.putDouble("y", d.nozzle().y);
                n.putDouble("z", d.nozzle().z);
                n.putLong("started", d.started());
                n.putLong("expires", d.expires());
                n.putInt("tier", d.tier());
                list.add(n);
            }
            tag.put("devices", list);
            return tag;
        }

        /**
         * Stops reading at MAX_SPRINKLERS. It skips entries without both UUIDs, with a non-finite
         * nozzle or one whose squared length is above 3E15, with a negative start, or with a
         * lifetime outside 1–144000 ticks. For example, started 1000 and expires 145001 spans
         * 144001 and is dropped.
         */
        static Records load(CompoundTag tag, HolderLookup.Provider registries) {
            var result = new Records();
            for (var value : tag.getList("devices", Tag.TAG_COMPOUND)) {
                if (result.devices.size() >= UtilityBalance.MAX_SPRINKLERS) break;
                var n = (CompoundTag) value;
                Vec3 pos = new Vec3(n.getDouble("x"), n.getDouble("y"), n.getDouble("z"));
                if (!n.hasUUID("id") || !n.hasUUID("owner") || !Double.isFinite(pos.lengthSqr())
                        || pos.lengthSqr() > 3E15
                        || n.getLong("started") < 0 || n.getLong("expires") <= n.getLong("started")
                        || n.getLong("expires") - n.getLong("started") > 144_000L) continue;
                Device d = new Device(n.getUUID("id"), n.getUUID("owner"), n.getString("name"),
                        BlockPos.of(n.getLong("ground")), pos, n.getLong("started"), n.getLong("expires"),
                        Math.clamp(n.getInt("tier"), 0, 2));
                result.devices.put(d.id(), d);
            }
            return result;
        }
    }

    static Records records(ServerLevel level) {
        // Created empty on first access for each level and stored under the name
        // "arcana_sprinklers".
        return level.getDataStorage().computeIfAbsent(Records.FACTORY, "arcana_sprinklers");
    }

    /**
     * Throws a Refusal when the level already holds MAX_SPRINKLERS devices. It also throws when
     * the nozzle block is unloaded, outside the build height, outside the world border, or has any
     * collision shape.
     */
    static void validate(ServerPlayer owner, Vec3 nozzle) {
        ServerLevel level = owner.serverLevel();
        if (records(level).devices.size() >= UtilityBalance.MAX_SPRINKLERS)
            throw Refusal.of("arcana.sprinkler.refusal.too_many");
        var pos = BlockPos.containing(nozzle);
        if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty())
            throw Refusal.of("arcana.sprinkler.refusal.no_space");
    }

    static Device create(ServerPlayer owner, BlockPos ground, Vec3 nozzle, int mastery, int tier) {
        // Validation runs first, so a refused request stores nothing.
        validate(owner, nozzle);
        ServerLevel level = owner.serverLevel();
        long now = level.getServer().overworld().getGameTime();
        Device d = new Device(UUID.randomUUID(), owner.getUUID(), owner.getGameProfile().getName(),
                ground, nozzle, now, now + UtilityBalance.duration(mastery, tier), tier);
        Records records = records(level);
        records.devices.put(d.id(), d);
        records.setDirty();
        publish(level, d, now);
        // Waters at once instead of waiting for the device's staggered tick slot; the returned
        // list is ignored.
        Irrigation.water(owner, ground, UtilityBalance.SPRINKLER_RADIUS, nozzle);
        return d;
    }

    private static void publish(ServerLevel level, Device d, long now) {
        // Elapsed time is clamped to zero or more and lifetime to 1–144000. The 3 passed here is
        // the same value given to stop() when the device expires.
        UtilityVisuals.publish(level, new UtilityVisuals.Wave(level.dimension().location(), d.id(), d.owner(),
                d.nozzle(), 3, UtilityBalance.SPRINKLER_RADIUS, d.tier(),
                Math.max(0, (int) (now - d.started())),
                Math.clamp(d.expires() - d.started(), 1, 144_000), 1, level.getGameTime()));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            Records records = records(level);
            // Iterates over a copy because expired devices are removed from the map inside the
            // loop.
            for (Device d : List.copyOf(records.devices.values()))
                Guard.run("Sprinkler", () -> {
                    // Expiry is checked before the chunk check, so devices in unloaded chunks
                    // still expire.
                    if (now >= d.expires()) {
                        records.devices.remove(d.id());
                        records.setDirty();
                        UtilityVisuals.stop(level, d.id(), 3);
                        return;
                    }
                    if (!level.hasChunkAt(d.ground())) return;
                    // Each device waters once every 40 ticks, staggered by its id.
                    if (now % 40L == Math.floorMod(d.id().hashCode(), 40)) {
                        // floorMod keeps negative hash codes in 0–39; a device whose value is 13
                        // waters at ticks 13, 53, 93 and so on. The online owner is used only when
                        // in this level; otherwise a fake player carries the stored UUID and name,
                        // with a fixed name if that is blank.
                        ServerPlayer online = event.getServer().getPlayerList().getPlayer(d.owner());
                        ServerPlayer owner = online == null || online.serverLevel() != level
                                ? FakePlayerFactory.get(level,
                                new GameProfile(d.owner(), d.name().isBlank() ? "ArcanaGardener" : d.name()))
                                : online;
                        Irrigation.water(owner, d.ground(), UtilityBalance.SPRINKLER_RADIUS, d.nozzle());
                        publish(level, d, now);
                    }
                });
        }
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        // Lists devices in the player's current level; remaining is clamped at zero, and both it
        // and lifetime are in ticks.
        long now = p.server.overworld().getGameTime();
        return Map.of("devices", records(p.serverLevel()).devices.values().stream().map(d -> Map.of(
                "id", d.id().toString(), "owner", d.owner().toString(),
                "position", List.of(d.nozzle().x, d.nozzle().y, d.nozzle().z),
                "ground", List.of(d.ground().getX(), d.ground().getY(), d.ground().getZ()),
                "remaining", Math.max(0L, d.expires() - now), "lifetime", d.expires() - d.started(),
                "tier", d.tier())).toList());
    }
}
