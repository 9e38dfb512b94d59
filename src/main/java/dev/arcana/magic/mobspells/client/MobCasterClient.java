/*
 * Keeps the latest caster presence per entity id for the client's current level and adds
 * CasterBookLayer to a fixed list of vanilla renderers. Presences arrive through the callback
 * registered with MobCasters at client setup. Lookups check both level identity and UUID, so a
 * reused entity id or a changed level yields null rather than stale data.
 */
package dev.arcana.magic.mobspells.client;

import dev.arcana.magic.mobspells.MobCasters;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Keeps the mob-caster presence received from the server for the current level
 * and adds the carried-grimoire layer to the supported mob renderers.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MobCasterClient {
    /**
     * Keyed by network entity id; emptied on logout, whenever receive sees a different level
     * object, and on reaching 4096 entries.
     */
    private static final Map<Integer, MobCasters.Presence> CASTERS = new HashMap<>();
    /** Vanilla entities that get the grimoire layer. */
    private static final List<EntityType<?>> BOOKED = List.of(
            EntityType.PIGLIN, EntityType.PIGLIN_BRUTE, EntityType.ZOMBIE, EntityType.HUSK,
            EntityType.ZOMBIE_VILLAGER, EntityType.DROWNED, EntityType.PILLAGER);
    /**
     * The level the map belongs to, compared by identity.
     */
    private static ClientLevel level;
    /** Debug counters: confirms the layer attached and is being drawn. */
    static int layers;
    static int drawn;

    private MobCasterClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration as deferred setup work rather than on the parallel
        // setup thread.
        event.enqueueWork(() -> MobCasters.client(MobCasterClient::receive));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        CASTERS.clear();
        level = null;
    }

    private static void receive(MobCasters.Presence presence) {
        ClientLevel current = Minecraft.getInstance().level;
        // Any new level object, including null, drops every entry before the presence is
        // considered.
        if (current != level) {
            CASTERS.clear();
            level = current;
        }
        // Presences for another dimension are ignored.
        if (level == null || !level.dimension().location().equals(presence.dimension())) return;
        // Instead of evicting single entries, the whole map is dropped; those mobs show no book
        // until their presence is sent again.
        if (CASTERS.size() >= 4096) CASTERS.clear();
        CASTERS.put(presence.entity(), presence);
    }

    /** @return the grimoire-carrier state of a loaded entity, or null. */
    public static MobCasters.Presence presence(Entity entity) {
        if (entity.level() != level) return null;
        MobCasters.Presence presence = CASTERS.get(entity.getId());
        // Entity ids can be reused, so the stored UUID must also match the entity's.
        return presence != null && presence.uuid().equals(entity.getUUID()) ? presence : null;
    }

    /** The torso part the grimoire is attached to, or null for unknown models. */
    private static ModelPart body(EntityModel<?> model) {
        if (model instanceof HumanoidModel<?> humanoid) return humanoid.body;
        if (model instanceof IllagerModel<?> illager) {
            // Illager bodies are found by child name under the root part.
            return illager.root().getChild("body");
        }
        return null;
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        BookModel book = new BookModel(event.getEntityModels().bakeLayer(ModelLayers.BOOK));
        // One BookModel and one body lookup are shared by every layer added below.
        Function<EntityModel, ModelPart> part = MobCasterClient::body;
        for (EntityType<?> type : BOOKED) {
            // Types whose renderer is not a LivingEntityRenderer get no layer.
            if (!(event.getRenderer(type) instanceof LivingEntityRenderer renderer)) continue;
            renderer.addLayer(new CasterBookLayer(renderer, book, part,
                    renderer.getModel() instanceof IllagerModel ? 3.0F : 2.0F));
            layers++;
        }
    }

    public static Map<String, Object> debug() {
        // Debug snapshot of entry count and the layer counters.
        return Map.of("casters", CASTERS.size(), "layers", layers, "booksDrawn", drawn);
    }
}
