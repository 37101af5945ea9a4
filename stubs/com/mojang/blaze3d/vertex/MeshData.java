// Stand-in for com.mojang.blaze3d.vertex.MeshData: a built mesh (only its vertex count is kept).
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final int vertexCount;
    private final VertexFormat.Mode mode;

    public MeshData(int vertexCount, VertexFormat.Mode mode) {
        this.vertexCount = vertexCount;
        this.mode = mode;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public void close() {
    }
}
