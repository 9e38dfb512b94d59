// Stand-in for Minecraft's DataComponentType: names one kind of item data; may say how its value is saved to NBT.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> writer;
    private final Function<Tag, T> reader;

    public DataComponentType(String name, Function<T, Tag> writer, Function<Tag, T> reader) {
        this.name = name;
        this.writer = writer;
        this.reader = reader;
    }

    public String name() { return name; }

    /** False for components that live only in memory (not written with the stack). */
    public boolean isPersistent() { return writer != null; }

    public Tag write(T value) { return writer.apply(value); }

    public T read(Tag tag) { return reader.apply(tag); }

    @Override public String toString() { return name; }
}
