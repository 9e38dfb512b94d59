// Stand-in for Minecraft's FloatTag: a float value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Always allocates, where Minecraft reuses a shared ZERO for 0.0F.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    public byte getId() { return TAG_FLOAT; }

    public FloatTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "f"; }
}
