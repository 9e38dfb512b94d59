/*
 * On the client only, binds renderers to the Devourer and heart entity types and, during client
 * setup, registers a DevourerLook with ArtsClient under the key 979.
 */
package dev.arcana.magic.cosmos.devourer.client;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.cosmos.devourer.DevourerContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client seam for the Devourer: entity renderers and its arts look. */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class DevourerClient {

    private DevourerClient() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(DevourerContent.DEVOURER, DevourerRenderer::new);
        event.registerEntityRenderer(DevourerContent.HEART, DevourerHeartRenderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the look registration to the main thread, after parallel mod setup
        // has finished.
        event.enqueueWork(() -> ArtsClient.look(979, new DevourerLook()));
    }
}
