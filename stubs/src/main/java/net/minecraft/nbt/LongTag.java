// Stand-in for Minecraft's LongTag: a long value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Always allocates here; Minecraft caches small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    public byte getId() { return TAG_LONG; }

    public LongTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeLong(value); }

    public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "L"; }
}
