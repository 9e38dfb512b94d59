// Stand-in for Minecraft's StringTag: a text value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    public byte getId() { return TAG_STRING; }

    public StringTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public String getAsString() { return value; }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && value.equals(s.value); }

    @Override public int hashCode() { return value.hashCode(); }

    /**
     * Always uses double quotes; Minecraft switches to single quotes when the first quote inside
     * is double.
     */
    @Override public String toString() {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
