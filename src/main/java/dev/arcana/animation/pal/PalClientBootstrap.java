/*
 * Wires the animation service into NeoForge client events. Setup registers a PalAnimationLayers
 * factory for players under LAYER at priority 1500, plus the built-in definition. Each client tick
 * advances the service and logout clears it with ENTITY_REMOVED. A reload listener rebuilds
 * definitions from JSON resources. Every player skin renderer gets a BoneCaptureLayer, and bone
 * capture frames are opened after the sky and closed after the level.
 */
package dev.arcana.animation.pal;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;

import dev.arcana.animation.api.AnimationDefinition;
import dev.arcana.animation.api.PlaybackEndReason;
import dev.arcana.util.Guard;

import java.util.ArrayList;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PalClientBootstrap {
    /**
     * The same id is used for factory registration here and for the lookup in
     * PalAnimationService.layerFor.
     */
    public static final ResourceLocation LAYER = ResourceLocation.fromNamespaceAndPath("arcana", "animations");

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // Queued work runs on the main client thread, which register requires.
        event.enqueueWork(() -> {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 1500, player -> new PalAnimationLayers());
            PalAnimationService.INSTANCE.register(AnimationDefinition.shared("arcana:casting_test_tp"));
            LogUtils.getLogger().info("[Arcana] Registered PAL animation service {}", LAYER);
        });
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Guard.run("Player animations", PalAnimationService.INSTANCE::tick);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Player animations", () -> PalAnimationService.INSTANCE.clear(PlaybackEndReason.ENTITY_REMOVED));
    }

    @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            var definitions = new ArrayList<AnimationDefinition>();
            // Reads every .json file under arcana_animations in any namespace.
            manager.listResources("arcana_animations", resource -> resource.getPath().endsWith(".json")).forEach((id, resource) -> {
                try (var reader = resource.openAsReader()) {
                    var definition = new Gson().fromJson(reader, AnimationDefinition.class);
                    // Strips the folder and extension, e.g.
                    // arcana:arcana_animations/spells/fire.json must declare id
                    // "arcana:spells/fire".
                    String expected = id.getNamespace() + ":" + id.getPath().substring("arcana_animations/".length(), id.getPath().length() - ".json".length());
                    if (!expected.equals(definition.id())) {
                        throw new IllegalArgumentException("Animation registration ID must match its resource path");
                    }
                    definitions.add(definition);
                } catch (Exception e) {
                    throw new IllegalStateException("Invalid animation registration " + id, e);
                }
            });
            // Replaces all definitions and ends every running playback.
            PalAnimationService.INSTANCE.resetDefinitions(definitions);
        });
    }

    @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers event) {
        for (var skin : event.getSkins()) {
            // Each skin renderer is cast to PlayerRenderer; null entries are skipped.
            PlayerRenderer renderer = (PlayerRenderer) event.getSkin(skin);
            if (renderer != null) renderer.addLayer(new BoneCaptureLayer<>(renderer));
        }
    }

    @SubscribeEvent public static void renderStage(RenderLevelStageEvent event) {
        Guard.run("Player animations", () -> {
            // AFTER_SKY opens a bone capture frame at the camera position and AFTER_LEVEL closes
            // it; other stages do nothing.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                BoneTransformService.INSTANCE.beginFrame(event.getCamera().getPosition());
            } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                BoneTransformService.INSTANCE.endFrame();
            }
        });
    }
}
