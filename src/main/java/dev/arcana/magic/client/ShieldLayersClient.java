package dev.arcana.magic.client;

import dev.arcana.magic.shield.ShieldBalance;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.magic.shield.ShieldLayer;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.magic.shield.ShieldPackets;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client copy of the shield layers sent by the server: the current walls,
 * the walls still fading out after they dropped, and the feed of the
 * client-side shield index.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ShieldLayersClient {
    /** Feature name used when guarding the logout cleanup. */
    static final String FEATURE = "Protection Shield (layers) (effects)";
    /**
     * All-zero owner id given to every index barrier built here.
     */
    private static final UUID NOBODY = new UUID(0L, 0L);
    /**
     * A wall as seen by its own core; receding walls keep these fields for a
     * while after the server drops them.
     */
    public record Wall(long key, long core, double radius, boolean lit, float integrity, float from, long changedAt, int color) {}

    private static final Map<Long, ShieldPackets.LayerEntry> LAYERS = new LinkedHashMap<>();
    private static final Map<Long, Wall> GOING = new LinkedHashMap<>();
    private static ResourceLocation dimension;

    private ShieldLayersClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> ShieldPackets.layerReceiver(ShieldLayersClient::receive));
    }

    /** Nothing of the old world is kept after logging out. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, ShieldLayersClient::clear);
    }

    /** Drops receding walls once their fade-out has run its course. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var level = Minecraft.getInstance().level;
        if (level == null || GOING.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        // A receding wall is kept for its fade-out time from its last shown value plus 10 ticks of
        // slack.
        GOING.values().removeIf(wall ->
                now - wall.changedAt() > ShieldBalance.transition(wall.from(), 0) + 10
                        // A change stamped in the future means the game clock went back.
                        || now < wall.changedAt() - 5);
    }

    private static void clear() {
        LAYERS.clear();
        GOING.clear();
        dimension = null;
    }

    /** @return one core's layers, or null where none was seen */
    public static ShieldPackets.LayerEntry layers(long core) {
        return LAYERS.get(core);
    }

    private static long now() {
        var level = Minecraft.getInstance().level;
        return level == null ? 0 : level.getGameTime();
    }

    private static void receive(ShieldPackets.Layers packet) {
        // A packet for another dimension discards everything held, including fading walls, since
        // keys from the old dimension no longer apply.
        if (!packet.dimension().equals(dimension)) {
            LAYERS.clear();
            GOING.clear();
            dimension = packet.dimension();
        }
        long now = now();

        // The walls are captured before the layers are replaced so ones that vanished can be found
        // by key.
        List<Wall> before = walls(false);
        LAYERS.clear();
        for (var entry : packet.entries()) {
            LAYERS.put(entry.core(), entry);
        }

        // A wall that is not in the new state but was lit has receded; it
        // fades out from the value it was showing.
        Map<Long, Wall> after = new HashMap<>();
        for (Wall wall : walls(false)) {
            after.put(wall.key(), wall);
        }
        for (Wall wall : before) {
            if (!after.containsKey(wall.key()) && wall.lit()) {
                // The fade starts from the value being shown at this moment, clamped to 0..1000,
                // so a wall still rising or falling does not jump.
                float from = (float) Math.clamp(ShieldBalance.shown(wall.from(), wall.radius(), wall.changedAt(), now), 0, 1000);
                GOING.put(wall.key(), new Wall(wall.key(), wall.core(), wall.radius(), false, wall.integrity(), from, now, wall.color()));
            }
        }
        // A wall that comes back stops fading out and is drawn from the live state again.
        for (Long key : after.keySet()) {
            GOING.remove(key);
        }

        index(ResourceKey.create(Registries.DIMENSION, packet.dimension()));
    }

    /** Feeds the lit walls into the client-side shield index. */
    private static void index(ResourceKey<Level> dimension) {
        List<ShieldIndex.Barrier> domes = new ArrayList<>();
        // Only lit walls go into the index; fading walls in GOING never do.
        for (Wall wall : walls(false)) {
            if (!wall.lit()) {
                continue;
            }
            // The dome the wall belongs to tells whether it is allied.
            var body = ShieldClient.INSTANCE.entry(wall.core());
            var pos = BlockPos.of(wall.core());
            domes.add(new ShieldIndex.Barrier(wall.key(), NOBODY, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    wall.radius(), body != null && body.allied()));
        }
        ShieldIndex.layerClient(dimension, new ShieldIndex.Index(domes));
    }

    /**
     * Rebuilds the index when the domes change in the dimension currently held.
     *
     * @param dimension where the change landed; ignored when null
     */
    static void domesChanged(ResourceKey<Level> dimension) {
        // Changes for any other dimension, or before any packet was received, are ignored.
        if (dimension != null && dimension.location().equals(ShieldLayersClient.dimension)) {
            index(dimension);
        }
    }

    /**
     * The walls as the renderer builds them: position from their core, radius
     * split from the dome's radius across its layers.
     *
     * @param closed also the walls going out
     */
    public static List<Wall> walls(boolean closed) {
        List<Wall> out = new ArrayList<>();
        for (ShieldPackets.LayerEntry entry : LAYERS.values()) {
            var dome = ShieldClient.INSTANCE.entry(entry.core());
            // Layers whose dome has not reached the client are skipped; they show up once the dome
            // arrives and the walls are built again.
            if (dome == null) {
                continue; // no dome known for this core, no wall
            }
            // Wall i takes radius i of the split, so the walls list is read by the same index as
            // the layers list.
            double[] radii = ShieldLayers.radii(dome.radius(), entry.layers());
            for (int i = 0; i < entry.layers().size(); i++) {
                var view = entry.walls().get(i);
                out.add(new Wall(entry.key(i), entry.core(), radii[i], view.lit(),
                        view.integrity(), view.from(), view.changedAt(), entry.layers().get(i).color()));
            }
        }
        if (closed) {
            out.addAll(GOING.values());
        }
        return out;
    }

    /** Debug: the walls as the renderer sees them. */
    public static Map<String, Object> debug() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("domes", LAYERS.size());
        out.put("going", GOING.size());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Wall wall : walls(false)) {
            BlockPos core = BlockPos.of(wall.core());
            list.add(Map.of("core", List.of(core.getX(), core.getY(), core.getZ()),
                    "radius", Math.round(wall.radius() * 10.0) / 10.0,
                    "lit", wall.lit(), "integrity", wall.integrity(),
                    "color", "#%06X".formatted(wall.color())));
        }
        out.put("walls", list);
        return out;
    }
}
