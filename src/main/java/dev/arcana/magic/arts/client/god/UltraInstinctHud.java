package dev.arcana.magic.arts.client.god;

import dev.arcana.magic.client.ArcanaDraw;
import dev.arcana.magic.client.MagicClient;
import dev.arcana.magic.client.hud.HudElements;
import dev.arcana.magic.client.hud.HudLayout;
import dev.arcana.util.Guard;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The Ultra Instinct HUD: the local player's charge bar in the left column while the aura is up,
 * and a flash along the screen edges when a dodge lands or a blow gets through.
 */
public final class UltraInstinctHud {
    private static final int WIDTH = 72;
    private static final int HEIGHT = 8;
    /** Ticks an edge flash lasts. */
    private static final double FLASH = 10.0;
    /** Edge flash colours when struck: kind 0 a blow, kind 1 a glancing one. */
    private static final int STRUCK = 0xD8203A;
    private static final int GLANCED = 0xFFB13D;

    /**
     * -1000 lies far outside the FLASH window, so no flash shows at start or after clear.
     */
    private static double dodgedAt = -1000;
    private static double struckAt = -1000;
    private static int struckKind;

    private UltraInstinctHud() {
    }

    static void clear() {
        dodgedAt = -1000;
        struckAt = -1000;
        struckKind = 0;
    }

    static void dodged() {
        dodgedAt = UltraInstinctClient.ticks();
    }

    static void struck(int kind) {
        struckAt = UltraInstinctClient.ticks();
        struckKind = kind;
    }

    /** Draws the bar at (x, y) and the edge flash; returns the y where the next element goes. */
    public static int draw(GuiGraphics g, MagicClient data, int x, int y) {
        // An array lets the lambda hand back the new y. If the lambda never reaches the
        // assignment, the original y is returned.
        int[] next = {y};
        Guard.run(UltraInstinctClient.FEATURE, () -> {
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            double now = UltraInstinctClient.clock(partial);
            UltraInstinctClient.Aura aura = UltraInstinctClient.local();
            next[0] = bar(g, aura, x, y);
            edges(g, aura, now);
        });
        return next[0];
    }

    private static int bar(GuiGraphics g, UltraInstinctClient.Aura aura, int x, int y) {
        // An inactive aura or max of zero or less draws nothing and keeps y. It also keeps the pip
        // division below from dividing by zero.
        if (aura == null || !aura.active || aura.max <= 0) return y;
        int color = 0xFF000000 | UltraInstinctClient.outer(aura.tier);
        try (HudLayout.Scope hud = HudLayout.at(g, HudElements.ULTRA_INSTINCT_BAR, x, y, WIDTH, HEIGHT)) {
            if (hud.shown()) {
                ArcanaDraw.frame(g, x, y, WIDTH, HEIGHT, 0xE6100E19, 0xFF38303F);
                // One pip per charge, a pixel apart, filled while the charge is there.
                int inner = WIDTH - 4;
                // With inner 68 and 5 charges: (68 - 4) / 5 = 12-pixel pips spanning 64. With 40
                // charges the width clamps to 1, and the break stops at 34 pips.
                int pip = Math.max(1, (inner - (aura.max - 1)) / aura.max);
                for (int i = 0; i < aura.max; i++) {
                    int px = x + 2 + i * (pip + 1);
                    if (px + pip > x + WIDTH - 2) break;
                    g.fill(px, y + 2, px + pip, y + HEIGHT - 2, i < aura.charges ? color : 0xFF26212E);
                }
            }
        }
        // Space and a 3-pixel gap are reserved only when the bar sits in the flow.
        return HudLayout.inFlow(HudElements.ULTRA_INSTINCT_BAR) ? y + HEIGHT + 3 : y;
    }

    /** A glow in from every screen edge, fading over FLASH ticks; a blow taken outshines a dodge. */
    private static void edges(GuiGraphics g, UltraInstinctClient.Aura aura, double now) {
        float shown = HudLayout.opacity(HudElements.ULTRA_INSTINCT_EDGES);
        if (shown <= 0) return;
        double struck = now - struckAt, dodged = now - dodgedAt;
        int rgb;
        double strength;
        // A strike within FLASH outshines a dodge. Negative ages, from timestamps ahead of the
        // clock, show nothing.
        if (struck >= 0 && struck < FLASH) {
            rgb = struckKind == 0 ? STRUCK : GLANCED;
            strength = 1 - struck / FLASH;
        } else if (dodged >= 0 && dodged < FLASH) {
            // Without an aura, the dodge flash uses tier 0's colour.
            rgb = UltraInstinctClient.core(aura == null ? 0 : aura.tier);
            strength = 1 - dodged / FLASH;
        } else {
            return;
        }
        int w = g.guiWidth(), h = g.guiHeight();
        int depth = 12;
        for (int i = 0; i < depth; i++) {
            // Peak alpha is 0.45 * 255, about 114, at the outer ring. Strength is squared, so
            // halfway through it is a quarter, and each inner ring fades linearly.
            int alpha = (int) (0.45 * strength * strength * shown * (1 - i / (double) depth) * 255);
            if (alpha <= 0) continue;
            int c = alpha << 24 | rgb;
            // Top and bottom span the full width; the sides skip those rows so corners are not
            // filled twice.
            g.fill(i, i, w - i, i + 1, c);
            g.fill(i, h - i - 1, w - i, h - i, c);
            g.fill(i, i + 1, i + 1, h - i - 1, c);
            g.fill(w - i - 1, i + 1, w - i, h - i - 1, c);
        }
    }
}
