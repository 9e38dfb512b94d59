/*
 * Registers a prompt with RacePicking during client setup; when called, it shows an accept/decline
 * confirmation screen and, on acceptance, sends a Confirm packet to the server.
 */
package dev.arcana.race.client;

import dev.arcana.race.RacePicking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of race picking. Hands {@link RacePicking} a plain accept/decline
 * {@link ConfirmScreen} and sends the confirmation to the server when accepted.
 */

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RacePickingClient {

    private RacePickingClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration until the parallel setup phase has finished, running
        // it on the main thread.
        event.enqueueWork(() -> RacePicking.asker(RacePickingClient::ask));
    }

    static void ask() {
        var mc = Minecraft.getInstance();
        // With no player in a world, the request is dropped rather than queued.
        if (mc.player == null) return;
        // An already open screen is never replaced, so the prompt is skipped in that case.
        if (mc.screen != null) return;

        mc.setScreen(new ConfirmScreen(yes -> {
            // Both answers close the prompt first; declining sends nothing to the server.
            mc.setScreen(null);
            if (yes) PacketDistributor.sendToServer(new RacePicking.Confirm());
        }, Component.translatable("arcana.screen.race_picking.title"),
                Component.translatable("arcana.screen.race_picking.message"),
                Component.translatable("arcana.screen.race_picking.yes"),
                Component.translatable("arcana.screen.race_picking.no")));
    }
}
