package dev.arcana.magic.wands.client;

import dev.arcana.magic.wands.WandPackets;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * The client half of the stowed-focus display: keeps the synced
 * {@link dev.arcana.magic.wands.WandPackets.Stowed} state per entity and adds
 * the render layer to the player renderers.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class WandStowClient {
    // Stowed foci by entity id; entries leave when the entity leaves or on logout.
    private static final Map<Integer, WandPackets.Stowed> STOWED = new HashMap<>();

    private WandStowClient() {
    }

    static WandPackets.Stowed get(int entityId) {
        return STOWED.get(entityId);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Incoming stowed packets reach this client store only after client setup has run.
        WandPackets.client = WandStowClient::accept;
    }

    private static void accept(WandPackets.Stowed view) {
        // Nothing stowed clears the entry.
        if (view.staff().isEmpty() && view.wand().isEmpty()) STOWED.remove(view.entity());
        else STOWED.put(view.entity(), view);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(model);
            // The layer is added for every player skin model the event reports.
            if (renderer != null) renderer.addLayer(new StowedFocusLayer((RenderLayerParent<AbstractClientPlayer,
                    PlayerModel<AbstractClientPlayer>>) renderer));
        }
    }

    @SubscribeEvent
    public static void gone(EntityLeaveLevelEvent event) {
        // The local player's entry is kept when its entity leaves.
        if (event.getLevel().isClientSide() && !(event.getEntity() instanceof LocalPlayer))
            STOWED.remove(event.getEntity().getId());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // All entity ids become invalid after logout, so the whole map is cleared.
        STOWED.clear();
    }
}
