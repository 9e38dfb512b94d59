// Stand-in for Minecraft's ShortTag: a short value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Always allocates here; Minecraft caches small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    public byte getId() { return TAG_SHORT; }

    public ShortTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeShort(value); }

    public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "s"; }
}
