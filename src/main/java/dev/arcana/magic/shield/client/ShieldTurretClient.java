/*
 * Hooks the shield turret's client-side pieces into the client event bus. During client setup it
 * stores, in ShieldTurrets.screen, a callback that opens a ShieldTurretScreen for a given
 * position. When renderers are registered, it binds ShieldTurretRenderer to the turret block
 * entity type.
 */
package dev.arcana.magic.shield.client;

import dev.arcana.magic.shield.ShieldTurretContent;
import dev.arcana.magic.shield.ShieldTurrets;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only wiring for the shield turret: the screen opener and the block entity renderer.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ShieldTurretClient {

    private ShieldTurretClient() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The assignment goes through enqueueWork so the shared static field is written on the
        // main thread, not during parallel mod setup.
        event.enqueueWork(() -> ShieldTurrets.screen =
                pos -> Minecraft.getInstance().setScreen(new ShieldTurretScreen(pos)));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ShieldTurretContent.TURRET_ENTITY, ShieldTurretRenderer::new);
    }
}
