// Stand-in for Minecraft's DoubleTag: a double value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    /**
     * Always allocates, where Minecraft reuses a shared ZERO for 0.0.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    public byte getId() { return TAG_DOUBLE; }

    public DoubleTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "d"; }
}
