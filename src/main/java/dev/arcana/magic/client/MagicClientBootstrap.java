/*
 * Client-only event subscriber that sets up the mod's client side. It registers entity renderers,
 * key mappings, a HUD layer and a resource reload listener. During client setup it fills static
 * callback fields on networking and packet classes with client handlers, so server messages reach
 * client singletons only through those fields. Tick, FOV, logout and level-render events are
 * forwarded to the same singletons, each inside a labelled Guard or GuardClient call.
 */
package dev.arcana.magic.client;

import dev.arcana.magic.network.MagicNetworking;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.GuardClient;

import net.minecraft.client.renderer.entity.WitherSkullRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MagicClientBootstrap {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers ev) {
        ev.registerEntityRenderer(MagicContent.FIREBALL, ArcanaFireballRenderer::new);
        ev.registerEntityRenderer(MagicContent.WITHER_SKULL, WitherSkullRenderer::new);
        ev.registerEntityRenderer(MagicContent.TORNADO, TornadoRenderer::new);
        ev.registerEntityRenderer(MagicContent.HOMING_LIGHT, HomingLightClient.Renderer::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent ev) {
        // enqueueWork runs this block on the main thread rather than during parallel mod setup, so
        // the static callback fields are assigned there.
        ev.enqueueWork(() -> {
            dev.arcana.magic.client.VanillaWildShapeLooks.register();
            // The packet class holds only a function field, so its code never names the screen
            // class directly.
            dev.arcana.magic.server.WildShapeDisguisePackets.client = dev.arcana.magic.client.WildShapeDisguiseScreen::receive;
            dev.arcana.util.GuardClient.install();
            // Drives the spring compass's vanilla "angle" property with the compass needle
            // function, pointing it at whatever SpringCompass.target reads from the stack.
            net.minecraft.client.renderer.item.ItemProperties.register(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .get(MagicContent.id("spring_compass")),
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("angle"),
                    new net.minecraft.client.renderer.item.CompassItemPropertyFunction((level, stack, entity) -> dev.arcana.magic.phenomena.SpringCompass.target(stack)));
            dev.arcana.magic.combo.ComboPackets.receive = dev.arcana.magic.combo.client.ComboScreen::reply;
            var client = MagicClient.INSTANCE;
            MagicNetworking.snapshot = client::snapshot;
            MagicNetworking.catalog = client::catalog;
            MagicNetworking.tabRank = dev.arcana.magic.titles.client.TitlesClient::receive;
            MagicNetworking.notice = client::notice;
            MagicNetworking.pulse = client::pulse;
            // A single presence packet fans out to four listeners, called in this order.
            MagicNetworking.presence = value -> {
                ArcanaWorldEffects.INSTANCE.presence(value);
                FlightClient.INSTANCE.presence(value);
                LightClient.INSTANCE.presence(value);
                MeditationClient.presence(value);
            };
            MagicNetworking.flightBurst = FlightEffects.INSTANCE::burst;
            MagicNetworking.scent = ScentClient.INSTANCE::receive;
            MagicNetworking.bubble = BubbleClient.INSTANCE::receive;
            MagicNetworking.smelt = SmeltClient.INSTANCE::receive;
            MagicNetworking.farewell = ArcanaWorldEffects.INSTANCE::farewell;
            MagicNetworking.arrival = ArcanaWorldEffects.INSTANCE::arrival;
        });
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent ev) {
        ev.register(ArcanaKeys.MENU);
        ev.register(ArcanaKeys.CAST);
        ev.register(ArcanaKeys.PREVIOUS);
        ev.register(ArcanaKeys.NEXT);
        ev.register(ArcanaKeys.CANCEL);
        ev.register(ArcanaKeys.AURA);
        ev.register(ArcanaKeys.SONIC);
        // The numbered slot keys are registered after the fixed keys, in the order of the SLOTS
        // collection.
        for (var key : ArcanaKeys.SLOTS) ev.register(key);
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent ev) {
        // Registered above all other layers, so the quick-slot HUD is drawn over the vanilla HUD,
        // and drawing goes through GuardClient with its label and pose stack.
        ev.registerAboveAll(ResourceLocation.fromNamespaceAndPath("arcana", "quick_slots"),
                (graphics, delta) -> GuardClient.draw("Arcana HUD", graphics.pose(), () -> ArcanaHud.render(graphics, delta)));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ev) {
        dev.arcana.util.Guard.always("Arcana client", () -> MagicClient.INSTANCE.tick());
    }

    @SubscribeEvent
    public static void fov(net.neoforged.neoforge.client.event.ComputeFovModifierEvent ev) {
        dev.arcana.util.Guard.run("Arcana client (view)", () -> {
            // The stillness_root effect wins over flight: a modifier of 1 leaves the view unzoomed
            // even while flying.
            if (ev.getPlayer().hasEffect(MagicContent.effect("stillness_root"))) {
                ev.setNewFovModifier(1F);
            } else if (ev.getPlayer() == net.minecraft.client.Minecraft.getInstance().player && FlightClient.INSTANCE.flyingLocally()) {
                ev.setNewFovModifier(FlightClient.INSTANCE.fov(ev.getPlayer()));
            }
        });
    }

    @SubscribeEvent
    public static void logout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut ev) {
        // Client magic state is cleared first, then Guard is reset, so the next connection starts
        // fresh.
        dev.arcana.util.Guard.always("Arcana client", MagicClient.INSTANCE::clear);
        dev.arcana.util.Guard.reset();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent ev) {
        // Each client resource reload drops all active world effects.
        ev.registerReloadListener((ResourceManagerReloadListener) manager -> ArcanaWorldEffects.INSTANCE.clear());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent ev) {
        dev.arcana.util.GuardClient.draw("Spell effects", ev.getPoseStack(), () -> {
            // This event fires for several render stages; the draw wrapper runs for each, but
            // world effects are rendered only at AFTER_PARTICLES.
            if (ev.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                ArcanaWorldEffects.INSTANCE.render(ev);
            }
        });
    }
}
