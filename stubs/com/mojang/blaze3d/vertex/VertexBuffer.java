// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer: a GPU buffer handle; upload and draw do nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private int indexCount;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void upload(MeshData mesh) {
        indexCount = mesh.vertexCount();
        mesh.close();
    }

    public void bind() {
    }

    public static void unbind() {
    }

    /**
     * Draws nothing; the real class issues a GL draw of the uploaded indices.
     */
    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
