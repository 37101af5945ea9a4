/*
 * Draws a flat outline around a galley. Every corner of its vessel collision parts is projected
 * onto the horizontal plane, the convex hull of those points is taken, and each hull corner is
 * pushed outward by a margin. The hull and its outward directions depend only on the collision
 * profile, so they are built once per profile object and cached. Each frame then rotates the
 * cached corners by the interpolated yaw and draws consecutive pairs, plus the closing edge, with
 * NavyDebugRenderer.line.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;

public final class NavyShipOutlineRenderer {

    private NavyShipOutlineRenderer() {}

    private record Corner(Vec3 point, Vec3 outward) {}

    /**
     * Keyed by profile identity, not equals. The synchronized wrapper guards computeIfAbsent, and
     * every stored list is immutable.
     */
    private static final Map<ShipCollisionProfile, List<Corner>> LOCAL = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Returns false for anything that is not a galley, so the caller can fall back. A galley
     * always returns true, even when its outline is empty and nothing is drawn.
     */
    public static boolean render(Entity entity, PoseStack pose, VertexConsumer out, float partial, double margin, float r, float g, float b) {
        if (!(entity instanceof AbstractGalleyEntity ship)) return false;
        List<Corner> outline = LOCAL.computeIfAbsent(ShipCollisionProfile.get(ship), NavyShipOutlineRenderer::outline);
        NavyFrame frame = NavyFrame.ship(new Vec3(0.0, 0.05, 0.0), Mth.rotLerp(partial, ship.yRotO, ship.getYRot()), 0.0F, 0.0F);
        Vec3 prev = null;
        Vec3 first = null;
        for (Corner corner : outline) {
            // Moving each corner margin units along its miter vector keeps every edge parallel to
            // the hull and about margin further out.
            Vec3 p = frame.world(corner.point.add(corner.outward.scale(margin)));
            if (first == null) first = p;
            if (prev != null) NavyDebugRenderer.line(pose, out, prev, p, r, g, b);
            prev = p;
        }
        if (prev != null && first != null) NavyDebugRenderer.line(pose, out, prev, first, r, g, b);
        return true;
    }

    // Flattened convex hull (monotone chain) of all part corners, with a miter offset direction per hull corner.
    private static List<Corner> outline(ShipCollisionProfile profile) {
        // Bits 0, 1 and 2 of i choose the sign along the part's x, y and z axes, which gives all
        // eight box corners; y is then flattened to 0.
        List<Vec3> points = new ArrayList<>(profile.vesselParts().size() * 8);
        for (ShipPart part : profile.vesselParts()) {
            for (int i = 0; i < 8; i++) {
                Vec3 c = part.center()
                        .add(part.x().scale(part.half().x * ((i & 1) == 0 ? -1 : 1)))
                        .add(part.y().scale(part.half().y * ((i & 2) == 0 ? -1 : 1)))
                        .add(part.z().scale(part.half().z * ((i & 4) == 0 ? -1 : 1)));
                points.add(new Vec3(c.x, 0.0, c.z));
            }
        }
        // The monotone chain needs points sorted by x then z, with no repeats within a squared
        // distance of 1e-14. Fewer than three distinct points yields an empty outline.
        points.sort(Comparator.comparingDouble((Vec3 p) -> p.x).thenComparingDouble(p -> p.z));
        List<Vec3> unique = new ArrayList<>(points.size());
        for (Vec3 p : points) if (unique.isEmpty() || p.distanceToSqr(unique.get(unique.size() - 1)) > 1.0E-14) unique.add(p);
        if (unique.size() < 3) return List.of();
        List<Vec3> hull = new ArrayList<>();
        for (Vec3 p : unique) append(hull, p, 0);
        int lower = hull.size();
        // The upper chain may not pop below index lower - 1, which protects the finished lower
        // chain. Its last point repeats the first one, so that point is removed.
        for (int i = unique.size() - 2; i >= 0; i--) append(hull, unique.get(i), lower - 1);
        hull.remove(hull.size() - 1);
        List<Corner> result = new ArrayList<>(hull.size());
        for (int i = 0; i < hull.size(); i++) {
            Vec3 p = hull.get(i);
            Vec3 in = p.subtract(hull.get((i + hull.size() - 1) % hull.size())).normalize();
            Vec3 out = hull.get((i + 1) % hull.size()).subtract(p).normalize();
            // The normal (dz, -dx) points outside this counter-clockwise x-z hull. Dividing the
            // bisector by its dot with the edge normal keeps the offset at margin: a right angle
            // gives a dot of 0.707 and a scale of 1.414. The scale is capped at 2 once the dot
            // drops below 0.5.
            Vec3 ni = new Vec3(in.z, 0.0, -in.x);
            Vec3 no = new Vec3(out.z, 0.0, -out.x);
            Vec3 bisector = ni.add(no).normalize();
            Vec3 miter = bisector.scale(Math.min(2.0, 1.0 / Math.max(0.01, bisector.dot(no))));
            result.add(new Corner(p, miter));
        }
        return List.copyOf(result);
    }

    private static void append(List<Vec3> hull, Vec3 p, int start) {
        while (hull.size() - start >= 2) {
            Vec3 a = hull.get(hull.size() - 2);
            Vec3 b = hull.get(hull.size() - 1);
            // A cross product at or below 1e-9 means a right turn or a collinear point, so b is
            // dropped. Only strict left turns survive.
            if ((b.x - a.x) * (p.z - a.z) - (b.z - a.z) * (p.x - a.x) <= 1.0E-9) hull.remove(hull.size() - 1);
            else break;
        }
        hull.add(p);
    }
}
