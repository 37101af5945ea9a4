// Stand-in for com.mojang.blaze3d.vertex.BufferUploader: drawing does nothing but release the mesh.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
