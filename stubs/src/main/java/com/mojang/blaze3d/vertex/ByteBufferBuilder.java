// Stand-in for Mojang's ByteBufferBuilder: the memory a buffer source writes into; here only its size is kept.
package com.mojang.blaze3d.vertex;

/**
 * Allocates nothing, unlike Mojang's.
 */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void close() {
        closed = true;
    }
}
