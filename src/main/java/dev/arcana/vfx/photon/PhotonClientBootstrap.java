/*
 * Hooks the effect service into client events. Each client tick advances PhotonVFXService, and the
 * AFTER_ENTITIES render stage drives the per-frame placement of bone-attached effects. Logging out
 * or reloading resources ends every active effect with a matching reason. When the arcana.dev
 * system property is true, the first tick with no overlay showing runs the probe and magic asset
 * checks once.
 */
package dev.arcana.vfx.photon;

import com.lowdragmc.photon.client.fx.FXHelper;
import com.mojang.logging.LogUtils;

import dev.arcana.dev.PhotonMagicAssets;
import dev.arcana.dev.PhotonProbeAssets;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;
import dev.arcana.vfx.api.EffectSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PhotonClientBootstrap {
    /**
     * Set before the checks run, so a failing check is logged once and never retried while the
     * client stays open.
     */
    private static boolean checkedProbes;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Photon effects", () -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Waiting for a null overlay holds the checks back until the loading overlay has
            // closed; Boolean.getBoolean is true only when the property reads "true", ignoring
            // case.
            if (!checkedProbes && Boolean.getBoolean("arcana.dev") && minecraft.getOverlay() == null) {
                checkedProbes = true;
                try {
                    PhotonProbeAssets.ensure();
                    PhotonMagicAssets.ensure();
                } catch (Exception failure) {
                    LogUtils.getLogger().error("[Arcana] Photon probe authoring/validation failed", failure);
                }
            }
            PhotonVFXService.INSTANCE.tick();
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always("Photon effects", () -> {
            // Ending effects with LEVEL_UNLOADED here records a final snapshot for each; debug
            // logging is also turned off, so it does not carry into the next session.
            PhotonVFXService.INSTANCE.clear(EffectSnapshot.EndReason.LEVEL_UNLOADED);
            PhotonVFXService.INSTANCE.debug(false);
        });
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // Active runtimes are ended with RESOURCE_RELOAD before Photon's FX cache is dropped.
            PhotonVFXService.INSTANCE.clear(EffectSnapshot.EndReason.RESOURCE_RELOAD);
            FXHelper.clearCache();
        });
    }

    @SubscribeEvent
    public static void frame(RenderLevelStageEvent event) {
        GuardClient.draw("Photon effects", event.getPoseStack(), () -> {
            // The event fires for several stages per frame, so bone placement is filtered to one
            // stage and runs once per frame.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                PhotonVFXService.INSTANCE.frame(event.getPartialTick());
            }
        });
    }
}
