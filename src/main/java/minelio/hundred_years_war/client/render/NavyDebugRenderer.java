/*
 * Draws debug line geometry for a galley: its collision parts, its deck navigation mesh, bridges
 * to linked ships and its selection box. renderHitbox is the entry point; it interpolates the
 * ship's position for the partial tick, then every box and line is computed in world space and
 * shifted by that origin before it is written. A NavyFrame carries ship-local points into world
 * space, so mesh polygons and bridge decks are drawn in local coordinates and transformed per
 * line. Distance culls against the camera keep distant parts, meshes and bridges from being drawn
 * at all.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.navy.NavySelectionBox;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckNavMesh;

public final class NavyDebugRenderer {
    private static final double NAV_RANGE = 32.0;

    private NavyDebugRenderer() {
    }

    /**
     * Vertices are written relative to the interpolated origin, so the pose passed in must already
     * be placed at the ship's interpolated position.
     */
    public static void renderHitbox(PoseStack poseStack, VertexConsumer vertices, AbstractGalleyEntity ship,
            float partialTick) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // Nothing is drawn when the hull envelope is more than 128 blocks from the camera.
        if (ship.getHullEnvelope().distanceToSqr(camera) > 128.0 * 128.0) {
            return;
        }

        Vec3 origin = new Vec3(Mth.lerp(partialTick, ship.xo, ship.getX()),
                Mth.lerp(partialTick, ship.yo, ship.getY()), Mth.lerp(partialTick, ship.zo, ship.getZ()));
        NavyFrame frame = ship.getNavyFrame(partialTick);
        ShipCollisionProfile profile = ShipCollisionProfile.get(ship);

        for (ShipPart part : profile.parts()) {
            // The cull radius grows by the part's half-extent length, so a large part whose centre
            // is past 128 blocks but whose body reaches closer is still drawn.
            if (frame.world(part.center()).distanceToSqr(camera) > Math.pow(128.0 + part.half().length(), 2.0)) {
                continue;
            }
            box(poseStack, vertices, part.transform(frame), origin, 0.15F, 0.85F, 1.0F);
        }

        if (ship.getHullEnvelope().distanceToSqr(camera) <= NAV_RANGE * NAV_RANGE) {
            navMesh(poseStack, vertices, profile, frame, origin, camera);
        }

        for (NavyConnection link : ship.getNavyConnections()) {
            // Only links whose from side is this ship are drawn from here.
            if (!link.from().equals(ship.getUUID())) {
                continue;
            }
            NavyFrame endFrame = NavyConnections.endFrame(ship, link, partialTick);
            if (endFrame == null) {
                continue;
            }
            NavySurface bridge = NavyConnections.bridge(ship, link, frame, endFrame);
            // NAV_RANGE² × 16 equals 128², so bridge boxes use the same 128-block cull as the
            // hull, while the bridge mesh below uses 32.
            if (bridge == null || bridge.bounds().distanceToSqr(camera) > NAV_RANGE * NAV_RANGE * 16.0) {
                continue;
            }
            for (ShipPart part : bridge.bounds().parts()) {
                box(poseStack, vertices, part, origin, 1.0F, 0.65F, 0.1F);
            }
            // Index 0 of the walking bounds is skipped; only the later parts get the blue boxes.
            for (int i = 1; i < bridge.walkingBounds().parts().size(); i++) {
                box(poseStack, vertices, bridge.walkingBounds().parts().get(i), origin, 0.3F, 0.5F, 1.0F);
            }
            if (bridge.bounds().distanceToSqr(camera) <= NAV_RANGE * NAV_RANGE) {
                bridgeMesh(poseStack, vertices, bridge, origin, link.closing());
            }
        }

        box(poseStack, vertices, NavySelectionBox.selectionBounds(ship, partialTick), origin, 1.0F, 0.15F, 0.85F);
    }

    /**
     * The mesh is built asynchronously; until its future has completed normally, nothing is drawn
     * and the next frame tries again.
     */
    private static void navMesh(PoseStack pose, VertexConsumer out, ShipCollisionProfile profile, NavyFrame frame,
            Vec3 origin, Vec3 camera) {
        CompletableFuture<DeckNavMesh> future = DeckNavMesh.prepare(profile);
        if (!future.isDone() || future.isCompletedExceptionally() || future.isCancelled()) {
            return;
        }

        DeckNavMesh mesh = future.getNow(null);
        if (mesh == null) {
            return;
        }
        // The camera is moved into ship-local space so polygon bounds can be tested without
        // transforming every polygon.
        Vec3 localCamera = frame.local(camera);
        for (DeckNavMesh.Polygon polygon : mesh.polygons()) {
            if (polygon.bounds().distanceToSqr(localCamera) > 32.0 * 32.0) {
                continue;
            }

            // Any polygon whose normal is not almost straight up counts as a ramp and is drawn
            // orange instead of green.
            boolean ramp = polygon.normal().y < 0.999;
            outline(pose, out, polygon.vertices(), frame, origin, 0.018,
                    ramp ? 1.0F : 0.2F, ramp ? 0.75F : 1.0F, ramp ? 0.1F : 0.25F);
        }
    }

    private static void bridgeMesh(PoseStack pose, VertexConsumer out, NavySurface bridge, Vec3 origin,
            boolean closing) {
        for (ShipPart floor : bridge.bounds().parts()) {
            // The frame is set on the floor part's top face, so local y 0 is the deck surface.
            NavyFrame frame = new NavyFrame(floor.center().add(floor.y().scale(floor.half().y)),
                    floor.x(), floor.y(), floor.z());
            double halfWidth = floor.half().x;
            double halfLength = floor.half().z;
            // Rungs are spaced about 0.3 apart with at least 2 gaps; half-length 1.5 gives length
            // 2.94, count ceil(9.8) = 10 and 11 cross lines.
            double length = halfLength * 2.0 - 0.06;
            int count = Math.max(2, (int) Math.ceil(length / 0.3));
            // A closing link drops the green channel, so its deck turns red instead of yellow.
            float g = closing ? 0.15F : 1.0F;
            outline(pose, out, List.of(
                    new Vec3(-halfWidth, 0.0, -halfLength),
                    new Vec3(halfWidth, 0.0, -halfLength),
                    new Vec3(halfWidth, 0.0, halfLength),
                    new Vec3(-halfWidth, 0.0, halfLength)), frame, origin, 0.025, 1.0F, g, 0.1F);
            localLine(pose, out, new Vec3(0.0, 0.025, -length * 0.5), new Vec3(0.0, 0.025, length * 0.5),
                    frame, origin, 1.0F, g, 0.1F);
            for (int i = 0; i <= count; i++) {
                double z = -length * 0.5 + length * i / count;
                localLine(pose, out, new Vec3(-halfWidth, 0.025, z), new Vec3(halfWidth, 0.025, z),
                        frame, origin, 1.0F, g, 0.1F);
            }
        }
    }

    private static void outline(PoseStack pose, VertexConsumer out, List<Vec3> polygon, NavyFrame frame,
            Vec3 origin, double lift, float r, float g, float b) {
        // The modulo joins the last vertex back to the first, closing the loop; each point is
        // lifted by lift to sit just above the surface.
        for (int i = 0; i < polygon.size(); i++) {
            localLine(pose, out,
                    polygon.get(i).add(0.0, lift, 0.0),
                    polygon.get((i + 1) % polygon.size()).add(0.0, lift, 0.0),
                    frame, origin, r, g, b);
        }
    }

    private static void localLine(PoseStack pose, VertexConsumer out, Vec3 from, Vec3 to,
            NavyFrame frame, Vec3 origin, float r, float g, float b) {
        line(pose, out, frame.world(from).subtract(origin), frame.world(to).subtract(origin), r, g, b);
    }

    private static void box(PoseStack pose, VertexConsumer out, ShipPart box, Vec3 origin,
            float r, float g, float b) {
        // Each bit of the corner index picks a side on one axis: bit 1 for x, bit 2 for y and bit
        // 4 for z.
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = box.center().subtract(origin)
                    .add(box.x().scale(box.half().x * ((i & 1) == 0 ? -1 : 1)))
                    .add(box.y().scale(box.half().y * ((i & 2) == 0 ? -1 : 1)))
                    .add(box.z().scale(box.half().z * ((i & 4) == 0 ? -1 : 1)));
        }
        // Joining each corner to the corner with one more bit set draws each of the 12 edges
        // exactly once.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit <= 4; bit <<= 1) {
                if ((i & bit) == 0) {
                    line(pose, out, corners[i], corners[i | bit], r, g, b);
                }
            }
        }
    }

    /**
     * The normal is the line's unit direction, as the lines render type expects for its per-vertex
     * normal.
     */
    public static void line(PoseStack pose, VertexConsumer out, Vec3 from, Vec3 to, float r, float g, float b) {
        Vec3 normal = to.subtract(from).normalize();
        vertex(pose, out, from, normal, r, g, b);
        vertex(pose, out, to, normal, r, g, b);
    }

    private static void vertex(PoseStack pose, VertexConsumer out, Vec3 point, Vec3 normal,
            float r, float g, float b) {
        out.addVertex(pose.last().pose(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(r, g, b, 1.0F)
                .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
