/*
 * Builds, from a model's part tree, one cached VBO per group of cubes that move together, plus a
 * conservative visual bound. Parts named as articulated or animated are "moving": each cube joins
 * the group of its deepest moving ancestor, and the transforms of any parts below that ancestor
 * are baked into the cube. At render time every group is drawn with its chain's live transforms.
 * Parts not in any group chain as moving are snapshotted, and if any of them changes, render
 * returns false so the model is drawn normally.
 */
package minelio.hundred_years_war.client.render.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/** Splits a model into rigid groups, each cached in its own VBO and drawn with its parts' live transforms. */
public final class RigidModelMesh {
    private final List<Group> groups;
    private final List<RestState> staticParts = new ArrayList<>();
    private final VisualBounds bounds = new VisualBounds();

    /**
     * Keyframe magnitudes widen the bounds. Position channels add their largest target length
     * times 3/16, summed per bone, so a peak of 4 gives 0.75. Scale channels keep the largest 1 +
     * peak × 3 per bone, so a peak of 0.5 gives 2.5.
     */
    public RigidModelMesh(ModelPart root, Set<String> articulated, AnimationDefinition... animations) {
        Set<String> moving = new HashSet<>(articulated);
        Map<String, Double> travel = new HashMap<>();
        Map<String, Double> scaling = new HashMap<>();
        Map<ModelPart, String> names = new IdentityHashMap<>();
        names.put(root, "parts");
        for (AnimationDefinition animation : animations) {
            moving.addAll(animation.boneAnimations().keySet());
            for (Map.Entry<String, List<AnimationChannel>> entry : animation.boneAnimations().entrySet()) {
                for (AnimationChannel channel : entry.getValue()) {
                    double maximum = 0.0;
                    for (Keyframe key : channel.keyframes())
                        maximum = Math.max(maximum, key.target().length());
                    if (channel.target() == AnimationChannel.Targets.POSITION)
                        travel.merge(entry.getKey(), maximum * 3.0 / 16.0, Double::sum);
                    if (channel.target() == AnimationChannel.Targets.SCALE)
                        scaling.merge(entry.getKey(), 1.0 + maximum * 3.0, Math::max);
                }
            }
        }

        Map<String, Group> byPath = new LinkedHashMap<>();
        Set<ModelPart> dynamic = Collections.newSetFromMap(new IdentityHashMap<>());
        dynamic.add(root);
        // Walks the path of every cube and records the index and path of its deepest moving part.
        // For example, path "/body/arm/hand" with only "arm" moving gives split 2, the group chain
        // [root, body, arm], and the hand's own transform baked into the placement.
        root.visit(new PoseStack(), (pose, path, index, cube) -> {
            List<ModelPart> chain = new ArrayList<>();
            chain.add(root);
            ModelPart cursor = root;
            int split = 0;
            String groupPath = "", currentPath = "";
            for (String segment : path.split("/")) {
                // The path starts with "/", so the leading empty segment is skipped.
                if (segment.isEmpty())
                    continue;
                cursor = cursor.getChild(segment);
                chain.add(cursor);
                names.put(cursor, segment);
                currentPath += "/" + segment;
                if (moving.contains(segment)) {
                    split = chain.size() - 1;
                    groupPath = currentPath;
                    dynamic.add(cursor);
                }
            }
            Group group = byPath.get(groupPath);
            if (group == null) {
                // Cubes with no moving ancestor share the group under the empty path, whose chain
                // is just the root.
                group = new Group(List.copyOf(chain.subList(0, split + 1)));
                byPath.put(groupPath, group);
            }
            PoseStack relative = new PoseStack();
            for (int i = split + 1; i < chain.size(); i++)
                chain.get(i).translateAndRotate(relative);
            group.cubes.add(new Placement(cube, relative.last()));
        });
        // Parts that are neither the root nor moving are snapshotted here so render can detect any
        // change to them.
        root.getAllParts().filter(part -> !dynamic.contains(part)).forEach(part -> staticParts.add(new RestState(part)));
        groups = List.copyOf(byPath.values());

        for (Group group : groups) {
            // firstMoving stays -1 for groups with no moving part; such groups are bounded by
            // their actual corners.
            int firstMoving = -1;
            for (int i = 0; i < group.chain.size(); i++) {
                if (moving.contains(names.get(group.chain.get(i)))) {
                    firstMoving = i;
                    break;
                }
            }
            PoseStack rest = new PoseStack();
            for (ModelPart part : group.chain)
                part.translateAndRotate(rest);
            double localRadius = 0.0;
            for (Placement placement : group.cubes) {
                ModelPart.Cube cube = placement.cube;
                // Bits 0, 1 and 2 of corner choose min or max on x, y and z; dividing by 16 turns
                // model pixels into blocks.
                for (int corner = 0; corner < 8; corner++) {
                    Vector3f point = new Vector3f((corner % 2 == 0 ? cube.minX : cube.maxX) / 16.0F,
                            ((corner & 2) == 0 ? cube.minY : cube.maxY) / 16.0F,
                            ((corner & 4) == 0 ? cube.minZ : cube.maxZ) / 16.0F);
                    placement.pose.pose().transformPosition(point);
                    localRadius = Math.max(localRadius, point.length());
                    if (firstMoving < 0) {
                        rest.last().pose().transformPosition(point);
                        // Each static corner is mirrored in y about 1.501 and padded by a 0.25
                        // sphere.
                        bounds.includeSphere(point.x, 1.501 - point.y, point.z, 0.25);
                    }
                }
            }
            if (firstMoving >= 0) {
                // Bound the swept volume of animated parts around the first moving pivot, widened by travel and scale.
                double radius = localRadius + 0.25;
                for (int i = group.chain.size() - 1; i >= firstMoving; i--) {
                    ModelPart part = group.chain.get(i);
                    String name = names.get(part);
                    radius *= scaling.getOrDefault(name, 1.0);
                    radius += travel.getOrDefault(name, 0.0);
                    if (i > firstMoving)
                        radius += Math.sqrt(part.x * part.x + part.y * part.y + part.z * part.z) / 16.0;
                }
                PoseStack anchor = new PoseStack();
                for (int i = 0; i < firstMoving; i++)
                    group.chain.get(i).translateAndRotate(anchor);
                ModelPart pivot = group.chain.get(firstMoving);
                // The sphere is centred on the first moving part's pivot, placed by its ancestors'
                // rest transforms.
                Vector3f center = new Vector3f(pivot.x / 16.0F, pivot.y / 16.0F, pivot.z / 16.0F);
                anchor.last().pose().transformPosition(center);
                bounds.includeSphere(center.x, 1.501 - center.y, center.z, radius);
            }
            // Bakes with zero light and overlay and color -1, which is opaque white; real light,
            // overlay and tint come from the shader uniforms in draw.
            group.mesh = new CachedEntityMesh(consumer -> {
                for (Placement placement : group.cubes)
                    placement.cube.compile(placement.pose, consumer, 0, 0, -1);
            });
        }
    }

    public VisualBounds bounds() {
        return bounds;
    }

    /** Returns false when the cached path cannot reproduce the current pose, so the caller renders normally. */
    public boolean render(PoseStack pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        if (!CachedEntityMesh.available(consumer))
            return false;
        for (RestState part : staticParts)
            if (!part.matches())
                return false;
        for (Group group : groups)
            for (ModelPart part : group.chain)
                if (part.skipDraw)
                    return false;
        for (Group group : groups)
            if (group.visible())
                group.mesh.prepare();
        CachedEntityMesh.flush();
        for (Group group : groups) {
            if (!group.visible())
                continue;
            pose.pushPose();
            try {
                // Live transforms carry the animation; the cubes' relative poses below the split
                // were fixed at bake time.
                for (ModelPart part : group.chain)
                    part.translateAndRotate(pose);
                group.mesh.draw(pose, CachedEntityMesh.bodyType(), light, overlay, red, green, blue, alpha);
            } finally {
                pose.popPose();
            }
        }
        return true;
    }

    /**
     * A cube together with its transform relative to the last part of its group's chain.
     */
    private record Placement(ModelPart.Cube cube, PoseStack.Pose pose) {}

    /**
     * One cached VBO; chain runs from the root down to the deepest moving part shared by its
     * cubes.
     */
    private static final class Group {
        final List<ModelPart> chain;
        final List<Placement> cubes = new ArrayList<>();
        CachedEntityMesh mesh;

        Group(List<ModelPart> chain) {
            this.chain = chain;
        }

        /**
         * A group is hidden when any part along its chain is hidden.
         */
        boolean visible() {
            for (ModelPart part : chain)
                if (!part.visible)
                    return false;
            return true;
        }
    }

    /**
     * Rest values captured at construction. Any difference in transform, scale, visibility or
     * skipDraw makes matches fail, which sends rendering back to the normal path.
     */
    private static final class RestState {
        final ModelPart part;
        final float x, y, z, xr, yr, zr, xs, ys, zs;
        final boolean visible, skip;

        RestState(ModelPart part) {
            this.part = part;
            x = part.x; y = part.y; z = part.z; xr = part.xRot; yr = part.yRot; zr = part.zRot;
            xs = part.xScale; ys = part.yScale; zs = part.zScale; visible = part.visible; skip = part.skipDraw;
        }

        boolean matches() {
            return part.x == x && part.y == y && part.z == z && part.xRot == xr && part.yRot == yr
                    && part.zRot == zr && part.xScale == xs && part.yScale == ys && part.zScale == zs
                    && part.visible == visible && part.skipDraw == skip;
        }
    }
}
