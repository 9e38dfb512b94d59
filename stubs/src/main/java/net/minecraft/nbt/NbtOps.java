// Stand-in for Minecraft's NbtOps: lets codecs read and write NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final String WRAPPER = "";

    protected NbtOps() {}

    public Tag empty() { return EndTag.INSTANCE; }

    /**
     * Each boxed type gets its own tag here, where Minecraft's NbtOps makes a double tag of every
     * number.
     */
    public Tag createNumeric(Number value) {
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }

    public Tag createString(String value) { return StringTag.valueOf(value); }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    /** A list tag; elements of mixed types are each wrapped in a compound under the empty key. */
    public Tag createList(Stream<Tag> input) {
        // Same-type byte, int or long elements still build a list tag here, where Minecraft's
        // NbtOps builds the matching byte, int or long array tag.
        List<Tag> items = input.toList();
        ListTag list = new ListTag();
        boolean mixed = items.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag t : items) {
            if (mixed) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER, t);
                list.add(wrapper);
            } else {
                list.add(t);
            }
        }
        return list;
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            List<Tag> out = new ArrayList<>(list.size());
            for (Tag t : list) {
                if (t instanceof CompoundTag c && c.size() == 1 && c.contains(WRAPPER)) out.add(c.get(WRAPPER));
                else out.add(t);
            }
            return DataResult.success(out.stream());
        }
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            byte[] bytes = a.getAsArray();
            return DataResult.success(IntStream.range(0, bytes.length).mapToObj(i -> ByteTag.valueOf(bytes[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag out = new CompoundTag();
        map.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
    }

    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    @Override public String toString() { return "NBT"; }
}
