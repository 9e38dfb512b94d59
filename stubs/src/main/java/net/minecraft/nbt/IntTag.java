// Stand-in for Minecraft's IntTag: a int value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Always allocates here; Minecraft caches small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    public byte getId() { return TAG_INT; }

    public IntTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    public Number getAsNumber() { return value; }

    @Override public String toString() { return value + ""; }
}
