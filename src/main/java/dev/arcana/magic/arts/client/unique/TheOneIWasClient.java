/*
 * Wires the client into the mod's event bus. At client setup it installs the handler that opens
 * TheOneIWasScreen for each received offer, it registers PastSelfRenderer for the past-self
 * entity, and send posts the player's chosen spell back to the server.
 */
package dev.arcana.magic.arts.client.unique;

import dev.arcana.magic.arts.unique.TheOneIWasContent;
import dev.arcana.magic.arts.unique.TheOneIWasPackets;
import dev.arcana.util.Guard;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client side of The One I Was: registers the past-self renderer, opens the offer screen, sends the choice. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class TheOneIWasClient {
    private TheOneIWasClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers installing the receiver to the main thread after parallel setup.
        event.enqueueWork(() -> TheOneIWasPackets.offerReceiver(TheOneIWasClient::offer));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TheOneIWasContent.PAST_SELF, PastSelfRenderer::new);
    }

    private static void offer(TheOneIWasPackets.Offer offer) {
        Minecraft mc = Minecraft.getInstance();
        // Offers that arrive while there is no local player are dropped.
        if (mc.player == null) {
            return;
        }
        mc.setScreen(new TheOneIWasScreen(offer));
    }

    static void send(UUID session, String spell) {
        Guard.run("The One I Was", () -> {
            // With no connection to the server, nothing is sent.
            if (Minecraft.getInstance().getConnection() == null) {
                return;
            }
            PacketDistributor.sendToServer(new TheOneIWasPackets.Choose(session, spell));
        });
    }
}
