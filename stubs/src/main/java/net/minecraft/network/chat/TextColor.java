// Stand-in for Minecraft's TextColor: an RGB text colour, named when it is a legacy one.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /**
     * Unlike Minecraft's fromRgb, which never names a colour, this one names an RGB value matching
     * a legacy colour.
     */
    public static TextColor fromRgb(int rgb) {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor() && f.getColor() == (rgb & 0xFFFFFF)) return fromLegacyFormat(f);
        }
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public String serialize() { return name != null ? name : String.format(java.util.Locale.ROOT, "#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }

    @Override public int hashCode() { return value; }

    @Override public String toString() { return serialize(); }
}
