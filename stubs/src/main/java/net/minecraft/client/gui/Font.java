// Stand-in for Minecraft's Font: measures text by its length at a fixed glyph width and wraps it; drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The characters of a sequence, in display order. */
    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        // The result is plain text with all styles dropped, unlike Minecraft, which keeps each
        // run's style in the cut text.
        String head = splitter.plainHeadByWidth(text.getString(), maxWidth);
        return FormattedText.of(head);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Only the outer component's style goes onto every line; Minecraft's splitter keeps the
        // style of each styled run inside the text.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, style));
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor, Matrix4f pose,
            MultiBufferSource buffers, int packedLight) {
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
