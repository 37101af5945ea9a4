/*
 * Writes a quad mesh straight into a Sodium vertex buffer writer, converting each vertex to the
 * NEW_ENTITY byte layout in a stack scratch buffer and pushing it in batches. It returns false
 * when the consumer has no writer, so MeshVertices falls back to the generic consumer. Vertex
 * input uses the same eight-float layout as MeshVertices.
 */
package minelio.hundred_years_war.client.render.mesh;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class SodiumMeshWriter {
    private SodiumMeshWriter() {}

    static boolean render(float[] vertices, boolean smoothNormals, PoseStack pose, VertexConsumer consumer,
            int light, int overlay, float red, float green, float blue, float alpha) {
        VertexBufferWriter writer = VertexBufferWriter.tryOf(consumer);
        if (writer == null)
            return false;

        Matrix4f p = pose.last().pose();
        Matrix3f n = pose.last().normal();
        // Packs the tint so its bytes in little-endian memory are R, G, B, A; for example, opaque
        // red gives 0xFF0000FF.
        int color = (int) (alpha * 255.0F) << 24 | (int) (blue * 255.0F) << 16
                | (int) (green * 255.0F) << 8 | (int) (red * 255.0F);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // 256 vertices of 36 bytes per batch
            long scratch = stack.nmalloc(16, 9 * 1024);
            // A batch is 2048 floats, which is a multiple of 32, so batches never split a quad.
            for (int first = 0; first < vertices.length; first += 256 * 8) {
                int end = Math.min(vertices.length, first + 256 * 8);
                long pointer = scratch;
                for (int face = first; face < end; face += 32) {
                    float nx = vertices[face + 5], ny = vertices[face + 6], nz = vertices[face + 7];
                    int normal = pack(n.m00() * nx + n.m10() * ny + n.m20() * nz)
                            | pack(n.m01() * nx + n.m11() * ny + n.m21() * nz) << 8
                            | pack(n.m02() * nx + n.m12() * ny + n.m22() * nz) << 16;
                    for (int i = face; i < face + 32; i += 8) {
                        if (smoothNormals && i != face) {
                            nx = vertices[i + 5]; ny = vertices[i + 6]; nz = vertices[i + 7];
                            normal = pack(n.m00() * nx + n.m10() * ny + n.m20() * nz)
                                    | pack(n.m01() * nx + n.m11() * ny + n.m21() * nz) << 8
                                    | pack(n.m02() * nx + n.m12() * ny + n.m22() * nz) << 16;
                        }
                        float x = vertices[i], y = vertices[i + 1], z = vertices[i + 2];
                        write(pointer, p.m00() * x + p.m10() * y + p.m20() * z + p.m30(),
                                p.m01() * x + p.m11() * y + p.m21() * z + p.m31(),
                                p.m02() * x + p.m12() * y + p.m22() * z + p.m32(),
                                color, vertices[i + 3], vertices[i + 4], overlay, light, normal);
                        pointer += 36;
                    }
                }
                try (MemoryStack forwarding = MemoryStack.stackPush()) {
                    // The vertex count is the floats in the batch divided by 8; the push gets its
                    // own stack frame so it cannot disturb the scratch allocation.
                    writer.push(forwarding, scratch, (end - first) / 8, DefaultVertexFormat.NEW_ENTITY);
                }
            }
        }
        return true;
    }

    /**
     * Offsets follow NEW_ENTITY: position 0, color 12, uv 16, overlay 24, light 28 and normal 32,
     * 36 bytes in all.
     */
    private static void write(long p, float x, float y, float z, int color, float u, float v, int overlay, int light, int normal) {
        MemoryUtil.memPutFloat(p, x);
        MemoryUtil.memPutFloat(p + 4, y);
        MemoryUtil.memPutFloat(p + 8, z);
        MemoryUtil.memPutInt(p + 12, color);
        MemoryUtil.memPutFloat(p + 16, u);
        MemoryUtil.memPutFloat(p + 20, v);
        MemoryUtil.memPutInt(p + 24, overlay);
        MemoryUtil.memPutInt(p + 28, light);
        MemoryUtil.memPutInt(p + 32, normal);
    }

    private static int pack(float value) {
        // Clamps to [-1, 1], scales by 127 and keeps the low byte of the signed result; for
        // example, 0.5 gives 63 and -1 gives 0x81.
        return (int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 0xFF;
    }
}
