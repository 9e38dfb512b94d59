package dev.arcana.magic.arts.gate;

import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Remembers where the caster last stood in each dimension, kept in the player's persistent data and read
 * on the server.
 */
@EventBusSubscriber(modid = "arcana")
public final class WorldGateData {
    private WorldGateData() {}

    public static final String KEY = "arcana_world_gate";

    /** Most dimensions remembered per player. */
    public static final int MOST = 64;

    /** How often, in server ticks, every online player's position is recorded. */
    public static final int EVERY = 20;

    /** One known dimension. {@code seen} is the overworld game time when it was recorded. */
    public record Place(ResourceKey<Level> dimension, Vec3 at, float yaw, long seen) {}

    /** What is known, in no particular order. */
    public static List<Place> places(ServerPlayer player) {
        List<Place> places = new ArrayList<>();
        // Missing tags read as empty compounds, so a player with nothing saved gets an empty list.
        CompoundTag saved = player.getPersistentData().getCompound(KEY).getCompound("places");
        for (String key : saved.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            // Keys that do not parse as a resource location are skipped rather than failing the
            // whole list.
            if (id == null) continue;
            CompoundTag entry = saved.getCompound(key);
            Vec3 at = new Vec3(entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"));
            // Stored state is not trusted: entries with non-finite or out-of-world coordinates are skipped.
            if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)) continue;
            // Only x and z are bounded; y may be any finite value.
            if (Math.abs(at.x) > 30_000_000 || Math.abs(at.z) > 30_000_000) continue;
            places.add(new Place(ResourceKey.create(Registries.DIMENSION, id), at,
                    entry.getFloat("yaw"), entry.getLong("seen")));
        }
        return places;
    }

    /** Where the caster stood in {@code dimension} last, or null if they never have. */
    @Nullable
    public static Place place(ServerPlayer player, ResourceKey<Level> dimension) {
        for (Place place : places(player)) {
            // Keys are unique per dimension, so at most one entry can match.
            if (place.dimension().equals(dimension)) return place;
        }
        return null;
    }

    /**
     * Remembers where the caster stands right now, but only where {@link WorldGateSites#standing} allows it.
     */
    public static void record(ServerPlayer player) {
        if (!WorldGateSites.standing(player)) return;
        // The full dimension id is the storage key, in the same form places() parses back.
        String dimension = player.level().dimension().location().toString();
        // The wire cannot carry a key longer than its bound, so an entry for one could be neither listed
        // nor chosen.
        if (dimension.length() > 128) return;
        CompoundTag data = player.getPersistentData();
        CompoundTag stored = data.getCompound(KEY);
        CompoundTag saved = stored.getCompound("places");
        // A new dimension past the ceiling is refused rather than written.
        if (!saved.contains(dimension) && saved.size() >= MOST) return;

        CompoundTag entry = new CompoundTag();
        entry.putDouble("x", player.getX());
        entry.putDouble("y", player.getY());
        entry.putDouble("z", player.getZ());
        // Stored in the -180..180 range.
        entry.putFloat("yaw", Mth.wrapDegrees(player.getYRot()));
        // Overworld time is used so that seen values from different dimensions are comparable.
        entry.putLong("seen", player.server.overworld().getGameTime());
        saved.put(dimension, entry);
        // The tags are written back, since a tag read for an absent key is not attached to the
        // player's data.
        stored.put("places", saved);
        data.put(KEY, stored);
    }

    /** Records every online player's position once every {@link #EVERY} ticks. */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // With EVERY at 20, this is once a second at the normal tick rate.
        if (event.getServer().getTickCount() % EVERY != 0) return;

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // One player whose record throws must not deny it to the rest of the server.
            Guard.run("Gate of Worlds", player, () -> record(player));
        }
    }

    /**
     * Records the position just before the player leaves a dimension. At LOWEST so that a cancellation by
     * any other listener is already known; a cancelled travel records nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void leaving(EntityTravelToDimensionEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Guard.run("Gate of Worlds", player, () -> record(player));
    }

    /** Records the position the player logs in at. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Guard.run("Gate of Worlds", player, () -> record(player));
        }
    }

    /** Carries the remembered places over to the new player entity. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cloned(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer original)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The player's persistent data is not carried to the new entity on its own, so it is
        // copied here.
        Guard.always("Gate of Worlds", () -> {
            CompoundTag source = original.getPersistentData();
            if (source.contains(KEY)) {
                // A copy, so the new entity never shares a mutable tag with the old one.
                player.getPersistentData().put(KEY, source.getCompound(KEY).copy());
            }
        });
    }
}
