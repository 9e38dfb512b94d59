package dev.arcana.magic.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Shared drawing for Arcana's screens and HUDs: book panels, framed boxes, bars, icons, seals and text. */
public final class ArcanaDraw {
    /** Pixels from one text line to the next. */
    private static final int LINE = 11;
    private static final float SMALL = 0.75F;
    /**
     * Colours are ARGB; the fill's alpha is just under opaque.
     */
    private static final int BOOK_FILL = 0xF2141019;
    private static final int BOOK_EDGE = 0xFF38303F;
    private static final int BOOK_TRIM = 0xFF6E5A43;
    private static final int TRACK = 0xFF100D18;
    private static final ResourceLocation SEAL = ResourceLocation.fromNamespaceAndPath("arcana", "textures/gui/seal.png");

    private ArcanaDraw() {
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** The dark book panel behind a screen: fill, outer edge and an inner bronze trim. */
    public static void bookFrame(GuiGraphics g, int x, int y, int w, int h) {
        frame(g, x, y, w, h, BOOK_FILL, BOOK_EDGE);
        outline(g, x + 3, y + 3, w - 6, h - 6, BOOK_TRIM);
    }

    /** A filled box with a one-pixel border; a colour with zero alpha is left out. */
    public static void frame(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // The fill sits one pixel inside, so the border is never painted over. >>> 24 reads the
        // alpha unsigned, so 0x00FFFFFF is left out.
        if (fill >>> 24 != 0) g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        if (border >>> 24 != 0) outline(g, x, y, w, h, border);
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Top and bottom span the full width, and the sides fill only between them, so no corner
        // pixel is drawn twice. That matters for translucent colours.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** A progress bar: a dark track, filled from the left to the given share (clamped to 0..1). */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, double amount, int color) {
        g.fill(x, y, x + w, y + h, TRACK);
        // NaN or infinite amounts draw an empty bar. A width of 100 at 0.333 fills 33 pixels.
        double share = Double.isFinite(amount) ? Math.clamp(amount, 0, 1) : 0;
        int filled = (int) Math.round(w * share);
        if (filled > 0) g.fill(x, y, x + filled, y + h, color);
    }

    /** A square GUI icon from textures/gui/icons, tinted with the colour. */
    public static void icon(GuiGraphics g, String name, int x, int y, int size, int color) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("arcana", "textures/gui/icons/" + name + ".png");
        RenderSystem.enableBlend();
        tint(g, color);
        // The whole texture, a 1 × 1 region of a 1 × 1 size, is stretched to size × size.
        g.blit(texture, x, y, size, size, 0, 0, 1, 1, 1, 1);
        // Reset so later drawing is not tinted.
        g.setColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    /** The turning magic seal, centred on (x, y), turned by the angle in radians. */
    public static void seal(GuiGraphics g, int x, int y, int radius, int color, double angle) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // The rotation is about the translated centre, and the blit at -radius keeps the seal
        // centred on (x, y).
        g.pose().mulPose(Axis.ZP.rotation((float) angle));
        RenderSystem.enableBlend();
        tint(g, color);
        g.blit(SEAL, -radius, -radius, radius * 2, radius * 2, 0, 0, 1, 1, 1, 1);
        g.setColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
        g.pose().popPose();
    }

    private static void tint(GuiGraphics g, int argb) {
        // Alpha uses >>> so an opaque 0xFF alpha reads as 255, not negative.
        g.setColor((argb >> 16 & 0xFF) / 255F, (argb >> 8 & 0xFF) / 255F, (argb & 0xFF) / 255F, (argb >>> 24) / 255F);
    }

    public static void text(GuiGraphics g, Component text, int x, int y, int color) {
        g.drawString(font(), text, x, y, color, false);
    }

    public static void text(GuiGraphics g, String text, int x, int y, int color) {
        g.drawString(font(), text, x, y, color, false);
    }

    public static void text(GuiGraphics g, FormattedCharSequence text, int x, int y, int color) {
        g.drawString(font(), text, x, y, color, false);
    }

    /** Text at three quarters of the normal size. */
    public static void small(GuiGraphics g, Component text, int x, int y, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        // Scaled after the translate, so (x, y) stays the top-left and only the text shrinks.
        g.pose().scale(SMALL, SMALL, 1);
        g.drawString(font(), text, 0, 0, color, false);
        g.pose().popPose();
    }

    public static void small(GuiGraphics g, String text, int x, int y, int color) {
        small(g, Component.literal(text), x, y, color);
    }

    /** The longest start of the text that fits the width, in pixels. */
    public static String fit(String text, int width) {
        // A negative width counts as 0.
        return font().plainSubstrByWidth(text, Math.max(0, width));
    }

    public static String fit(Component text, int width) {
        return fit(text.getString(), width);
    }

    /** The text broken into lines of at most the width. */
    public static List<FormattedCharSequence> lines(Component text, int width) {
        // The width is at least 1 before splitting.
        return font().split(text, Math.max(1, width));
    }

    public static List<FormattedCharSequence> lines(String text, int width) {
        return lines(Component.literal(text), width);
    }

    /**
     * Draws the text wrapped to the width, at most maxLines lines, and returns the y just below
     * the last line drawn.
     */
    public static int wrap(GuiGraphics g, Component text, int x, int y, int width, int color, int maxLines) {
        List<FormattedCharSequence> lines = lines(text, width);
        // A negative maxLines draws nothing and returns y unchanged.
        int shown = Math.min(lines.size(), Math.max(0, maxLines));
        for (int i = 0; i < shown; i++) text(g, lines.get(i), x, y + i * LINE, color);
        // Three lines from y = 20 return 53.
        return y + shown * LINE;
    }

    public static int wrap(GuiGraphics g, String text, int x, int y, int width, int color, int maxLines) {
        return wrap(g, Component.literal(text), x, y, width, color, maxLines);
    }
}
