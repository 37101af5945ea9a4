/*
 * Decides whether an entity on a non-deck bridge surface has reached a target anchor on a ship's
 * main deck at the seam where the two meet. assist resolves both anchors and requires the body to
 * be within 0.2 horizontally of the target marker. It then finds the bridge's connection edge, and
 * prepareAssist picks the single walking part that runs from the deck landing to the edge's rail
 * point. atHullSeam and projectHullSeam accept the target only when that part supports both the
 * current body and the body at the projected feet.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class NavyTargetArrival {
    private NavyTargetArrival() {}

    public static boolean atHullSeam(Entity body, @Nullable NavyAnchor current, NavyAnchor target, Vec3 projected) {
        // A null projection or a body too far from it means no arrival.
        if (projected == null || !close(body.getBoundingBox(), projected)) return false;
        NavyBounds assist = assist(body, current, target);
        return assist != null && supportedAt(assist, body.getBoundingBox(), projected, body.getBbWidth(), body.getBbHeight());
    }

    /// Projects the target and keeps it only when the seam assist supports the full body there.
    @Nullable
    public static Vec3 projectHullSeam(Entity body, @Nullable NavyAnchor current, NavyAnchor target) {
        NavyBounds assist = assist(body, current, target);
        if (assist == null) return null;
        Vec3 projected = NavySurfaceQuery.project(body, target);
        return projected != null
                && supportedAt(assist, body.getBoundingBox(), projected, body.getBbWidth(), body.getBbHeight())
                ? projected : null;
    }

    @Nullable
    private static NavyBounds assist(Entity body, @Nullable NavyAnchor current, NavyAnchor target) {
        if (!possible(current, target)) return null;
        NavySurface hull = target.resolve(body.level());
        if (hull == null || !hull.isDeck() || !hull.owner().isAlive()) return null;
        Vec3 marker = hull.frame().world(target.local());
        // 0.04 squared is a horizontal distance of 0.2 between the body and the target marker.
        if (marker.subtract(body.position()).horizontalDistanceSqr() >= 0.04000000000000001) return null;
        NavySurface bridge = current.resolve(body.level());
        if (bridge == null || bridge.isDeck() || !bridge.owner().isAlive()) return null;
        NavyConnection edge = null;
        // The edge is the connection whose id equals the current anchor's surface id. It stays
        // null if there is none, and hullRail then rejects it.
        for (NavyConnection candidate : bridge.owner().getNavyConnections())
            if (candidate.id().equals(current.surface())) { edge = candidate; break; }
        return prepareAssist(current, target, edge, ShipCollisionProfile.get(hull.owner()),
                hull.frame(), bridge.walkingBounds().parts(), body.getBoundingBox());
    }

    @Nullable
    static NavyBounds prepareAssist(NavyAnchor current, NavyAnchor target, NavyConnection edge,
            ShipCollisionProfile profile, NavyFrame hullFrame, List<ShipPart> walking, AABB body) {
        // Each stage returns null on failure: no rail, a landing on another layer, no matching
        // walking part, or a part that does not support the body.
        Vec3 rail = hullRail(current, target, edge);
        if (rail == null) return null;
        Vec3 landing = ShipDeckGeometry.landing(profile, rail);
        if (!sameLandingLayer(target.local(), landing)) return null;
        NavyBounds support = endAssist(walking, hullFrame.world(landing), hullFrame.world(rail));
        return support != null && NavyCollision.supports(support, body) ? support : null;
    }

    static boolean possible(@Nullable NavyAnchor current, @Nullable NavyAnchor target) {
        // The current anchor must be on a secondary surface of its ship (surface id differs from
        // ship id) and the target on a main surface (surface id equals ship id), and both must be
        // finite and non-world.
        return current != null && target != null && current.finite() && target.finite()
                && !current.isWorld() && !current.ship().equals(current.surface())
                && !target.isWorld() && target.ship().equals(target.surface());
    }

    /// The edge must be the current bridge, allow traversal from the current pose and reach the target hull.
    @Nullable
    static Vec3 hullRail(@Nullable NavyAnchor current, @Nullable NavyAnchor target, @Nullable NavyConnection edge) {
        if (!possible(current, target) || edge == null || !edge.from().equals(current.ship())
                || !edge.id().equals(current.surface()) || !edge.hasSpan()
                || !edge.allowsTraversal(current)) return null;
        // A target on the edge's from ship uses fromPoint. The to side is used only on non-shore
        // edges whose to ship is the target.
        if (target.ship().equals(edge.from())) return edge.fromPoint();
        return !edge.shore() && target.ship().equals(edge.to()) ? edge.toPoint() : null;
    }

    /// The target and the landing must lie on the same deck layer.
    static boolean sameLandingLayer(Vec3 target, Vec3 landing) {
        // Compared in the hull's local frame, allowing at most 0.08 of height difference.
        return Math.abs(target.y - landing.y) <= 0.08;
    }

    @Nullable
    static NavyBounds endAssist(List<ShipPart> walking, Vec3 landing, Vec3 rail) {
        // A landing within 0.1 of the rail leaves no span, so no assist.
        if (landing.distanceToSqr(rail) <= 0.01) return null;
        // Index 0 is skipped. For each other part, its top centreline runs along z, with the ends
        // pulled in by 0.03, and it must join landing and rail in either direction within 1e-4.
        for (int i = 1; i < walking.size(); i++) {
            ShipPart part = walking.get(i);
            Vec3 middle = part.center().add(part.y().scale(part.half().y));
            Vec3 reach = part.z().scale(part.half().z - 0.03);
            Vec3 a = middle.subtract(reach);
            Vec3 b = middle.add(reach);
            if ((a.distanceToSqr(landing) <= 1.0e-8 && b.distanceToSqr(rail) <= 1.0e-8)
                    || (b.distanceToSqr(landing) <= 1.0e-8 && a.distanceToSqr(rail) <= 1.0e-8))
                return NavyBounds.ofParts(List.of(part));
        }
        return null;
    }

    static boolean supportedAt(NavyBounds assist, AABB body, Vec3 projected, double width, double height) {
        // The body must already be close to the projection and supported by the assist both where
        // it is now and at the projected feet.
        return close(body, projected)
                && NavyCollision.supports(assist, body)
                && NavyCollision.supports(assist, NavySurfaceQuery.body(projected, width, height));
    }

    private static boolean close(AABB body, Vec3 point) {
        // Measures from the box's horizontal centre, requiring less than 0.2 horizontally and less
        // than 0.3 between the box bottom and the point.
        double dx = (body.minX + body.maxX) * 0.5 - point.x;
        double dz = (body.minZ + body.maxZ) * 0.5 - point.z;
        return dx * dx + dz * dz < 0.04000000000000001 && Math.abs(body.minY - point.y) < 0.3;
    }
}
