// Stand-in for Minecraft's NumericTag: a tag holding one number.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }

    /**
     * Boxed equals holds NaN equal to itself and 0.0 unequal to -0.0, unlike Minecraft's ==
     * compare.
     */
    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override public int hashCode() { return getAsNumber().hashCode(); }

    @Override public String getAsString() { return getAsNumber().toString(); }
}
