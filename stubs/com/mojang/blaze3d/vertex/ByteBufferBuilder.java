// Stand-in for com.mojang.blaze3d.vertex.ByteBufferBuilder: native vertex memory; here only a closeable handle.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
