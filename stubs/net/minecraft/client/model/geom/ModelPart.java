// Stand-in for net.minecraft.client.model.geom.ModelPart: a real part tree with pose fields, child lookup, transforms and cube geometry.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, consumer, light, overlay, -1);
    }

    /** Walks the visible tree and writes each cube's faces to the consumer. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(poseStack.last(), consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(poseStack, consumer, light, overlay, color);
        poseStack.popPose();
    }

    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose, path, i, cubes.get(i));
        children.forEach((name, child) -> child.visit(poseStack, visitor, path + "/" + name));
        poseStack.popPose();
    }

    /** Pivot in pixels (1/16 block), then rotation Z, Y, X, then scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    public void offsetPos(Vector3f offset) {
        x += offset.x();
        y += offset.y();
        z += offset.z();
    }

    public void offsetRotation(Vector3f offset) {
        xRot += offset.x();
        yRot += offset.y();
        zRot += offset.z();
    }

    public void offsetScale(Vector3f offset) {
        xScale += offset.x();
        yScale += offset.y();
        zScale += offset.z();
    }

    public Stream<ModelPart> getAllParts() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::getAllParts));
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** An axis-aligned box in part space (pixels), grown by its deformation, with box-layout texture coordinates. */
    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        /** Six faces, four corners each: x, y, z, u, v. */
        private final float[][] faces = new float[6][];
        private final float[][] normals = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};

        /**
         * This stub always builds all six faces; the real Cube also takes a set of visible
         * directions and creates quads only for those.
         */
        public Cube(int texU, int texV, float originX, float originY, float originZ, float dimX, float dimY, float dimZ,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            minX = originX;
            minY = originY;
            minZ = originZ;
            maxX = originX + dimX;
            maxY = originY + dimY;
            maxZ = originZ + dimZ;
            float x0 = originX - growX, y0 = originY - growY, z0 = originZ - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            // Box layout: top row holds down/up faces, second row the four sides.
            float u0 = texU, u1 = texU + dimZ, u2 = u1 + dimX, u3 = u2 + dimX, u4 = u2 + dimZ, u5 = u4 + dimX;
            float v0 = texV, v1 = texV + dimZ, v2 = v1 + dimY;
            faces[0] = face(texWidth, texHeight, u1, v0, u2, v1, x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0);
            faces[1] = face(texWidth, texHeight, u2, v1, u3, v0, x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1);
            faces[2] = face(texWidth, texHeight, u0, v1, u1, v2, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
            faces[3] = face(texWidth, texHeight, u1, v1, u2, v2, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
            faces[4] = face(texWidth, texHeight, u2, v1, u4, v2, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
            faces[5] = face(texWidth, texHeight, u4, v1, u5, v2, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
            // When mirrored, this stub swaps the x extents and flips the side normals but keeps
            // each face's corner order, while the real Polygon also reverses the corners and their
            // UVs, so mirrored faces here wind opposite to the real ones.
            if (mirror) {
                normals[2][0] = 1;
                normals[4][0] = -1;
            }
        }

        private static float[] face(float tw, float th, float ua, float va, float ub, float vb, float... corners) {
            float[] out = new float[20];
            float[][] uv = {{ub, va}, {ua, va}, {ua, vb}, {ub, vb}};
            for (int i = 0; i < 4; i++) {
                out[i * 5] = corners[i * 3] / 16.0F;
                out[i * 5 + 1] = corners[i * 3 + 1] / 16.0F;
                out[i * 5 + 2] = corners[i * 3 + 2] / 16.0F;
                out[i * 5 + 3] = uv[i][0] / tw;
                out[i * 5 + 4] = uv[i][1] / th;
            }
            return out;
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            Vector3f pos = new Vector3f();
            Vector3f normal = new Vector3f();
            for (int f = 0; f < 6; f++) {
                normalMatrix.transform(normals[f][0], normals[f][1], normals[f][2], normal);
                float[] q = faces[f];
                for (int i = 0; i < 4; i++) {
                    matrix.transformPosition(q[i * 5], q[i * 5 + 1], q[i * 5 + 2], pos);
                    consumer.addVertex(pos.x(), pos.y(), pos.z(), color, q[i * 5 + 3], q[i * 5 + 4], overlay, light,
                            normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
