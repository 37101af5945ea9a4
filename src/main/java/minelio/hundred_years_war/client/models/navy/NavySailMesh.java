/*
 * Builds a subdivided sail mesh from quad vertex data and animates it as cloth that billows and
 * flutters with wind and time. The constructor subdivides the source quads, optionally slices them
 * at batten heights, smooths the rest normals and asks the nested Field once per vertex for static
 * weights, their derivatives and a spatial wave phase. update then only combines those cached
 * samples with the current wind and phase. Each vertex is eight floats: position at 0..2, two
 * interpolated floats at 3..4 and the normal at 5..7.
 */
package minelio.hundred_years_war.client.models.navy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import minelio.hundred_years_war.client.render.mesh.MeshVertices;

public final class NavySailMesh {
    static final float MAX_DISPLACEMENT = 2.5f;
    /**
     * A value of 0.3 moves the stored lighting normal 30% of the way from the rest normal toward
     * the fully deformed one.
     */
    private static final float LIGHTING_BEND = 0.3f;
    /**
     * Undeformed subdivided vertices; only read after construction, so every update starts from
     * the same base.
     */
    final float[] rest;
    /**
     * Live vertex data: update rewrites x, z and the normal slots, while y and slots 3..4 keep
     * their rest values.
     */
    final float[] vertices;
    /**
     * Three floats per vertex holding the full deformed normal, without the lighting blend.
     */
    final float[] surfaceNormals;
    private final float[] restNormals;
    /**
     * Eight floats per vertex, indexed with the same stride as rest, filled by Field.sample.
     */
    private final float[] samples;
    /**
     * Per-vertex rate of Field height change along v, needed for the v derivative of the wave
     * phase.
     */
    private final float[] phaseRates;
    private final Field field;
    private final MeshVertices packed;
    /**
     * Incremented only when update actually recomputes, so callers can tell whether the mesh
     * changed.
     */
    long revision;
    /**
     * NaN never compares equal, so the first update call always computes.
     */
    private float lastWind = Float.NaN;
    private double lastPhase = Double.NaN;
    /**
     * Wind 0 gives 0.5 and wind 1 gives 1.2, scaling both billow and flutter.
     */
    private static float sailAmplitude(float wind) {
        return 0.5f + 0.7f * wind;
    }
    /**
     * Subdivision must come first because normals, samples and phaseRates are all sized and read
     * from rest; sampling uses x or z as u according to field.axis and y as v.
     */
    public NavySailMesh(float[] source, Field field) {
        this.field = field;
        this.rest = subdivide(source, field);
        this.vertices = rest.clone();
        this.restNormals = smoothNormals(rest);
        this.surfaceNormals = restNormals.clone();
        this.samples = new float[rest.length];
        this.phaseRates = new float[rest.length / 8];
        for (int i = 0; i < rest.length; i += 8) {
            field.sample(rest[i + field.axis], rest[i + 1], samples, i);
            phaseRates[i / 8] = field.heightSlope(rest[i + 1]);
        }
        this.packed = new MeshVertices(vertices, true);
    }
    public void update(float wind, double phase) {
        // Identical inputs would reproduce the same vertices, so returning early also leaves
        // revision unchanged.
        if (wind == lastWind && phase == lastPhase) return;
        lastWind = wind; lastPhase = phase; revision++;
        float amplitude = sailAmplitude(wind);
        // Billow and flutter grow with span up to a cap; span 10 with wind 1 gives billow
        // min(1.65, 1.12) * 1.2 = 1.344.
        float billow = Math.min(1.65f, field.span * 0.112f) * amplitude;
        float flutter = Math.min(0.34f, field.span * 0.0275f) * amplitude;
        // The 0.55 time scale matches Field.displacement so both give the same motion.
        float sinTime = (float) Math.sin(phase * 0.55);
        float cosTime = (float) Math.cos(phase * 0.55);
        // Displacement goes along the unit direction (0.8, 0, 0.6) when u runs along z, otherwise
        // along z only.
        float pushX = field.axis == 2 ? 0.80f : 0f;
        float pushZ = field.axis == 2 ? 0.60f : 1f;
        for (int i = 0; i < rest.length; i += 8) {
            // Rotate the precomputed per-vertex phase by the current time phase.
            float sine = sinTime * samples[i + 7] + cosTime * samples[i + 6];
            // Angle-sum identities give sin and cos of time plus spatial phase without calling
            // trigonometric functions per vertex.
            float cosine = cosTime * samples[i + 7] - sinTime * samples[i + 6];
            // wave is sin θ + 0.12 sin 2θ, sharpening the crests; slope is its derivative with
            // respect to θ.
            float wave = sine + 0.24f * sine * cosine;
            float slope = cosine + 0.24f * (cosine * cosine - sine * sine);
            float displacement = billow * samples[i] + flutter * samples[i + 3] * wave;
            // Chain rule: the spatial phase falls by waveU per unit of u, hence the subtracted
            // slope term.
            float du = billow * samples[i + 1] + flutter * (samples[i + 4] * wave - samples[i + 3] * slope * field.waveU);
            // Along v the phase falls by waveV times the height slope, which is zero inside batten
            // bands.
            float dv = billow * samples[i + 2] + flutter * (samples[i + 5] * wave - samples[i + 3] * slope * field.waveV * phaseRates[i / 8]);
            vertices[i] = rest[i] + pushX * displacement;
            vertices[i + 2] = rest[i + 2] + pushZ * displacement;
            int normal = (i / 8) * 3;
            float rx = restNormals[normal], ry = restNormals[normal + 1], rz = restNormals[normal + 2];
            // Projects the push direction onto the rest normal; the 0.25 floor keeps the divisor
            // positive when du is strongly negative.
            float factor = (pushX * rx + pushZ * rz) / Math.max(0.25f, 1f + (field.axis == 2 ? pushZ * du : 0f));
            float nx = rx - (field.axis == 0 ? du * factor : 0f), ny = ry - dv * factor, nz = rz - (field.axis == 2 ? du * factor : 0f);
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            nx /= length; ny /= length; nz /= length;
            surfaceNormals[normal] = nx; surfaceNormals[normal + 1] = ny; surfaceNormals[normal + 2] = nz;
            // Lighting normals only follow part of the deformation.
            nx = rx + LIGHTING_BEND * (nx - rx); ny = ry + LIGHTING_BEND * (ny - ry); nz = rz + LIGHTING_BEND * (nz - rz);
            length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            vertices[i + 5] = nx / length; vertices[i + 6] = ny / length; vertices[i + 7] = nz / length;
        }
    }
    /**
     * Averages normals of vertices that share a position, so subdivided faces light smoothly
     * across their seams.
     */
    private static float[] smoothNormals(float[] source) {
        Map<Position, List<Integer>> shared = new HashMap<>();
        // Positions are rounded to 1e-4 units so vertices that differ only by float error share a
        // key.
        for (int i = 0; i < source.length; i += 8) shared.computeIfAbsent(new Position(Math.round(source[i] * 10000f), Math.round(source[i + 1] * 10000f), Math.round(source[i + 2] * 10000f)), ignored -> new ArrayList<>()).add(i);
        float[] normals = new float[(source.length / 8) * 3];
        for (List<Integer> corners : shared.values()) for (int i : corners) {
            float nx = 0f, ny = 0f, nz = 0f;
            for (int j : corners) {
                float dot = source[i + 5] * source[j + 5] + source[i + 6] * source[j + 6] + source[i + 7] * source[j + 7];
                // Normals more than 60 degrees apart are not merged, keeping sharp creases; each
                // vertex still counts its own normal.
                if (dot < 0.5f) continue;
                nx += source[j + 5]; ny += source[j + 6]; nz += source[j + 7];
            }
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            int at = (i / 8) * 3; normals[at] = nx / length; normals[at + 1] = ny / length; normals[at + 2] = nz / length;
        }
        return normals;
    }
    private record Position(int x, int y, int z) {}
    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        packed.render(pose, consumer, light, overlay, red, green, blue, alpha);
    }
    /**
     * Cuts each source quad into a grid of smaller quads and then slices those at batten edges,
     * returning a flat array of 32 floats per quad.
     */
    private static float[] subdivide(float[] source, Field field) {
        List<float[]> faces = new ArrayList<>();
        for (int face = 0; face < source.length; face += 32) {
            // u steps come from the longer of edges 0 to 1 and 3 to 2, v steps from edges 0 to 3
            // and 1 to 2.
            int uSteps = steps(source, face, face + 8, face + 24, face + 16);
            int vSteps = steps(source, face, face + 24, face + 8, face + 16);
            for (int y = 0; y < vSteps; y++) for (int x = 0; x < uSteps; x++) {
                float[] quad = new float[32];
                for (int corner = 0; corner < 4; corner++) {
                    // Corners follow the source order: 0 at (0,0), 1 at (1,0), 2 at (1,1), 3 at
                    // (0,1).
                    float u = (x + (corner == 1 || corner == 2 ? 1f : 0f)) / uSteps;
                    float v = (y + (corner >= 2 ? 1f : 0f)) / vSteps;
                    // Bilinear blend of position and the two following floats; normals are not
                    // blended.
                    for (int k = 0; k < 5; k++) quad[corner * 8 + k] = (1f - u) * (1f - v) * source[face + k] + u * (1f - v) * source[face + 8 + k] + u * v * source[face + 16 + k] + (1f - u) * v * source[face + 24 + k];
                    // Every sub-quad takes the first source corner's normal, treating the source
                    // quad as flat.
                    System.arraycopy(source, face + 5, quad, corner * 8 + 5, 3);
                }
                addBattenSlices(faces, quad, field.battens);
            }
        }
        float[] result = new float[faces.size() * 32];
        for (int i = 0; i < faces.size(); i++) System.arraycopy(faces.get(i), 0, result, i * 32, 32);
        return result;
    }
    /**
     * Splits a quad along the two heights of every band, so band edges become mesh edges and
     * batten regions move as one piece.
     */
    private static void addBattenSlices(List<float[]> faces, float[] quad, float[][] bands) {
        if (bands.length == 0) { faces.add(quad); return; }
        List<List<float[]>> polygons = new ArrayList<>();
        List<float[]> original = new ArrayList<>();
        for (int i = 0; i < 4; i++) original.add(Arrays.copyOfRange(quad, i * 8, i * 8 + 8));
        polygons.add(original);
        for (float[] band : bands) for (int edge = 0; edge < 2; edge++) {
            float height = band[edge];
            List<List<float[]>> next = new ArrayList<>();
            for (List<float[]> polygon : polygons) {
                float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
                for (float[] v : polygon) { min = Math.min(min, v[1]); max = Math.max(max, v[1]); }
                // Only polygons strictly straddling the height are split; one that merely touches
                // it is kept whole.
                if (!(min < height && max > height)) { next.add(polygon); continue; }
                List<float[]> above = clipHeight(polygon, height, true);
                List<float[]> below = clipHeight(polygon, height, false);
                if (above.size() >= 3) next.add(above);
                if (below.size() >= 3) next.add(below);
            }
            polygons = next;
        }
        for (List<float[]> polygon : polygons) {
            // Other vertex counts are fanned into triangles stored as quads with the last corner
            // repeated, e.g. a triangle becomes a, b, c, c.
            if (polygon.size() == 4) addQuad(faces, polygon.get(0), polygon.get(1), polygon.get(2), polygon.get(3));
            else for (int i = 1; i + 1 < polygon.size(); i++) addQuad(faces, polygon.get(0), polygon.get(i), polygon.get(i + 1), polygon.get(i + 1));
        }
    }
    /**
     * Clips a polygon against a horizontal line in y: the true call keeps vertices with y at or
     * below height, the false call those at or above.
     */
    private static List<float[]> clipHeight(List<float[]> polygon, float height, boolean above) {
        List<float[]> result = new ArrayList<>();
        float[] previous = polygon.get(polygon.size() - 1);
        for (float[] current : polygon) {
            boolean previousSide = above ? previous[1] <= height : previous[1] >= height;
            boolean currentSide = above ? current[1] <= height : current[1] >= height;
            if (previousSide != currentSide) {
                // t is the fraction along the edge where y reaches height; y from 1 to 3 with
                // height 2 gives t = 0.5, and all eight floats are interpolated.
                float t = (height - previous[1]) / (current[1] - previous[1]);
                float[] crossing = new float[8];
                for (int k = 0; k < 8; k++) crossing[k] = previous[k] + t * (current[k] - previous[k]);
                crossing[1] = height;
                appendDistinct(result, crossing);
            }
            if (currentSide) appendDistinct(result, current);
            previous = current;
        }
        // The last point can repeat the first once the loop wraps around, so it is dropped.
        if (result.size() > 1 && distance(result.get(0), 0, result.get(result.size() - 1), 0) < 1e-6) result.remove(result.size() - 1);
        return result;
    }
    private static void appendDistinct(List<float[]> points, float[] value) {
        if (points.isEmpty() || distance(points.get(points.size() - 1), 0, value, 0) >= 1e-6) points.add(value);
    }
    private static void addQuad(List<float[]> faces, float[] a, float[] b, float[] c, float[] d) {
        float[] quad = new float[32];
        System.arraycopy(a, 0, quad, 0, 8); System.arraycopy(b, 0, quad, 8, 8); System.arraycopy(c, 0, quad, 16, 8); System.arraycopy(d, 0, quad, 24, 8);
        faces.add(quad);
    }
    /**
     * Subdivides so pieces are at most about 1.5 units long, between 1 and 10 steps; an edge of 4
     * gives ceil(2.67) = 3 steps.
     */
    private static int steps(float[] source, int a, int b, int c, int d) { return Math.max(1, Math.min(10, (int) Math.ceil(Math.max(distance(source, a, b), distance(source, c, d)) / 1.5))); }
    private static double distance(float[] v, int a, int b) { return distance(v, a, v, b); }
    private static double distance(float[] a, int i, float[] b, int j) { double x = a[i] - b[j], y = a[i + 1] - b[j + 1], z = a[i + 2] - b[j + 2]; return Math.sqrt(x * x + y * y + z * z); }
    /**
     * Describes where the sail is attached and how waves travel over it, in a plane where u is x
     * or z by axis and v is y.
     */
    public static final class Field {
        final int axis; final float span; final float[][] boundary; final float[][] battens; final float waveU; final float waveV; private final float minU; private final float minV;
        public Field(float[] bounds, int axis, float[][] boundary) { this(bounds, axis, boundary, new float[0][]); }
        public Field(float[] bounds, int axis, float[][] boundary, float[][] battens) {
            this.axis = axis; this.battens = battens;
            // bounds holds minimums at 0..2 and maximums at 3..5; span is the smaller of the u and
            // v extents, at least 0.1.
            this.span = Math.max(0.1f, Math.min(bounds[axis + 3] - bounds[axis], bounds[4] - bounds[1]));
            this.boundary = boundary;
            this.minU = bounds[axis]; this.minV = bounds[1];
            // With battens waveU is zero, so the wave phase does not vary along u.
            this.waveU = battens.length == 0 ? (float) (7.225663103256523 / Math.max(0.1f, bounds[axis + 3] - minU)) : 0f;
            // A v extent of 10 without battens gives 2π * 0.35 / 10 ≈ 0.22 radians per unit.
            this.waveV = (float) (2 * Math.PI * (battens.length == 0 ? 0.35 : 1.15) / Math.max(0.1f, bounds[4] - minV));
        }
        // Writes billow weight and its u/v derivatives at [at..at+2], flutter weight and derivatives at [at+3..at+5],
        // and the sine/cosine of the spatial wave phase at [at+6] and [at+7].
        void sample(float u, float v, float[] result, int at) {
            // Finite-difference step scales with span and is clamped to 0.002..0.02; span 10 gives
            // 0.01.
            float step = Math.max(0.002f, Math.min(0.02f, span * 0.001f));
            for (int mode = 0; mode < 2; mode++) {
                boolean wave = mode == 1;
                int index = at + mode * 3;
                result[index] = weight(u, v, wave);
                result[index + 1] = (weight(u + step, v, wave) - weight(u - step, v, wave)) / (2f * step);
                result[index + 2] = (weight(u, v + step, wave) - weight(u, v - step, wave)) / (2f * step);
            }
            // The phase is the negative of the distance travelled along u and along mapped height,
            // plus an offset from minV.
            double phase = -(u - minU) * waveU - (height(v) - minV) * waveV + 0.13 * minV;
            result[at + 6] = (float) Math.sin(phase);
            result[at + 7] = (float) Math.cos(phase);
        }

        private float weight(float u, float v, boolean wave) {
            float head = 1.0f;
            float attachmentFade = span * (wave ? 0.16f : 0.30f);
            // With battens the weight depends only on mapped height: zero at the bottom, rising to
            // one over the fade distance.
            if (battens.length > 0) return smooth((height(v) - minV) / attachmentFade);
            for (int i = 0; i < boundary.length; i++) {
                float[] edgeStart = boundary[i], edgeEnd = boundary[(i + 1) % boundary.length];
                float dx = edgeEnd[0] - edgeStart[0], dy = edgeEnd[1] - edgeStart[1];
                float length = (float) Math.sqrt(dx * dx + dy * dy);
                // Skips degenerate edges and edges not mostly running in the positive u direction,
                // so only those act as attachments.
                if (length < 1.0e-7f || dx <= length * 0.25f) continue;
                // Signed distance from the edge line, positive to its left; with span 10 and
                // billow fade 3, a distance of 1.5 gives smooth(0.5) = 0.5.
                float distance = (dx * (v - edgeStart[1]) - dy * (u - edgeStart[0])) / length;
                head *= smooth(distance / attachmentFade);
            }
            return head;
        }
        /**
         * Maps v so that each batten band keeps a constant height band[2] and gaps between bands
         * ease between heights; bands are read in the given order.
         */
        private float height(float v) {
            if (battens.length == 0) return v;
            if (v <= minV) return minV;
            float previousEnd = minV, previousHeight = minV;
            for (float[] band : battens) {
                if (v < band[0]) return previousHeight + (band[2] - previousHeight) * smooth((v - previousEnd) / (band[0] - previousEnd));
                if (v <= band[1]) return band[2];
                previousEnd = band[1]; previousHeight = band[2];
            }
            return previousHeight;
        }
        /**
         * Derivative of height: smoothstep's 6t(1 - t) scaled by the height change over the gap
         * length, and zero at or below minV and inside bands.
         */
        private float heightSlope(float v) {
            if (battens.length == 0) return 1f;
            if (v <= minV) return 0f;
            float previousEnd = minV, previousHeight = minV;
            for (float[] band : battens) {
                if (v < band[0]) { float gap = band[0] - previousEnd, t = (v - previousEnd) / gap; return 6f * (band[2] - previousHeight) * t * (1f - t) / gap; }
                if (v <= band[1]) return 0f;
                previousEnd = band[1]; previousHeight = band[2];
            }
            return 0f;
        }
        /**
         * Evaluates the same billow and flutter formula as update for a single v, using u = 0 and
         * no u term in the phase.
         */
        float displacement(float v, float wind, double phase) {
            float h = height(v);
            float sine = (float) Math.sin(phase * 0.55 - (h - minV) * waveV + 0.13 * minV), cosine = (float) Math.cos(phase * 0.55 - (h - minV) * waveV + 0.13 * minV);
            return sailAmplitude(wind) * (Math.min(1.65f, span * 0.112f) * weight(0f, v, false) + Math.min(0.34f, span * 0.0275f) * weight(0f, v, true) * (sine + 0.24f * sine * cosine));
        }
        /**
         * Clamps to 0..1, then applies 3t² - 2t³, whose slope is zero at both ends.
         */
        private static float smooth(float value) { float t = Math.max(0f, Math.min(1f, value)); return t * t * (3f - 2f * t); }
    }
}
