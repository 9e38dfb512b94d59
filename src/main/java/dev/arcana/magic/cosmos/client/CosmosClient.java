/*
 * Client-only event hooks for the cosmos mobs: one handler binds each of four entity types to its
 * GeckoLib renderer when renderers are registered, and the other queues CosmosLooks.register
 * during client setup.
 */
package dev.arcana.magic.cosmos.client;

import dev.arcana.magic.cosmos.CosmosMobs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CosmosClient {
    private CosmosClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CosmosMobs.VOID_RAY, VoidRayRenderer::new);
        event.registerEntityRenderer(CosmosMobs.REGOLITH_BURROWER, RegolithBurrowerRenderer::new);
        event.registerEntityRenderer(CosmosMobs.VOID_SERPENT, VoidSerpentRenderer::new);
        event.registerEntityRenderer(CosmosMobs.RIMEWALKER, RimewalkerRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the call so it runs on the main thread rather than inside the
        // parallel setup phase.
        event.enqueueWork(CosmosLooks::register);
    }
}
