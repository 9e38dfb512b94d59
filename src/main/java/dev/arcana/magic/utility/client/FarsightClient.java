/*
 * Zooms the view for the Farsight passive, on the client only. While the effect is active,
 * scrolling sets a target zoom. Each client tick eases the current zoom toward that target, and
 * the FOV event narrows the view by a factor interpolated between the last two ticks. The HUD
 * draws corner brackets and a zoom readout. All handlers share the static fields, and level
 * changes, logout and resource reloads return them to the unzoomed state through reset.
 */
package dev.arcana.magic.utility.client;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.TimeStopClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.utility.UtilityBalance;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Purely sensory Farsight client effect: never controls the camera rotation.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class FarsightClient {
    private static final String EFFECT = "Farsight (effects)";
    /**
     * The zoom that tick eases toward, kept within 1 and limit(). It is 2 on activation and 1
     * while inactive.
     */
    private static double target = 2.0;
    private static double zoom = 1.0;
    /**
     * Zoom at the start of the latest tick, so fov can blend toward zoom by partial tick.
     */
    private static double previous = 1.0;
    private static boolean wasActive;
    /**
     * FOV left after fov runs; only debug reads it.
     */
    private static double lastFov = 70;
    /**
     * Level seen on the last tick; a different reference, including null, triggers a reset.
     */
    private static ClientLevel level;

    private FarsightClient() {
    }

    public static boolean active() {
        var minecraft = Minecraft.getInstance();
        // Every condition must hold, so opening any screen deactivates the effect and tick eases
        // the zoom back to 1.
        return !Guard.off(EFFECT)
                && minecraft.player != null
                && minecraft.level != null
                && minecraft.screen == null
                && !minecraft.player.isSpectator()
                && !TimeStopClient.inputLocked()
                && MagicClient.INSTANCE.has("passives", "arcana:farsight");
    }

    private static double limit() {
        // The mastery value is cast to int, dropping any fraction.
        return UtilityBalance.zoomLimit((int) MagicClient.INSTANCE.mastery("arcana:farsight", "level"));
    }

    public static double sensitivity() {
        // At zoom 4, mouse sensitivity becomes 0.25; the max keeps the multiplier at or below 1.
        return active() ? 1 / Math.max(1, zoom) : 1;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // While Farsight is active the scroll wheel steps the zoom target and the event is consumed.
        Guard.run(EFFECT, () -> {
            if (active()) {
                // Each notch multiplies the target by 1.35, so 2 becomes 2.7 and one notch back
                // gives 2. A negative delta zooms out.
                target = Math.clamp(target * Math.pow(1.35, event.getScrollDeltaY()), 1, limit());
                event.setCanceled(true);
            }
        });
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run(EFFECT, () -> {
            var minecraft = Minecraft.getInstance();
            if (level != minecraft.level) {
                reset();
                level = minecraft.level;
            }
            var now = active();
            // A fresh activation starts at 2x rather than at the previous target.
            if (now && !wasActive) {
                target = 2;
            }
            if (!now) {
                target = 1;
            }
            // Clamped again because limit() can drop while the effect is active.
            target = Math.clamp(target, 1, limit());
            previous = zoom;
            // Closes 30% of the remaining gap each tick, so going from 1 toward 2 gives 1.3, 1.51,
            // 1.657, and so on.
            zoom += (target - zoom) * 0.3;
            // Without this snap, the easing would approach the target forever.
            if (Math.abs(zoom - target) < 0.001) {
                zoom = target;
            }
            wasActive = now;
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov event) {
        Guard.run(EFFECT, () -> {
            if (!event.usedConfiguredFov() || Minecraft.getInstance().level == null) {
                return;
            }
            // With previous 1.3, zoom 1.51 and partial tick 0.5, the factor is 1.405.
            var factor = previous + (zoom - previous) * Math.clamp(event.getPartialTick(), 0.0, 1.0);
            // At 70 degrees with factor 2, tan(35°) is 0.700, halved to 0.350, and atan gives
            // 19.3°, so the FOV is about 38.6°.
            if (factor > 1.001 && Minecraft.getInstance().screen == null) {
                // Shrink the tangent of the half angle by the zoom factor.
                event.setFOV(Math.toDegrees(2 * Math.atan(
                        Math.tan(Math.toRadians(event.getFOV()) / 2) / factor)));
            }
            lastFov = event.getFOV();
        });
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Guard.run(EFFECT, () -> {
            var minecraft = Minecraft.getInstance();
            if (!active() || minecraft.options.hideGui) {
                return;
            }
            var graphics = event.getGuiGraphics();
            var x = graphics.guiWidth() / 2;
            var y = graphics.guiHeight() / 2;
            var color = 0x9975bdb8;
            if (HudLayout.shown(HudElements.FARSIGHT_BRACKETS)) {
                // Draws one L-shaped bracket at each corner, 27 pixels across and 20 up or down
                // from the centre. Each bracket has an 8-pixel horizontal arm and a 7-pixel
                // vertical arm, both pointing inward.
                for (var sx : new int[] { -1, 1 }) {
                    for (var sy : new int[] { -1, 1 }) {
                        var px = x + sx * 27;
                        var py = y + sy * 20;
                        graphics.fill(Math.min(px, px - sx * 7), py, Math.max(px, px - sx * 7) + 1, py + 1, color);
                        graphics.fill(px, Math.min(py, py - sy * 6), px + 1, Math.max(py, py - sy * 6) + 1, color);
                    }
                }
            }
            var label = Component.translatable("arcana.hud.farsight.zoom", ArcanaText.dec(zoom, 1));
            var width = minecraft.font.width(label);
            // The readout's background and text are drawn inside the layout scope.
            try (var hud = HudLayout.at(graphics, HudElements.FARSIGHT_LABEL,
                    x - width / 2 - 3, y + 30, width / 2 * 2 + 6, 12.0F)) {
                // The layout box width width / 2 * 2 + 6 matches the fill, which extends width / 2
                // + 3 on each side. A text width of 31 gives 36 for both.
                if (hud.shown()) {
                    graphics.fill(x - width / 2 - 3, y + 30, x + width / 2 + 3, y + 42, 0xaa11151b);
                    graphics.drawString(minecraft.font, label, x - width / 2, y + 32, 0xc5e9e5, false);
                }
            }
        });
    }

    private static void reset() {
        // target is 2 so the next activation begins at 2x. level is null so the next tick records
        // the current level.
        target = 2;
        previous = 1;
        zoom = 1;
        wasActive = false;
        level = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // execute queues the reset on the client thread, where the other handlers use these
        // fields.
        event.registerReloadListener((ResourceManagerReloadListener) r ->
                Minecraft.getInstance().execute(FarsightClient::reset));
    }

    public static Map<String, Object> debug() {
        // selected is -1 when there is no player.
        return Map.of("active", active(), "zoom", zoom, "target", target, "limit", limit(),
                "fov", lastFov, "selected", Minecraft.getInstance().player == null ? -1
                        : Minecraft.getInstance().player.getInventory().selected);
    }
}
