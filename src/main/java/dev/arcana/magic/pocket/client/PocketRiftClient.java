/*
 * Registers PocketRiftRenderer as the client-side renderer for the PocketRifts.TYPE entity type
 * when the client's entity renderer registration event fires.
 */
package dev.arcana.magic.pocket.client;

import dev.arcana.magic.pocket.PocketRifts;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PocketRiftClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(PocketRifts.TYPE, PocketRiftRenderer::new);
    }
}
