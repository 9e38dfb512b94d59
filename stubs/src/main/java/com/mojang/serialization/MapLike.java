// Stand-in for DFU's MapLike: read access to a serialized map's entries.
package com.mojang.serialization;

import java.util.Map;

public interface MapLike<T> {
    T get(String key);

    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override
            public T get(String key) {
                return map.get(ops.createString(key));
            }

            @Override
            public String toString() {
                return "MapLike[" + map + "]";
            }
        };
    }
}
