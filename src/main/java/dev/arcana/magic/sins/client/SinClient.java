/*
 * Shows the local player's current sin on the HUD from incoming State packets. receive, installed
 * at client setup, keeps two states: displayed is the one being drawn and wanted is the latest
 * target. A change of sin fades the panel out over 220 ms, swaps in wanted, then fades back in
 * over 220 ms, while an update for the same sin replaces displayed at once. During wrath's rage,
 * draw also paints a red screen vignette and a target tracker. Logging out clears every field, so
 * the next session starts blank.
 */
package dev.arcana.magic.sins.client;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.sins.Sin;
import dev.arcana.magic.sins.SinPackets;
import dev.arcana.magic.sins.Sins;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.GuardClient;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class SinClient {
    /**
     * A null displayed means nothing is drawn; wanted may hold a state with sin -1, which clears
     * the HUD once the fade-out ends.
     */
    private static SinPackets.State displayed, wanted;
    /**
     * Both are in milliseconds. changed marks the start of the current fade, and received marks
     * the last packet, which is used to count rageTicks down between packets.
     */
    private static long changed, received;

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) { event.enqueueWork(() -> {
        ArtsClient.look(997, new SinLook());
        SinPackets.receiver(SinClient::receive);
    }); }

    private static void receive(SinPackets.State value) {
        received = Util.getMillis();
        // First state: a negative sin shows nothing; otherwise the state fades in from this
        // moment.
        if (displayed == null) { displayed = value.sin() < 0 ? null : value; wanted = value; changed = received; return; }
        // For the same sin, values update without restarting the fade.
        if (displayed.sin() == value.sin()) { displayed = value; wanted = value; return; }
        // Only a new target sin restarts the fade-out clock. Repeats for the same pending sin keep
        // the clock running, so the fade still finishes.
        if (wanted == null || wanted.sin() != value.sin()) changed = received;
        wanted = value;
    }

    @SubscribeEvent public static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, ResourceLocation.parse("arcana:sin_hud"),
                (g, d) -> GuardClient.draw("Deadly Sins HUD", g.pose(), () -> draw(g)));
    }
    private static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        long time = Util.getMillis();
        if (displayed == null) return;
        double alpha;
        if (wanted != null && displayed.sin() != wanted.sin()) {
            // Fading out toward another sin: 110 ms after the change, alpha is 0.5.
            alpha = 1.0 - Math.clamp((time - changed) / 220.0, 0.0, 1.0);
            if (alpha <= 0) {
                // At zero, the pending state takes over, or clears the HUD for sin -1, and changed
                // restarts so that later frames fade back in.
                displayed = wanted.sin() < 0 ? null : wanted;
                changed = time;
                if (displayed == null) return;
                alpha = 0;
            }
        } else alpha = Math.clamp((time - changed) / 220.0, 0.0, 1.0);
        int opacity = (int) (255 * alpha);
        // Frames under 5 of 255 are skipped, which includes the frame right after a swap.
        if (opacity < 5) return;

        // The index is never negative, because negative states are never stored in displayed.
        Sin sin = Sin.values()[displayed.sin()];
        int color = (opacity << 24) | sin.color;
        int x = 8, y = 172, w = 122;
        // Only the panel contents depend on shown(), so the wrath effects below still draw when
        // the panel is hidden.
        try (HudLayout.Scope panel = HudLayout.at(g, HudElements.SIN_PANEL, x, y, w, 34)) {
        if (panel.shown()) {
        g.fill(x, y, x + w, y + 34, ((int) (170 * alpha) << 24) | 0x15111e);
        g.drawString(mc.font, Sins.titleText(sin), x + 6, y + 5, color, false);
        // The multipliers match SinRules' upper bounds: 120 for envy's 1.2, 1 + 4 × power for
        // sloth's 1 to 5, and 256 for lust's largest range.
        Component detail = switch (sin) {
            case WRATH -> displayed.rageTicks() > 0
                    ? Component.translatable(displayed.deathDebt() ? "arcana.hud.sin.wrath.rage_debt" : "arcana.hud.sin.wrath.rage")
                    : Component.translatable("arcana.hud.sin.wrath.frustration", Math.round(displayed.power() * 10));
            case ENVY -> Component.translatable("arcana.hud.sin.envy", Math.round(displayed.power() * 120));
            case GREED -> Component.translatable("arcana.hud.sin.greed");
            case SLOTH -> Component.translatable("arcana.hud.sin.sloth", ArcanaText.dec(1 + displayed.power() * 4, 1));
            case GLUTTONY -> Component.translatable(displayed.power() > 0.9
                    ? "arcana.hud.sin.gluttony.full" : "arcana.hud.sin.gluttony.recover");
            case PRIDE -> Component.translatable("arcana.hud.sin.pride", Math.round(displayed.power() * 100));
            case LUST -> Component.translatable("arcana.hud.sin.lust", Math.round(displayed.power() * 256));
        };
        g.drawString(mc.font, detail, x + 6, y + 16, (opacity << 24) | 0xece8f4, false);
        g.fill(x + 6, y + 28, x + w - 6, y + 30, ((int) (130 * alpha) << 24) | 0x564c66);
        g.fill(x + 6, y + 28, x + 6 + (int) ((w - 12) * displayed.power()), y + 30, color);
        }
        }

        if (sin == Sin.WRATH && displayed.rageTicks() > 0) {
            // Counts rage down locally at 50 ms per tick and fades it over the last 250 ms. For
            // example, 10 ticks is 500 ms, so 300 ms after receipt the value is 0.8, times the
            // panel alpha.
            double rage = Math.clamp((displayed.rageTicks() * 50 - (time - received)) / 250.0, 0.0, 1.0) * alpha;
            if (rage <= 0) return;
            double veil = HudLayout.opacity(HudElements.WRATH_VIGNETTE);
            // Draws fourteen nested 3-pixel frames whose base alpha falls from 28 on the outermost
            // to about 9.8 on the innermost, before scaling by rage and veil.
            for (int i = 0; i < 14; i++) {
                int inset = i * 3, a = (int) (rage * veil * (28 - i * 1.4));
                if (a < 1) continue;
                int c = (a << 24) | 0xb20b19;
                g.fill(inset, inset, g.guiWidth() - inset, inset + 3, c);
                g.fill(inset, g.guiHeight() - inset - 3, g.guiWidth() - inset, g.guiHeight() - inset, c);
                g.fill(inset, inset + 3, inset + 3, g.guiHeight() - inset - 3, c);
                g.fill(g.guiWidth() - inset - 3, inset + 3, g.guiWidth() - inset, g.guiHeight() - inset - 3, c);
            }
            // A target in another dimension has no comparable coordinates, so only a text line is
            // shown, with no arrow.
            if (!displayed.sameDimension()) {
                Component far = Component.translatable("arcana.hud.sin.wrath_target.other_dimension");
                int fw = mc.font.width(far);
                try (HudLayout.Scope hud = HudLayout.at(g, HudElements.WRATH_TRACKER, g.guiWidth() / 2 - fw / 2, 30, fw, 9)) {
                    if (hud.shown()) g.drawCenteredString(mc.font, far, g.guiWidth() / 2, 30, color);
                }
                return;
            }
            Vec3 delta = displayed.target().subtract(mc.player.position());
            // Matches Minecraft yaw, where 0 faces +Z and 90 faces -X, so the wrapped difference
            // is the turn still needed, from -180 to 180.
            double bearing = Math.toDegrees(Math.atan2(-delta.x, delta.z));
            double angle = Mth.wrapDegrees(bearing - mc.player.getYRot());
            // An angle of 70 degrees reaches the 24-pixel inset from the edge, and larger angles
            // stay there. On a 400-wide screen, 35 degrees gives 200 + 0.5 × 176 = 288.
            int marker = (int) Math.clamp(g.guiWidth() / 2 + angle / 70.0 * (g.guiWidth() / 2 - 24), 24.0, g.guiWidth() - 24.0);
            int my = g.guiHeight() / 2 - 35;
            // Beyond 75° the arrow points sideways toward the turn, with positive angles pointing
            // right.
            String arrow = Math.abs(angle) > 75 ? (angle > 0 ? ">" : "<") : "v";
            try (HudLayout.Scope hud = HudLayout.at(g, HudElements.WRATH_TRACKER, 24, my - 12, g.guiWidth() - 48, 21)) {
                if (!hud.shown()) return;
                g.drawCenteredString(mc.font, arrow, marker, my, color);
                Component label = Component.translatable("arcana.hud.sin.wrath_target.distance",
                        displayed.targetNameText(), Math.round(delta.length()));
                // The label centre is clamped so the text stays 3 pixels inside both screen edges.
                g.drawCenteredString(mc.font, label,
                        Math.clamp(marker, mc.font.width(label) / 2 + 3, g.guiWidth() - mc.font.width(label) / 2 - 3), my - 12, color);
            }
        }
    }

    @SubscribeEvent public static void left(ClientPlayerNetworkEvent.LoggingOut event) {
        displayed = null; wanted = null; changed = 0; received = 0;
    }
}
