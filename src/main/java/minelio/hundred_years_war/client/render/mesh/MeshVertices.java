/*
 * Draws a fixed quad mesh from a flat float array, either directly through Sodium's vertex writer
 * when that API is on the classpath, or vertex by vertex through the generic consumer. bake writes
 * the same vertices untransformed and white, in the form a cached mesh uploads.
 */
package minelio.hundred_years_war.client.render.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class MeshVertices {
    /**
     * Checks for the class file without loading it, so SodiumMeshWriter is only touched when
     * Sodium's API is present.
     */
    private static final boolean HAS_WRITER = MeshVertices.class.getClassLoader()
            .getResource("net/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter.class") != null;
    /**
     * Eight floats per vertex (x, y, z, u, v, nx, ny, nz) and four vertices per quad, so render
     * walks 32 floats per face and expects the length to be a multiple of 32.
     */
    private final float[] vertices;
    private final boolean smoothNormals;

    public MeshVertices(float[] vertices) {
        this(vertices, false);
    }

    public MeshVertices(float[] vertices, boolean smoothNormals) {
        this.vertices = vertices;
        this.smoothNormals = smoothNormals;
    }

    /**
     * Tries the Sodium writer first. It returns false when the consumer does not support it, and
     * the loop below then handles that case.
     */
    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue,
            float alpha) {
        if (HAS_WRITER && SodiumMeshWriter.render(vertices, smoothNormals, pose, consumer, light, overlay, red, green, blue, alpha))
            return;

        Matrix4f p = pose.last().pose();
        Matrix3f n = pose.last().normal();
        // Tint channels become 0 to 255 by truncation; for example, 0.5 gives 127.
        int r = (int) (red * 255.0F), g = (int) (green * 255.0F), b = (int) (blue * 255.0F), a = (int) (alpha * 255.0F);
        for (int face = 0; face < vertices.length; face += 32) {
            // Flat shading uses the first vertex's normal for the whole quad; smooth shading uses each vertex's own.
            float nx = vertices[face + 5], ny = vertices[face + 6], nz = vertices[face + 7];
            // Multiplies the normal by the pose's normal matrix; positions below use the full pose
            // matrix, including its translation column.
            float tx = n.m00() * nx + n.m10() * ny + n.m20() * nz;
            float ty = n.m01() * nx + n.m11() * ny + n.m21() * nz;
            float tz = n.m02() * nx + n.m12() * ny + n.m22() * nz;
            for (int i = face; i < face + 32; i += 8) {
                if (smoothNormals && i != face) {
                    nx = vertices[i + 5]; ny = vertices[i + 6]; nz = vertices[i + 7];
                    tx = n.m00() * nx + n.m10() * ny + n.m20() * nz;
                    ty = n.m01() * nx + n.m11() * ny + n.m21() * nz;
                    tz = n.m02() * nx + n.m12() * ny + n.m22() * nz;
                }
                float x = vertices[i], y = vertices[i + 1], z = vertices[i + 2];
                consumer.addVertex(
                    p.m00() * x + p.m10() * y + p.m20() * z + p.m30(),
                    p.m01() * x + p.m11() * y + p.m21() * z + p.m31(),
                    p.m02() * x + p.m12() * y + p.m22() * z + p.m32()
                ).setColor(r, g, b, a).setUv(vertices[i + 3], vertices[i + 4])
                    .setOverlay(overlay).setLight(light).setNormal(tx, ty, tz);
            }
        }
    }

    /** Writes the untransformed vertices with white color and zero light and overlay. */
    public void bake(VertexConsumer consumer) {
        // Steps by single vertices, so unlike render it does not require whole quads.
        for (int i = 0; i < vertices.length; i += 8) {
            consumer.addVertex(vertices[i], vertices[i + 1], vertices[i + 2]).setColor(255, 255, 255, 255)
                    .setUv(vertices[i + 3], vertices[i + 4]).setOverlay(0).setLight(0)
                    .setNormal(vertices[i + 5], vertices[i + 6], vertices[i + 7]);
        }
    }
}
