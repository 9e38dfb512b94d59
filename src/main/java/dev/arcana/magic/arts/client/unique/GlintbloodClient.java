/*
 * Client-side event hooks for Glintblood. During setup, the offer receiver is registered so that
 * each incoming offer opens a `GlintbloodScreen`. Every player renderer gets a `GlintbloodLayer`.
 * Logging out clears the stored skin state. `send` returns a choice to the server as a `Choose`
 * packet.
 */
package dev.arcana.magic.arts.client.unique;

import dev.arcana.magic.arts.unique.GlintbloodPackets;
import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Glintblood art on the client: the player layer, the offer screen, the choice packet, and clearing skins on logout. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class GlintbloodClient {

    private GlintbloodClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The receiver is registered through `enqueueWork`, so it is installed on the main thread
        // rather than during parallel setup.
        event.enqueueWork(() -> GlintbloodPackets.offerReceiver(GlintbloodClient::offer));
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            EntityRenderer<? extends Player> renderer = event.getSkin(model);
            // Only renderers that are `PlayerRenderer` instances receive the layer.
            if (renderer instanceof PlayerRenderer player) player.addLayer(new GlintbloodLayer(player));
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Arcana Arts: Glintblood", GlintbloodSkin::clear);
    }

    private static void offer(GlintbloodPackets.Offer offer) {
        Minecraft mc = Minecraft.getInstance();
        // An offer that arrives with no local player is dropped without opening a screen.
        if (mc.player == null) return;
        mc.setScreen(new GlintbloodScreen(offer));
    }

    static void send(UUID session, String id, String replace) {
        Guard.run("Arcana Arts: Glintblood", () -> {
            if (Minecraft.getInstance().getConnection() == null) return;
            // A null `replace` is sent as an empty string, so the packet never carries null.
            PacketDistributor.sendToServer(new GlintbloodPackets.Choose(session, id, replace == null ? "" : replace));
        });
    }
}
