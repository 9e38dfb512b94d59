/*
 * Draws a fading hint line above the hotbar that points toward the spring target stored under
 * "springTrail" in the client magic state, while the spring compass is held. On each post-GUI
 * render, draw rebuilds the message from that JSON object and the player's position. It then moves
 * the shared opacity toward shown or hidden by the time since the previous frame, and draws
 * through a HudLayout scope. The three static fields carry over between frames, so a fade-out
 * keeps showing the last message. logout clears them so the next session starts invisible and with
 * no time gap.
 */
package dev.arcana.magic.phenomena.client;

import com.google.gson.JsonObject;

import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.phenomena.SpringCompass;
import dev.arcana.text.ArcanaText;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** A fading line of text above the hotbar that points toward the tracked spring
 *  while the spring compass is held. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "arcana")
public final class SpringTrailHud {
    /**
     * Millisecond time of the previous frame; 0 means there was none, which makes the first
     * frame's fade step 0.
     */
    private static long last;
    /**
     * Kept in [0, 1] and moved by 3 per second toward 1 while shown and toward 0 while hidden.
     */
    private static float opacity;
    /**
     * Left unchanged when the target disappears, so the fading-out line still shows the previous
     * message.
     */
    private static Component text = Component.empty();

    private SpringTrailHud() {}

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        opacity = 0;
        last = 0;
        text = Component.empty();
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Shown only while a target is known and the compass is held.
        JsonObject marker = MagicClient.INSTANCE.state().getAsJsonObject("springTrail");
        boolean show = marker != null && !marker.isEmpty() && !SpringCompass.held(mc.player).isEmpty();
        if (show && marker.has("searching")) {
            text = Component.translatable("arcana.hud.spring_compass.searching");
        } else if (show) {
            // The target counts only in the dimension named by the marker; otherwise the line
            // fades out with its old text.
            show = marker.get("dimension").getAsString().equals(mc.level.dimension().location().toString());
            if (show) {
                double dx = marker.get("x").getAsDouble() - mc.player.getX();
                double dz = marker.get("z").getAsDouble() - mc.player.getZ();
                // Horizontal distance rounded up, e.g. dx = 3, dz = 4 gives 5.
                int range = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz));
                // atan2(-dx, dz) is the yaw that faces the target (0 for a target straight along
                // +z), and subtracting the player's yaw wraps it to a relative angle in [-180,
                // 180).
                float angle = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - mc.player.getYRot());
                // Within 7 blocks the line says arrived if the height gap is at most 4, else
                // vertical; farther out, |angle| < 15 is ahead, > 150 is behind, and the sign
                // picks right or left.
                text = range <= 7
                        ? Component.translatable(Math.abs(mc.player.getY() - marker.get("y").getAsDouble()) <= 4
                                ? "arcana.hud.spring_compass.arrived" : "arcana.hud.spring_compass.vertical")
                        : Component.translatable(Math.abs(angle) < 15 ? "arcana.hud.spring_compass.ahead"
                                : Math.abs(angle) > 150 ? "arcana.hud.spring_compass.behind"
                                : angle > 0 ? "arcana.hud.spring_compass.right" : "arcana.hud.spring_compass.left",
                        ArcanaText.num(range));
            }
        }
        long now = Util.getMillis();
        // Capped at 0.1 s so a frame stall cannot swing the opacity. A 16 ms frame moves it by
        // 0.048, so a full fade takes about a third of a second.
        float delta = last == 0 ? 0 : Math.min(0.1f, (now - last) / 1000f);
        last = now;
        opacity = Mth.clamp(opacity + (show ? 1 : -1) * delta * 3f, 0, 1);
        // Opacity is updated before this return, so the fade keeps progressing while the GUI is
        // hidden or blocked.
        if (opacity < 0.02f || mc.options.hideGui || HudLayout.screenBlocks()) return;
        GuiGraphics graphics = event.getGuiGraphics();
        // Opacity of at least 0.02 already gives alpha 5; the floor keeps the top byte nonzero,
        // and the vanilla font draws a colour with a near-zero top byte fully opaque.
        int alpha = Math.max(5, Math.round(opacity * 255));
        // ARGB: alpha in the top byte over a fixed RGB tint.
        int color = alpha << 24 | 0xA8EAE5;
        // The layout scope receives the text's rectangle, centred and 72 px above the bottom, 1 px
        // wider than the text and 9 tall. Its shown() decides whether the text is drawn.
        try (HudLayout.Scope at = HudLayout.at(graphics, HudElements.SPRING_COMPASS,
                (graphics.guiWidth() - mc.font.width(text)) / 2, graphics.guiHeight() - 72,
                mc.font.width(text) + 1, 9)) {
            if (at.shown()) graphics.drawString(mc.font, text,
                    (graphics.guiWidth() - mc.font.width(text)) / 2, graphics.guiHeight() - 72, color, true);
        }
    }
}
