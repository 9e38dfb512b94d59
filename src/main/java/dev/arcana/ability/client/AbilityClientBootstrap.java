/*
 * Wires the client ability runtime singleton into the NeoForge client lifecycle. Setup registers
 * the network receivers for ability state and rays, plus a listener for animation cues. Each
 * client tick advances the runtime, and each render pass draws it after entities. Logging out and
 * resource reloads both clear the runtime. Each hook runs inside a Guard or GuardClient call under
 * the "Ability animations" label.
 */
package dev.arcana.ability.client;

import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.network.ArcanaNetworking;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class AbilityClientBootstrap {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Setup events can run off the main thread, so the registrations are queued to run on it.
        event.enqueueWork(() -> {
            ArcanaNetworking.clientReceivers(ClientAbilityRuntime.INSTANCE::state, ClientAbilityRuntime.INSTANCE::ray);
            PalAnimationService.INSTANCE.events().onCue(ClientAbilityRuntime.INSTANCE::cue);
        });
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { Guard.run("Ability animations", () -> ClientAbilityRuntime.INSTANCE.tick()); }
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { Guard.always("Ability animations", () -> ClientAbilityRuntime.INSTANCE.clear()); }
    @SubscribeEvent public static void frame(RenderLevelStageEvent event) {
        GuardClient.draw("Ability animations", event.getPoseStack(), () -> {
            // The render event fires once per level stage, so this filter draws only once per
            // frame, after entities, using the partial tick for interpolation.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES)
                ClientAbilityRuntime.INSTANCE.frame(event.getPartialTick());
        });
    }
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Clears runtime state on every client resource reload, just as on logout.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> ClientAbilityRuntime.INSTANCE.clear());
    }
}
