package dev.arcana.magic.scouter.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Vector drawing for the Scouter HUD and map: flat, additive and multiplying quads, lines, arcs,
 * discs, markers, the lens script glyphs and segment digits, and the small helpers for colour,
 * easing, noise and number text.
 */
final class ScouterDraw {
    /**
     * Static helpers only; never instantiated.
     */
    private ScouterDraw() {
    }

    /** Untextured GUI quads: plain translucent, additive for glow, and multiplying for the glass tint. */
    private static final RenderType FLAT = shapes("arcana_scouter_flat", RenderStateShard.TRANSLUCENT_TRANSPARENCY);
    /**
     * Lightning transparency adds colour onto what is already drawn, so overlapping glow quads
     * brighten.
     */
    private static final RenderType GLOW = shapes("arcana_scouter_glow", RenderStateShard.LIGHTNING_TRANSPARENCY);
    /**
     * Result is destination colour times source colour: white leaves the scene as it is, darker
     * tints darken it, and source alpha plays no part. The clear step restores the default blend
     * for later draws.
     */
    static final RenderType GLASS = shapes("arcana_scouter_glass", new RenderStateShard.TransparencyStateShard(
            "arcana_scouter_multiply", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO);
            }, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            }));

    private static RenderType shapes(String name, RenderStateShard.TransparencyStateShard transparency) {
        // Starts with a 4096-byte buffer. Writes colour only, never depth. LEQUAL depth test. No
        // culling, so quads wound either way still draw.
        return RenderType.create(name, DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1 << 12, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_GUI_SHADER)
                        .setTransparencyState(transparency)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .createCompositeState(false));
    }

    // ---------- colour, easing, noise ----------------------------------------

    /** The colour with the alpha (0..1, clamped) as its top byte. */
    static int argb(int rgb, double alpha) {
        // Alpha 0.5 gives round(127.5) = 128, so 0x80 in the top byte. Any alpha bits already in
        // rgb are dropped.
        return (int) Math.round(Math.clamp(alpha, 0, 1) * 255) << 24 | rgb & 0xFFFFFF;
    }

    /** From a (k = 0) to b (k = 1), channel by channel; the result has no alpha. */
    static int mix(int a, int b, double k) {
        k = Math.clamp(k, 0, 1);
        // Each channel rounds separately, e.g. k = 0.5 from 0x000000 to 0xFF0000 gives red
        // round(127.5) = 128.
        int r = (int) Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * k);
        int g = (int) Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * k);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return r << 16 | g << 8 | bl;
    }

    /** Smoothstep over 0..1, clamped. */
    static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        // Zero slope at both ends; t = 0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }

    /** Cubic ease-out over 0..1, clamped. */
    static double easeOut(double t) {
        t = 1 - Math.clamp(t, 0, 1);
        // t = 0.5 gives 1 - 0.125 = 0.875.
        return 1 - t * t * t;
    }

    /** Ease-out that overshoots a little before settling at 1. */
    static double backOut(double t) {
        t = Math.clamp(t, 0, 1) - 1;
        double s = 1.70158;
        // With s = 1.70158 the curve starts at 0, peaks about 10% above 1 near t = 0.58, and ends
        // at exactly 1.
        return 1 + t * t * ((s + 1) * t + s);
    }

    /** A stable value in [0, 1) for a seed and a key. */
    static double hash(long seed, long key) {
        // Seed and key are mixed with two odd multipliers, then three xor-shift and multiply
        // rounds. The same inputs always give the same value.
        long h = seed * 0x9E3779B97F4A7C15L + key * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    // ---------- number text -------------------------------------------------

    /** A whole number with thousands separators, e.g. 12,345. */
    static String grouped(long value) {
        // Locale.ROOT keeps the separator a comma in every locale; digits() draws it as a dot.
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** A distance in blocks: metres below 1000, else kilometres with one decimal. */
    static String distance(double blocks) {
        // Rounding happens after the test, so 999.6 shows as 1000m. 1500 gives 1.5km.
        return blocks < 1000 ? Math.round(blocks) + "m" : String.format(Locale.ROOT, "%.1fkm", blocks / 1000);
    }

    private static final String[] BEARINGS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

    /** The compass point nearest to a bearing in degrees (0 south, 180 north, as atan2(-dx, dz) gives). */
    static Component bearingText(double degrees) {
        // +180 puts north at 0, and each 45 degrees is one point, rounded to the nearest. E.g. 90
        // gives 270 / 45 = 6, "w". floorMod wraps 8 back to "n" and keeps negative bearings in
        // range.
        int index = (int) Math.floorMod(Math.round((degrees + 180) / 45.0), 8L);
        return Component.translatable("arcana.bearing.short." + BEARINGS[index]);
    }

    // ---------- shapes ------------------------------------------------------------

    static void quad(GuiGraphics g, boolean glow, float x0, float y0, float x1, float y1, float x2, float y2,
                     float x3, float y3, int c0, int c1, int c2, int c3) {
        quad(g, glow ? GLOW : FLAT, x0, y0, x1, y1, x2, y2, x3, y3, c0, c1, c2, c3);
    }

    /** One quad with a packed ARGB colour per corner; skipped when every corner is transparent. */
    static void quad(GuiGraphics g, RenderType type, float x0, float y0, float x1, float y1, float x2, float y2,
                     float x3, float y3, int c0, int c1, int c2, int c3) {
        // The OR of the four alpha bytes is zero only when every corner is fully transparent.
        if ((c0 | c1 | c2 | c3) >>> 24 == 0) return;
        // Vertices are appended to the buffer source's batch for this type rather than drawn at
        // once.
        VertexConsumer v = g.bufferSource().getBuffer(type);
        // Uses the current pose, so translate and scale already on the pose stack apply.
        Matrix4f pose = g.pose().last().pose();
        v.addVertex(pose, x0, y0, 0).setColor(c0);
        v.addVertex(pose, x1, y1, 0).setColor(c1);
        v.addVertex(pose, x2, y2, 0).setColor(c2);
        v.addVertex(pose, x3, y3, 0).setColor(c3);
    }

    static void rect(GuiGraphics g, boolean glow, float x0, float y0, float x1, float y1, int argb) {
        rect(g, glow, x0, y0, x1, y1, argb, argb);
    }

    /** A rectangle shaded from the top colour to the bottom one. */
    static void rect(GuiGraphics g, boolean glow, float x0, float y0, float x1, float y1, int top, int bottom) {
        // Corners go top-left, bottom-left, bottom-right, top-right, so the top colour lands on
        // the y0 corners.
        quad(g, glow, x0, y0, x0, y1, x1, y1, x1, y0, top, bottom, bottom, top);
    }

    /** A straight line of the given width. */
    static void beam(GuiGraphics g, float x0, float y0, float x1, float y1, float width, int rgb, double alpha) {
        line(g, false, x0, y0, x1, y1, width, argb(rgb, alpha));
    }

    private static void line(GuiGraphics g, boolean glow, float x0, float y0, float x1, float y1, float width, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // Skips near-zero lines, which also keeps the division below away from zero.
        if (length < 0.001f) return;
        // Unit normal scaled to half the width. E.g. (0,0) to (10,0) with width 2 gives corners at
        // y = +1 and -1.
        float nx = -dy / length * width / 2, ny = dx / length * width / 2;
        quad(g, glow, x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny, argb, argb, argb, argb);
    }

    /**
     * Part of a ring from angle a0 to a1 (radians; 0 points right, growing clockwise on screen),
     * as a band of the given width in so many segments.
     */
    static void arc(GuiGraphics g, boolean glow, float cx, float cy, float r, double a0, double a1, float width,
                    int argb, int segments) {
        // At least one segment; each quad covers (a1 - a0) / n of the sweep.
        int n = Math.max(1, segments);
        // The band is centred on r: width 2 at r = 10 runs from 9 to 11.
        float in = r - width / 2, out = r + width / 2;
        for (int i = 0; i < n; i++) {
            double p = a0 + (a1 - a0) * i / n, q = a0 + (a1 - a0) * (i + 1) / n;
            float pc = (float) Math.cos(p), ps = (float) Math.sin(p), qc = (float) Math.cos(q), qs = (float) Math.sin(q);
            quad(g, glow, cx + pc * in, cy + ps * in, cx + pc * out, cy + ps * out, cx + qc * out, cy + qs * out,
                    cx + qc * in, cy + qs * in, argb, argb, argb, argb);
        }
    }

    /** A filled circle shaded from the centre colour to the rim colour. */
    static void disc(GuiGraphics g, boolean glow, float cx, float cy, float r, int centre, int rim, int segments) {
        // Fewer than three segments are raised to three. Each slice repeats the centre as two
        // corners, so it draws as a triangle.
        int n = Math.max(3, segments);
        for (int i = 0; i < n; i++) {
            double p = Math.PI * 2 * i / n, q = Math.PI * 2 * (i + 1) / n;
            quad(g, glow, cx, cy, cx + (float) Math.cos(p) * r, cy + (float) Math.sin(p) * r,
                    cx + (float) Math.cos(q) * r, cy + (float) Math.sin(q) * r, cx, cy, centre, rim, rim, centre);
        }
    }

    /** The outline of a diamond whose points lie size away from the centre. */
    static void diamond(GuiGraphics g, float x, float y, float size, float width, int rgb, double alpha) {
        beam(g, x, y - size, x + size, y, width, rgb, alpha);
        beam(g, x + size, y, x, y + size, width, rgb, alpha);
        beam(g, x, y + size, x - size, y, width, rgb, alpha);
        beam(g, x - size, y, x, y - size, width, rgb, alpha);
    }

    /** The outline of a triangle centred on (x, y), pointing down or up. */
    static void triangle(GuiGraphics g, float x, float y, float size, boolean down, float width, int rgb, double alpha) {
        // y grows downward, so a down triangle has its tip at y + half.
        float half = size / 2, tip = down ? y + half : y - half, base = down ? y - half : y + half;
        beam(g, x - half, base, x + half, base, width, rgb, alpha);
        beam(g, x + half, base, x, tip, width, rgb, alpha);
        beam(g, x, tip, x - half, base, width, rgb, alpha);
    }

    /**
     * Four corner brackets around a box of half size hw x hh centred on (x, y), each arm len long,
     * the whole turned by the angle in radians.
     */
    static void brackets(GuiGraphics g, float x, float y, float hw, float hh, float len, float width, double turn,
                         int rgb, double alpha) {
        float cos = (float) Math.cos(turn), sin = (float) Math.sin(turn);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                // The box corner before turning. ax and by end the horizontal and vertical arms,
                // which point back toward the centre.
                float cx = sx * hw, cy = sy * hh;
                float ax = cx - sx * len, by = cy - sy * len;
                // Each point (px, py) is rotated by (cos, sin) and then moved to (x, y).
                beam(g, x + cx * cos - cy * sin, y + cx * sin + cy * cos, x + ax * cos - cy * sin, y + ax * sin + cy * cos,
                        width, rgb, alpha);
                beam(g, x + cx * cos - cy * sin, y + cx * sin + cy * cos, x + cx * cos - by * sin, y + cx * sin + by * cos,
                        width, rgb, alpha);
            }
        }
    }

    // ---------- glyphs and digits ------------------------------------------

    /** Width of one script glyph and the gap after it, as shares of the glyph height. */
    private static final float GLYPH = 0.6f, GLYPH_GAP = 0.3f;

    static float glyphWidth(int count, float h) {
        // Glyphs plus one gap fewer: 3 glyphs at h = 10 give 18 + 6 = 24.
        return count <= 0 ? 0 : count * h * GLYPH + (count - 1) * h * GLYPH_GAP;
    }

    /**
     * A row of made-up script: each glyph is a few strokes on a 2 x 4 grid, picked from the seed.
     * reveal (0..1) is the share of the row already typed in.
     */
    static void glyphs(GuiGraphics g, long seed, int count, float x, float y, float h, int rgb, double alpha, double reveal) {
        // Rounded up, so any reveal above 0 shows at least one glyph; 0.5 of 5 shows 3.
        int shown = (int) Math.ceil(count * Math.clamp(reveal, 0, 1));
        // Stroke width is never under 0.5, however small h is.
        float w = h * GLYPH, stroke = Math.max(0.5f, h * 0.14f);
        for (int i = 0; i < shown; i++) {
            // Same step per glyph as glyphWidth uses.
            float gx = x + i * h * (GLYPH + GLYPH_GAP);
            // Up to 12 strokes: the 6 horizontal and 6 vertical edges of the grid, each present by
            // hash; at least the spine is always drawn.
            for (int s = 0; s < 12; s++) {
                boolean spine = s == 6;
                // seed * 131 + i gives each glyph its own run of hashes. A stroke shows when its
                // hash is 0.6 or more, about two chances in five.
                if (!spine && hash(seed * 131 + i, s) < 0.6) continue;
                if (s < 6) {
                    // s % 3 picks the row at 0, h/2 or h; s < 3 takes the left half of the width,
                    // otherwise the right half.
                    float sy = y + h * (s % 3) / 2f, sx = gx + (s < 3 ? 0 : w / 2);
                    beam(g, sx, sy, sx + w / 2, sy, stroke, rgb, alpha);
                } else {
                    // k % 3 picks the column at 0, w/2 or w; k < 3 takes the top half, otherwise
                    // the bottom half.
                    int k = s - 6;
                    float sx = gx + w * (k % 3) / 2f, sy = y + (k < 3 ? 0 : h / 2);
                    beam(g, sx, sy, sx, sy + h / 2, stroke, rgb, alpha);
                }
            }
        }
    }

    /** Segments lit per digit, bits a..g: top, top right, bottom right, bottom, bottom left, top left, middle. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /**
     * Advances as shares of the height: 0.55 for a digit, 0.3 for any other character, plus a 0.18
     * gap after each.
     */
    private static final float DIGIT = 0.55f, DIGIT_GAP = 0.18f, MARK = 0.3f;

    private static float advance(char c, float h) {
        return (c >= '0' && c <= '9' ? h * DIGIT : h * MARK) + h * DIGIT_GAP;
    }

    static float digitsWidth(String value, float h) {
        float w = 0;
        for (int i = 0; i < value.length(); i++) w += advance(value.charAt(i), h);
        // The last gap is dropped, and an empty string gives 0. "12" at h = 10 is 5.5 + 1.8 + 5.5
        // = 12.8.
        return Math.max(0, w - h * DIGIT_GAP);
    }

    /** A number in segment digits h tall; separators are drawn as dots, a minus as a dash. */
    static void digits(GuiGraphics g, String value, float x, float y, float h, int rgb, double alpha) {
        int color = argb(rgb, alpha);
        // Segment thickness is never under 0.6; mid is where the side segments meet.
        float w = h * DIGIT, t = Math.max(0.6f, h * 0.12f), mid = y + h / 2;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                // Bit 1 is segment a; e.g. 7 is 0x07, which lights top, top right and bottom
                // right.
                int on = SEGMENTS[c - '0'];
                if ((on & 1) != 0) rect(g, false, x, y, x + w, y + t, color);
                if ((on & 2) != 0) rect(g, false, x + w - t, y, x + w, mid, color);
                if ((on & 4) != 0) rect(g, false, x + w - t, mid, x + w, y + h, color);
                if ((on & 8) != 0) rect(g, false, x, y + h - t, x + w, y + h, color);
                if ((on & 16) != 0) rect(g, false, x, mid, x + t, y + h, color);
                if ((on & 32) != 0) rect(g, false, x, y, x + t, mid, color);
                if ((on & 64) != 0) rect(g, false, x, mid - t / 2, x + w, mid + t / 2, color);
            } else if (c == ',' || c == '.') {
                // A t-sized square in the bottom-left corner.
                rect(g, false, x, y + h - t, x + t, y + h, color);
            } else if (c == '-') {
                rect(g, false, x, mid - t / 2, x + h * MARK, mid + t / 2, color);
            }
            // Any other character draws nothing but still takes the 0.3 mark width and gap.
            x += advance(c, h);
        }
    }

    // ---------- text --------------------------------------------------------------

    /** The HUD text scale: three quarters of the GUI scale, snapped to whole window pixels. */
    static float textScale() {
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        // A whole number of window pixels per text unit, never under one. GUI scale 3 gives
        // round(2.25) = 2, so 2/3; GUI scale 1 gives 1.
        return (float) (Math.max(1, Math.round(gui * 0.75)) / gui);
    }

    static float width(String text, float scale) {
        // The font width in unscaled units, times the scale.
        return Minecraft.getInstance().font.width(text) * scale;
    }

    static void text(GuiGraphics g, String text, float x, float y, float scale, int rgb, double alpha) {
        text(g, Component.literal(text), x, y, scale, rgb, alpha);
    }

    /** Text at (x, y), scaled; nearly transparent text is skipped. */
    static void text(GuiGraphics g, Component text, float x, float y, float scale, int rgb, double alpha) {
        int color = argb(rgb, alpha);
        // Alpha under 5 of 255 is not drawn.
        if (color >>> 24 < 5) return;
        PoseStack pose = g.pose();
        // Push and pop keep the translate and scale out of later draws.
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(scale, scale, 1);
        g.drawString(Minecraft.getInstance().font, text, 0, 0, color, false);
        pose.popPose();
    }

    /** Text with a one-pixel outline in the outline colour on all eight sides. */
    static void outlined(GuiGraphics g, FormattedCharSequence text, float x, float y, float scale, int rgb, int outline,
                         double alpha) {
        int color = argb(rgb, alpha), edge = argb(outline, alpha);
        // Only the fill alpha decides the skip; the outline takes the same alpha.
        if (color >>> 24 < 5) return;
        Font font = Minecraft.getInstance().font;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(scale, scale, 1);
        // The eight outline copies go first and the fill last, on top. Offsets are one unit before
        // scaling.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                if (dx != 0 || dy != 0) g.drawString(font, text, dx, dy, edge, false);
        g.drawString(font, text, 0, 0, color, false);
        pose.popPose();
    }
}
