/*
 * Immediate-mode GUI ornaments built from GuiGraphics fills and lines: a framed panel with notched
 * corners, corner brackets and drifting motes, a rotating ring of dots and crosses, and a filled
 * diamond. The methods keep no state; the animation comes from the t argument, so the caller must
 * advance it between frames.
 */
package dev.arcana.magic.prison.client;

import net.minecraft.client.gui.GuiGraphics;

final class PrisonUi {
    static final int TEXT = 0xFFEDE4FF, MUTED = 0xFFB0A0BF, VIOLET = 0xFFCA9BFF, GOLD = 0xFFE6C28A;

    private PrisonUi() {
    }

    static void frame(GuiGraphics g, int x, int y, int w, int h, double t) {
        int rose = 0x7A05020B, wine = 0xF4100C1A, face = 0xED181121;
        // Two overlapping rectangles, one wider and one taller, form an outer rim whose corners
        // are cut back by 7.
        for (int pass = 0; pass < 2; pass++) {
            int px = pass == 0 ? x - 3 : x + 7, py = pass == 0 ? y + 7 : y - 3, rw = pass == 0 ? w + 6 : w - 14, rh = pass == 0 ? h - 14 : h + 6;
            g.fill(px, py, px + rw, py + rh, rose);
        }
        g.fill(x, y, x + w, y + h, wine);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, face);
        g.fill(x + 5, y + 5, x + w - 5, y + 51, 0xDD21152F);
        g.hLine(x + 8, x + w - 9, y + 1, 0xFF745685);
        g.hLine(x + 8, x + w - 9, y + h - 2, 0xFF745685);
        g.vLine(x + 1, y + 8, y + h - 9, 0xFF745685);
        g.vLine(x + w - 2, y + 8, y + h - 9, 0xFF745685);
        g.hLine(x + 12, x + w - 13, y + 50, 0xFF69416E);
        for (int c = 0; c < 4; c++) {
            // Bits 0 and 1 of c select the corner, and sx and sy mirror the strokes inward from
            // it.
            int cx = (c & 1) == 0 ? x : x + w - 1, cy = (c & 2) == 0 ? y : y + h - 1, sx = (c & 1) == 0 ? 1 : -1, sy = (c & 2) == 0 ? 1 : -1;
            for (int k = 0; k < 4; k++) {
                int len = 16, thickness = 1;
                int color = k == 0 ? 0xFFE6C28A : k == 1 ? 0xFF916CB4 : 0xFF49324F;
                // min and max order the edges for negative directions, and +1 makes them
                // inclusive; for the top-left corner with k = 0 this is fill(x+4, y+4, x+21, y+6).
                // Layers k 2 and 3 share one colour.
                g.fill(Math.min(cx + sx * (4 + k * 3), cx + sx * (4 + k * 3 + len)), Math.min(cy + sy * (4 + k * 3), cy + sy * (4 + k * 3 + thickness)),
                        Math.max(cx + sx * (4 + k * 3), cx + sx * (4 + k * 3 + len)) + 1, Math.max(cy + sy * (4 + k * 3), cy + sy * (4 + k * 3 + thickness)) + 1, color);
                g.fill(Math.min(cx + sx * (4 + k * 3), cx + sx * (4 + k * 3 + thickness)), Math.min(cy + sy * (4 + k * 3), cy + sy * (4 + k * 3 + len)),
                        Math.max(cx + sx * (4 + k * 3), cx + sx * (4 + k * 3 + thickness)) + 1, Math.max(cy + sy * (4 + k * 3), cy + sy * (4 + k * 3 + len)) + 1, color);
            }
        }
        for (int i = 0; i < 10; i++) {
            // Math.max(1, ...) avoids a modulo by zero on small panels; the y position wraps as t
            // grows, so each mote drifts and reappears.
            int px = x + 20 + (i * 83) % Math.max(1, w - 40), py = y + 55 + (int) ((i * 41 + t * (0.2 + (i % 3) * 0.12)) % Math.max(1, h - 66));
            int a = 20 + (int) (20 * (0.5 + 0.5 * Math.sin(t * 0.04 + i)));
            g.fill(px, py, px + 1, py + 2, (a << 24) | 0xC3A5ED);
        }
    }

    static void rune(GuiGraphics g, int x, int y, int r, double t, int color) {
        // Outer ring of 32 dots spaced pi/16 apart, turning with t.
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI / 16 + t;
            int px = x + (int) (Math.cos(a) * r), py = y + (int) (Math.sin(a) * r);
            g.fill(px - 1, py - 1, px + 1, py + 1, color);
        }
        for (int i = 0; i < 6; i++) {
            // Six crosses at 0.73r, turning against the outer ring.
            double a = i * Math.PI / 3 - t;
            int px = x + (int) (Math.cos(a) * r * 0.73), py = y + (int) (Math.sin(a) * r * 0.73);
            g.fill(px - 1, py - 3, px + 1, py + 3, color);
            g.fill(px - 3, py - 1, px + 3, py + 1, color);
        }
    }

    static void diamond(GuiGraphics g, int x, int y, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Each of the 2r + 1 rows has a half-width of r - |dy|, giving a rhombus; r = 0 draws
            // a single pixel.
            int span = r - Math.abs(dy);
            g.fill(x - span, y + dy, x + span + 1, y + dy + 1, color);
        }
    }
}
