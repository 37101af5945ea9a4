/*
 * Builds banner geometry that rides on deforming cloth sails. The constructor splits each banner
 * quad into triangles and finds cloth faces that lie in the same plane and overlap it. It clips
 * each matching cloth triangle to the banner triangle and records, for every output vertex,
 * weights on three cloth vertices and an interpolated banner UV. At render time it compares each
 * cloth's revision counter. If any changed, it rebuilds positions and normals from the live cloth
 * vertices, then pushes every vertex along a surface normal by the requested offset before drawing
 * the packed buffer.
 */
package minelio.hundred_years_war.client.models.navy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import minelio.hundred_years_war.client.render.mesh.MeshVertices;

public final class NavyBannerMesh {
    /**
     * One entry per emitted vertex, always added in groups of four; entry i owns
     * vertices[i*8..i*8+7] and positions/offsetNormals[i*3..i*3+2].
     */
    private final List<Vertex> bindings = new ArrayList<>();
    private final float[] vertices;
    private final float[] positions;
    private final float[] offsetNormals;
    private final List<NavySailMesh> cloth;
    /**
     * Last seen revision of each cloth, in the same order as cloth; starting at Long.MIN_VALUE
     * makes the first render rebuild unless a cloth's revision already equals that value.
     */
    private final long[] revisions;
    /**
     * NaN never equals any float, so the first render always writes positions even when the offset
     * is 0.
     */
    private float lastOffset = Float.NaN;
    private final MeshVertices packed;

    public NavyBannerMesh(float[] quads, List<NavySailMesh> cloth) {
        this.cloth = List.copyOf(cloth);
        this.revisions = new long[cloth.size()];
        Arrays.fill(revisions, Long.MIN_VALUE);
        // Each quad is 4 vertices of 8 floats, split into two triangles.
        for (int face = 0; face < quads.length; face += 32) {
            bindTriangle(quads, new int[] {face, face + 8, face + 16}, cloth);
            bindTriangle(quads, new int[] {face, face + 16, face + 24}, cloth);
        }
        vertices = new float[bindings.size() * 8];
        positions = new float[bindings.size() * 3];
        offsetNormals = new float[bindings.size() * 3];
        // Only UVs are fixed here; positions and normals stay zero until render runs
        // updateBindings.
        for (int index = 0; index < bindings.size(); ++index) {
            vertices[index * 8 + 3] = bindings.get(index).u;
            vertices[index * 8 + 4] = bindings.get(index).v;
        }
        packed = new MeshVertices(vertices, true);
    }

    public boolean isEmpty() {
        return bindings.isEmpty();
    }

    private void bindTriangle(float[] quads, int[] target, List<NavySailMesh> cloth) {
        // Vertex layout is x,y,z,u,v,nx,ny,nz, so the normal starts 5 floats into the vertex.
        int normal = target[0] + 5;
        // Project onto the plane that drops the dominant normal axis.
        int drop = Math.abs(quads[normal]) > Math.abs(quads[normal + 1]) ? 0 : 1;
        if (Math.abs(quads[normal + 2]) > Math.abs(quads[normal + drop])) drop = 2;
        int u = (drop + 1) % 3;
        int v = (drop + 2) % 3;
        // Twice the signed projected area of the banner triangle; dividing the cross products
        // below by it turns them into barycentric coordinates.
        double denominator = cross(quads[target[1] + u] - quads[target[0] + u],
                quads[target[1] + v] - quads[target[0] + v],
                quads[target[2] + u] - quads[target[0] + u],
                quads[target[2] + v] - quads[target[0] + v]);
        // A banner triangle with near-zero projected area adds no bindings.
        if (Math.abs(denominator) < 1e-10d) return;
        double minU = Math.min(quads[target[0] + u], Math.min(quads[target[1] + u], quads[target[2] + u]));
        double maxU = Math.max(quads[target[0] + u], Math.max(quads[target[1] + u], quads[target[2] + u]));
        double minV = Math.min(quads[target[0] + v], Math.min(quads[target[1] + v], quads[target[2] + v]));
        double maxV = Math.max(quads[target[0] + v], Math.max(quads[target[1] + v], quads[target[2] + v]));
        // Cloth rest data is read with the same 4-vertices-of-8-floats quad layout as the banner.
        for (NavySailMesh mesh : cloth) for (int face = 0; face < mesh.rest.length; face += 32) {
            float[] rest = mesh.rest;
            float facing = quads[normal] * rest[face + 5] + quads[normal + 1] * rest[face + 6] + quads[normal + 2] * rest[face + 7];
            // Only cloth faces nearly parallel or antiparallel to the banner match; the sign of
            // facing is kept so normals can be flipped later.
            if (Math.abs(facing) < 0.99) continue;
            float faceMinU = Float.POSITIVE_INFINITY;
            float faceMaxU = Float.NEGATIVE_INFINITY;
            float faceMinV = Float.POSITIVE_INFINITY;
            float faceMaxV = Float.NEGATIVE_INFINITY;
            for (int corner = 0; corner < 4; ++corner) {
                int at = face + corner * 8;
                faceMinU = Math.min(faceMinU, rest[at + u]);
                faceMaxU = Math.max(faceMaxU, rest[at + u]);
                faceMinV = Math.min(faceMinV, rest[at + v]);
                faceMaxV = Math.max(faceMaxV, rest[at + v]);
            }
            // Cheap rejection: skip cloth faces whose projected bounding box cannot touch the
            // banner triangle, with a small tolerance.
            if (faceMaxU < minU - 1e-6d || faceMinU > maxU + 1e-6d || faceMaxV < minV - 1e-6d || faceMinV > maxV + 1e-6d) continue;
            for (int half = 0; half < 2; ++half) {
                int[] source = half == 0 ? new int[] {face, face + 8, face + 16} : new int[] {face, face + 16, face + 24};
                // Each point holds weights on the cloth triangle (0..2) and barycentrics in the banner triangle (3..5).
                List<double[]> polygon = new ArrayList<>(3);
                boolean coplanar = true;
                for (int corner = 0; corner < 3; ++corner) {
                    int at = source[corner];
                    double plane = 0d;
                    // Signed distance of the cloth corner from the banner plane, measured along
                    // the banner normal.
                    for (int k = 0; k < 3; ++k) plane += (double)((rest[at + k] - quads[target[0] + k]) * quads[normal + k]);
                    if (Math.abs(plane) > 0.004d) {
                        coplanar = false;
                        break;
                    }
                    double x = rest[at + u] - quads[target[0] + u];
                    double y = rest[at + v] - quads[target[0] + v];
                    // wb and wc come from Cramer's rule; a cloth corner sitting exactly on
                    // target[1] gives wb=1, wc=0 and banner weight 1-1-0=0 on target[0].
                    double wb = cross(x, y, quads[target[2] + u] - quads[target[0] + u],
                            quads[target[2] + v] - quads[target[0] + v]) / denominator;
                    double wc = cross(quads[target[1] + u] - quads[target[0] + u],
                            quads[target[1] + v] - quads[target[0] + v], x, y) / denominator;
                    double[] point = new double[] {0d, 0d, 0d, 1d - wb - wc, wb, wc};
                    // Cloth weights start one-hot, so interpolation during clipping yields weights
                    // on the three source corners.
                    point[corner] = 1d;
                    polygon.add(point);
                }
                if (!coplanar) continue;
                // Clip the cloth triangle against each edge of the banner triangle.
                for (int axis = 3; axis < 6 && !polygon.isEmpty(); ++axis) polygon = clip(polygon, axis);
                // Fan-triangulates the clipped convex polygon from its first point, dropping
                // slivers with no area in banner space.
                for (int i = 1; i + 1 < polygon.size(); ++i) {
                    double[] first = polygon.get(0);
                    double[] second = polygon.get(i);
                    double[] third = polygon.get(i + 1);
                    if (Math.abs(cross(second[4] - first[4], second[5] - first[5], third[4] - first[4], third[5] - first[5])) < 1e-10d) continue;
                    // Emitted as a degenerate quad, repeating the last vertex.
                    for (double[] weights : new double[][] {first, second, third, third}) {
                        float tu = 0f;
                        float tv = 0f;
                        for (int k = 0; k < 3; ++k) {
                            // UV is the banner triangle's UVs blended by the point's banner
                            // barycentrics.
                            tu += (float)weights[k + 3] * quads[target[k] + 3];
                            tv += (float)weights[k + 3] * quads[target[k] + 4];
                        }
                        bindings.add(new Vertex(mesh, source,
                                new float[] {(float)weights[0], (float)weights[1], (float)weights[2]}, tu, tv, Math.signum(facing)));
                    }
                }
            }
        }
    }

    /**
     * Sutherland–Hodgman clip of a convex polygon against the half-space where point[axis] >= 0,
     * with a small tolerance so edge points survive; all six components are interpolated at each
     * crossing.
     */
    private static List<double[]> clip(List<double[]> polygon, int axis) {
        List<double[]> result = new ArrayList<>();
        double[] previous = polygon.get(polygon.size() - 1);
        for (double[] current : polygon) {
            boolean prevInside = previous[axis] >= -1e-8d;
            boolean currInside = current[axis] >= -1e-8d;
            if (prevInside != currInside) {
                // Example: previous 0.5, current -0.25 gives t=0.5/0.75≈0.667, where the value
                // reaches zero; the clamp keeps t within the segment.
                double t = Math.max(0d, Math.min(1d, previous[axis] / (previous[axis] - current[axis])));
                double[] crossing = new double[6];
                for (int k = 0; k < 6; ++k) crossing[k] = previous[k] + (current[k] - previous[k]) * t;
                result.add(crossing);
            }
            if (currInside) result.add(current);
            previous = current;
        }
        return result;
    }

    private static double cross(double ax, double ay, double bx, double by) {
        return ax * by - ay * bx;
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float offset, float alpha) {
        boolean changed = false;
        for (int index = 0; index < cloth.size(); ++index) {
            long revision = cloth.get(index).revision;
            // Every revision is stored even after a change is found, so one changed cloth does not
            // cause rebuilds on later frames.
            changed |= revisions[index] != revision;
            revisions[index] = revision;
        }
        if (changed) updateBindings();
        // Offset positions are recomputed only when the cloth moved or the offset differs, so
        // static frames only redraw.
        if (changed || offset != lastOffset) {
            for (int index = 0; index < bindings.size(); ++index) {
                for (int axis = 0; axis < 3; ++axis)
                    vertices[index * 8 + axis] = positions[index * 3 + axis] + offsetNormals[index * 3 + axis] * offset;
            }
            lastOffset = offset;
        }
        packed.render(pose, consumer, light, overlay, red, green, blue, alpha);
    }

    /**
     * Rebuilds each binding's base position, offset direction and lighting normal as weighted sums
     * over its three live cloth vertices.
     */
    private void updateBindings() {
        for (int i = 0; i < bindings.size(); ++i) {
            Vertex binding = bindings.get(i);
            float[] live = binding.mesh.vertices;
            float[] surface = binding.mesh.surfaceNormals;
            int at = i * 8;
            int position = i * 3;
            float sx = 0f;
            float sy = 0f;
            float sz = 0f;
            float nx = 0f;
            float ny = 0f;
            float nz = 0f;
            float x = 0f;
            float y = 0f;
            float z = 0f;
            for (int j = 0; j < 3; ++j) {
                int corner = binding.indices[j];
                // surfaceNormals holds 3 floats per vertex while vertices holds 8, so float index
                // 16 (third vertex) maps to normal index 6.
                int normal = corner / 8 * 3;
                float weight = binding.weights[j];
                x += live[corner] * weight;
                y += live[corner + 1] * weight;
                z += live[corner + 2] * weight;
                sx += surface[normal] * weight;
                sy += surface[normal + 1] * weight;
                sz += surface[normal + 2] * weight;
                nx += live[corner + 5] * weight;
                ny += live[corner + 6] * weight;
                nz += live[corner + 7] * weight;
            }
            positions[position] = x;
            positions[position + 1] = y;
            positions[position + 2] = z;
            // Multiplying by facing (±1) flips normals taken from antiparallel cloth faces, so
            // offset and lighting follow the banner's matched side.
            float surfaceScale = binding.facing / (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            offsetNormals[position] = sx * surfaceScale;
            offsetNormals[position + 1] = sy * surfaceScale;
            offsetNormals[position + 2] = sz * surfaceScale;
            float lightingScale = binding.facing / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            vertices[at + 5] = nx * lightingScale;
            vertices[at + 6] = ny * lightingScale;
            vertices[at + 7] = nz * lightingScale;
        }
    }

    /**
     * indices hold float offsets of cloth vertices in NavySailMesh arrays, weights their blend
     * factors, and facing the sign of the matched face.
     */
    private record Vertex(NavySailMesh mesh, int[] indices, float[] weights, float u, float v, float facing) {
    }
}
