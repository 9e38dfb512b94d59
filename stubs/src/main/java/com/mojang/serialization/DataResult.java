// Stand-in for DFU's DataResult: the outcome of encoding or decoding, a value or an error message (maybe with a partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    private final R value;
    private final Error<R> error;

    /**
     * No Lifecycle is kept here, while each DFU result carries one.
     */
    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message, Optional.empty()));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, new Error<>(message, Optional.ofNullable(partial)));
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public Optional<R> resultOrPartial() {
        return error == null ? Optional.ofNullable(value) : error.partialValue();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.message());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (error == null) return success(f.apply(value));
        return new DataResult<>(null, new Error<>(error.messageSupplier(), error.partialValue().map(f)));
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (error == null) return f.apply(value);
        Supplier<String> message = error.messageSupplier();
        // When this result is an error, the stub drops the partial value and keeps only the
        // message. DFU instead applies the function to the partial value, keeps that result's
        // partial value and joins the two messages.
        return new DataResult<>(null, new Error<>(message, Optional.empty()));
    }

    public DataResult<R> mapError(java.util.function.UnaryOperator<String> f) {
        if (error == null) return this;
        Supplier<String> old = error.messageSupplier();
        return new DataResult<>(null, new Error<>(() -> f.apply(old.get()), error.partialValue()));
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (error == null) consumer.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (error != null) consumer.accept(error);
        return this;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.message() + "']";
    }
}
