// Stand-in for DFU's DynamicOps: how one serialized form (JSON, NBT, ...) builds and reads numbers, strings, lists and maps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    T createList(Stream<T> input);

    DataResult<Stream<T>> getStream(T input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    // Adds key -> value to a map; an empty input starts a new map.
    DataResult<T> mergeToMap(T map, T key, T value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder<>(this);
    }

    // Rebuilds a value of this form in another form, by what it holds: a map, a list, a number or a string.
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            return outOps.createMap(map.getOrThrow().map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            return outOps.createList(list.getOrThrow().map(v -> convertTo(outOps, v)));
        }
        // JSON booleans read as 1 or 0, so they convert to numbers; DFU's JsonOps keeps them
        // booleans.
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            return outOps.createNumeric(number.getOrThrow());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return outOps.createString(string.getOrThrow());
        }
        return outOps.empty();
    }
}
