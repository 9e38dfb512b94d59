// Stand-in for Minecraft's StringSplitter: measures text at a fixed width per character and wraps it at spaces.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public float stringWidth(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * charWidth;
    }

    /** The longest start of the text that fits in the width. */
    public String plainHeadByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / charWidth);
        if (text.codePointCount(0, text.length()) <= fit) return text;
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Lines of at most maxWidth, broken at newlines and spaces, and inside words too long for a line. */
    public List<String> wrap(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / charWidth);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (!line.isEmpty()) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                int needed = line.isEmpty() ? word.length() : line.length() + 1 + word.length();
                if (needed > perLine && !line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        // The style is ignored in this stub; Minecraft's keeps it on every line.
        for (String line : wrap(text, maxWidth)) out.add(FormattedText.of(line));
        return out;
    }
}
