// Stand-in for DFU's Codec: encodes a value into any DynamicOps form and decodes it back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Has only the INT, FLOAT and STRING primitives, while DFU's Codec also offers BOOL, BYTE, SHORT,
 * LONG, DOUBLE and others.
 */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<? extends A> a = from.apply(input);
                return a.isSuccess() ? self.encode(a.getOrThrow(), ops, prefix) : DataResult.error(() -> a.error().get().message());
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> {
                    DataResult<? extends S> s = to.apply(p.getFirst());
                    return s.isSuccess() ? DataResult.success(Pair.of((S) s.getOrThrow(), p.getSecond()))
                            : DataResult.error(() -> s.error().get().message());
                });
            }
        };
    }

    // A codec for values of several kinds: this codec writes the kind under "type", and the kind's map codec writes the rest.
    default <V> Codec<V> dispatchStable(Function<? super V, ? extends A> type, Function<? super A, ? extends MapCodec<? extends V>> codec) {
        return dispatch("type", type, codec);
    }

    @SuppressWarnings("unchecked")
    default <V> Codec<V> dispatch(String typeKey, Function<? super V, ? extends A> type, Function<? super A, ? extends MapCodec<? extends V>> codec) {
        Codec<A> self = this;
        return new MapCodec<V>() {
            @Override
            public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
                T kind = input.get(typeKey);
                if (kind == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return self.parse(ops, kind).flatMap(k -> ((MapCodec<V>) codec.apply(k)).decode(ops, input));
            }

            @Override
            public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A kind = type.apply(input);
                prefix.add(typeKey, self.encodeStart(ops, kind));
                return ((MapCodec<V>) codec.apply(kind)).encode(input, ops, prefix);
            }
        }.codec();
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = element.encodeStart(ops, a);
                    // Stops at the first failing element and ignores the prefix, while DFU's list
                    // codec tries every element and builds onto the prefix.
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<A> r = element.parse(ops, t);
                        // Fails on the first bad element, while DFU's list codec keeps decoding
                        // and offers the good elements as a partial result.
                        if (r.isError()) return DataResult.error(() -> r.error().get().message());
                        out.add(r.getOrThrow());
                    }
                    // The remainder is the whole input here, while DFU's list codec returns the
                    // failed elements as a list instead.
                    return DataResult.success(Pair.of(out, input));
                });
            }
        };
    }

    // Writes nothing; each read gets a fresh value from the supplier.
    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.flatXmap(checkRange(min, max), checkRange(min, max));
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return n -> n.compareTo(min) >= 0 && n.compareTo(max) <= 0 ? DataResult.success(n)
                : DataResult.error(() -> "Value " + n + " outside of range [" + min + ":" + max + "]", n);
    }

    interface PrimitiveCodec<N> extends Codec<N> {
        <T> DataResult<N> read(DynamicOps<T> ops, T input);

        <T> T write(DynamicOps<T> ops, N value);

        @Override
        default <T> DataResult<T> encode(N input, DynamicOps<T> ops, T prefix) {
            // Ignores the prefix, while DFU's PrimitiveCodec merges the value into it with
            // mergeToPrimitive, which fails unless the prefix is empty.
            return DataResult.success(write(ops, input));
        }

        @Override
        default <T> DataResult<Pair<N, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(n -> Pair.of(n, ops.empty()));
        }
    }

    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    };
    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
        public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    };
    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    };
}
