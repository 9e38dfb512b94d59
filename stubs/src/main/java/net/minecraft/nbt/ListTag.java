// Stand-in for Minecraft's ListTag: an ordered list of tags that all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public byte getId() { return TAG_LIST; }

    public int getElementType() { return type; }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override public int size() { return list.size(); }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(i, tag);
    }

    @Override public void add(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(i, tag);
    }

    @Override public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override public void clear() {
        list.clear();
        type = TAG_END;
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    private NumericTag numeric(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n : null; }

    /**
     * Any numeric element is converted here; Minecraft gives 0.0F unless the element is a float
     * tag.
     */
    public float getFloat(int i) { NumericTag n = numeric(i); return n == null ? 0.0F : n.getAsFloat(); }
    /**
     * Any numeric element is converted here; Minecraft gives 0.0 unless the element is a double
     * tag.
     */
    public double getDouble(int i) { NumericTag n = numeric(i); return n == null ? 0.0 : n.getAsDouble(); }

    public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out, type);
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public boolean equals(Object o) { return this == o || (o instanceof ListTag l && list.equals(l.list)); }

    @Override public int hashCode() { return list.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
