// Stand-in for Minecraft's ByteTag: a byte value tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    /**
     * Allocates on each call, where Minecraft returns a cached tag per byte value.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    public byte getId() { return TAG_BYTE; }

    public ByteTag copy() { return this; }

    public void write(DataOutput out) throws IOException { out.writeByte(value); }

    public Number getAsNumber() { return value; }

    @Override public String toString() { return value + "b"; }
}
