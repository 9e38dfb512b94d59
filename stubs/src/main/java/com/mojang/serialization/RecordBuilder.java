// Stand-in for DFU's RecordBuilder: collects a map's fields while encoding, then merges them into a prefix.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;

public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final List<Pair<T, T>> fields = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        fields.add(Pair.of(ops.createString(key), value));
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        // This stub puts the field key in front of each error message, which DFU's record builders
        // do not add.
        value.ifSuccess(v -> add(key, v)).ifError(e -> errors.add(key + ": " + e.message()));
        return this;
    }

    public DataResult<T> build(T prefix) {
        DataResult<T> result = DataResult.success(prefix);
        for (Pair<T, T> field : fields) {
            result = result.flatMap(map -> ops.mergeToMap(map, field.getFirst(), field.getSecond()));
        }
        if (!errors.isEmpty()) {
            String message = String.join("; ", errors);
            return DataResult.error(() -> message, result.resultOrPartial().orElse(null));
        }
        return result;
    }
}
