package dev.arcana.magic.combat.client;

import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.magic.combat.CombatTagPackets;
import dev.arcana.util.Guard;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * In-combat HUD: a crossed-swords glyph, the seconds left and a draining hairline.
 * It fades in when the tag starts and fades out when the tag ends or is cleared,
 * and is placed through the HUD layout so it can be moved or hidden.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class CombatTagHud {
    private static final String FEATURE = "Combat tag (timer)";
    private static final long FADE_IN = 180, FADE_OUT = 450, FLARE = 320;
    private static final int HEIGHT = 12;
    // Distance of the panel's top edge above the bottom of the screen.
    private static final int ABOVE_BOTTOM = 84;
    private static final int EMBER = 0xFFE0645A, EMBER_DIM = 0xFF7A3036, PLATE = 0xEE160F14;

    /**
     * An end of 0 means idle; any other value is the millisecond clock time the tag runs out, and
     * it can be in the past while the panel fades out.
     */
    private static long end;          // 0 = idle
    private static long full = 30_000;
    /**
     * Long.MIN_VALUE marks each timestamp as unset; the draw code checks for it before
     * subtracting, so the difference never overflows.
     */
    private static long began = Long.MIN_VALUE, flare = Long.MIN_VALUE, ended = Long.MIN_VALUE;
    /**
     * The last whole-second count drawn, kept between frames so a cleared tag keeps its number
     * while it fades.
     */
    private static int shown;
    private static boolean cleared;

    private CombatTagHud() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration is queued onto the main thread instead of running on the parallel setup
        // thread.
        event.enqueueWork(() -> CombatTagPackets.clientReceiver(CombatTagHud::receive));
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("arcana", "combat_tag"), CombatTagHud::render);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, CombatTagHud::reset);
    }

    /**
     * Called on logout so a tag from one server does not carry over into the next session; full
     * keeps its last value.
     */
    private static void reset() {
        end = 0;
        began = ended = flare = Long.MIN_VALUE;
        cleared = false;
    }

    // A non-positive time clears a showing tag: the countdown freezes and the
    // panel fades out from now. Otherwise the tag is (re)started.
    static void receive(CombatTagPackets.State state) {
        long now = Util.getMillis();
        // A tag whose end has passed counts as not showing, so a new packet then fades in again
        // rather than only extending the timer.
        boolean showing = end > now;
        if (state.millis() <= 0) {
            if (showing) {
                end = now;
                ended = now; // cleared: fade out from here
                cleared = true;
            }
            return;
        }
        if (!showing) began = now; // a fresh tag — fade in from now
        end = now + state.millis();
        // Clamped to at least 1 so the bar share below never divides by zero.
        full = Math.max(1, state.full());
        flare = now;
        ended = Long.MIN_VALUE; // tagged again: cancel any fade-out
        cleared = false;
    }

    public static void render(GuiGraphics g, DeltaTracker delta) {
        Guard.run(FEATURE, () -> draw(g));
    }

    private static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        long now = Util.getMillis();
        long left = end - now;
        // Latch the fade-out on the first frame after the tag has run out.
        if (left <= 0 && ended == Long.MIN_VALUE && began != Long.MIN_VALUE && end > 0) ended = end;

        double in = began == Long.MIN_VALUE ? 0 : smooth((now - began) / (double) FADE_IN);
        double out = ended == Long.MIN_VALUE ? 1 : 1 - smooth((now - ended) / (double) FADE_OUT);
        double alpha = Math.min(in, out);
        if (alpha <= 0.02) {
            // Once the fade-out has finished, began is dropped so the in factor stays 0 and
            // nothing is drawn until the next tag.
            if (ended != Long.MIN_VALUE && now - ended > FADE_OUT) began = Long.MIN_VALUE;
            return;
        }

        double heat = flare == Long.MIN_VALUE ? 0 : 1 - smooth((now - flare) / (double) FLARE);
        Font font = mc.font;
        // Rounds up, so 1 ms left shows 1 and 1001 ms shows 2; a cleared tag keeps its last value.
        if (!cleared) shown = (int) Math.max(0, (left + 999) / 1000); // hold the number while it fades out

        Component count = Component.translatable("arcana.unit.seconds", String.valueOf(shown));
        // The width is sized for a two-digit count plus 15 px for the glyph and 3 px of padding,
        // so the panel does not jump as the digits change.
        int numw = 15 + font.width(Component.translatable("arcana.unit.seconds", "00")) + 3;
        // The panel sinks by up to 4 px as alpha falls. The layout below gets the unshifted y so
        // its placement does not move during a fade.
        int x = (g.guiWidth() - numw) / 2, y = g.guiHeight() - ABOVE_BOTTOM + (int) Math.round((1 - alpha) * 4);
        try (var hud = HudLayout.at(g, HudElements.COMBAT_TAG,
                x, g.guiHeight() - ABOVE_BOTTOM, numw, HEIGHT)) {
            if (!hud.shown()) return;
            ArcanaDraw.frame(g, x, y, numw, HEIGHT, fade(PLATE, alpha),
                    fade(mix(EMBER_DIM, EMBER, heat), alpha));

            // The crossed-swords glyph, brightened by the same flare as the frame.
            swords(g, x + 3, y + 1, fade(mix(0xFFB9A9A2, 0xFFFFFFFF, heat), alpha));

            // The seconds left; they pulse while five or fewer remain on a running tag.
            boolean last = shown <= 5 && left > 0;
            // A sine of now/90 ms gives a pulse of about 0.57 s.
            int countColor = last ? mix(EMBER, 0xFFFFE2C8, 0.5 + 0.5 * Math.sin(now / 90.0)) : 0xFFD58996;
            g.drawString(font, count, x + numw - 3 - font.width(count), y + 2, fade(countColor, alpha), false);

            // The remaining-time bar, draining as the tag runs out.
            double share = Math.clamp((double) left / full, 0, 1);
            int barx = x + 2, barw = numw - 4, bary = y + HEIGHT - 2;
            g.fill(barx, bary, barx + barw, bary + 1, fade(0xFF34262B, alpha));
            g.fill(barx, bary, barx + (int) Math.round(barw * share), bary + 1,
                    fade(mix(EMBER, 0xFFFFC9A8, heat), alpha));
        }
    }

    /** Pixel offsets of the crossed-swords glyph, as (x, y) pairs. */
    private static final int[] SWORDS = {
            0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 5,
            5, 7, 7, 7, 8, 8, 8, 0, 7, 1, 6, 2, 5, 3, 3, 5,
            2, 6, 1, 5, 3, 7, 1, 7, 0, 8};

    private static void swords(GuiGraphics g, int x, int y, int color) {
        for (int i = 0; i < SWORDS.length; i += 2) {
            g.fill(x + SWORDS[i], y + SWORDS[i + 1], x + SWORDS[i] + 1, y + SWORDS[i + 1] + 1, color);
        }
    }

    private static int fade(int argb, double alpha) {
        int a = (int) Math.round(((argb >>> 24) & 0xFF) * Math.clamp(alpha, 0, 1));
        // The alpha is floored at 5, likely because text with a very low alpha byte may render
        // opaque; fully transparent colours are never produced.
        return Math.max(a, 5) << 24 | (argb & 0x00FFFFFF);
    }

    /**
     * Linear ARGB blend per channel with t clamped to 0..1; the result is always fully opaque, and
     * fade applies alpha afterwards.
     */
    private static int mix(int from, int to, double t) {
        t = Math.clamp(t, 0, 1);
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int gr = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }

    /**
     * Smoothstep, with flat ends at 0 and 1; for example, t = 0.5 gives 0.5 and t = 0.25 gives
     * 0.15625.
     */
    private static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }
}
