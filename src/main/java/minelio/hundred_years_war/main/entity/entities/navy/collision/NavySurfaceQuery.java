/*
 * Answers geometric questions about galley surfaces: ray picks against ship surfaces with block
 * occlusion, whether a world point lies on a hull face or a deck, and where an entity's feet
 * should rest for a surface anchor. ray and clip find the nearest part intersection, and
 * isDeckPoint confirms that a hull contact is a flat deck, either by matching the deck bounds or
 * by testing the navigation polygons in ship-local space. project, standingY and contactY turn an
 * anchor into a feet position by searching vertically for ground and then lifting until the body
 * is clear. place adds world-border, chunk and block checks on top of project, and at works the
 * other way, finding an anchor that supports a body.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

public final class NavySurfaceQuery {
    /**
     * anchor stores the hit point in the surface's local frame, so the anchor follows the ship as
     * it moves. standable needs normal.y of at least 0.65 on decks or 0.45 elsewhere, and a deck
     * hit must also pass isDeckPoint. commandable accepts any deck hit, even a steep one.
     */
    public record Hit(NavySurface surface, Vec3 point, Vec3 normal) {
        public NavyAnchor anchor() { return new NavyAnchor(surface.owner().getUUID(), surface.id(), surface.frame().local(point)); }
        public boolean standable() { return normal.y >= (surface.isDeck() ? 0.65 : 0.45) && (!surface.isDeck() || isDeckPoint(surface.owner(), surface.frame(), point)); }
        public boolean commandable() { return surface.isDeck() || standable(); }
    }

    /**
     * Point and surface normal of the nearest part intersection, produced by clip.
     */
    record Contact(Vec3 point, Vec3 normal) {}

    private NavySurfaceQuery() {
    }

    /// 方块遮挡截断射线；返回比遮挡更近的最近舰面命中。
    @Nullable
    public static Hit ray(Level level, Entity observer, Vec3 from, Vec3 to) {
        // The block clip ignores fluids and caps the search, and all distances are compared
        // squared. On a miss the cap is the full segment, so any ship hit behind a block is
        // dropped.
        HitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, observer));
        double distance = block.getType() == HitResult.Type.MISS ? from.distanceToSqr(to) : from.distanceToSqr(block.getLocation());
        Hit nearest = null;
        // The small inflate keeps the query box from having zero volume when the segment runs
        // along an axis.
        for (AbstractGalleyEntity ship : NavyIndex.query(level, new AABB(from, to).inflate(0.01)))
            for (NavySurface surface : NavySurface.all(ship)) {
                // Decks are clipped against NavyCollision.at for the surface frame instead of
                // surface.bounds().
                NavyBounds shape = surface.isDeck() ? NavyCollision.at(ship, surface.frame()) : surface.bounds();
                Contact contact = clip(shape, from, to);
                // The strict comparison means that, at equal distance, the surface found first is
                // kept.
                if (contact != null && from.distanceToSqr(contact.point()) < distance) {
                    distance = from.distanceToSqr(contact.point());
                    nearest = new Hit(surface, contact.point(), contact.normal());
                }
            }
        return nearest;
    }

    public static boolean isDeckPoint(AbstractGalleyEntity ship, Vec3 point) {
        return isDeckPoint(ship, ship.getNavyFrame(), point);
    }

    public static boolean isHullPoint(AbstractGalleyEntity ship, Vec3 point) {
        return isHullPoint(NavyCollision.hullBounds(ship), point);
    }

    /**
     * A point counts when, for some part, each axis excess (|offset·axis| minus half extent) is at
     * most 0.025 and the smallest absolute excess is within 0.025, so it must sit near a face, not
     * deep inside. Example: for a part centred at the origin with half (1,1,1), point (0.99,0,0)
     * gives excesses -0.01,-1,-1 and returns true, while the centre gives a minimum of 1 and is
     * rejected.
     */
    static boolean isHullPoint(NavyBounds hull, Vec3 point) {
        final double tolerance = 0.025;
        for (ShipPart part : hull.queryParts(new AABB(point, point).inflate(tolerance))) {
            Vec3 offset = point.subtract(part.center());
            double x = Math.abs(offset.dot(part.x())) - part.half().x;
            double y = Math.abs(offset.dot(part.y())) - part.half().y;
            double z = Math.abs(offset.dot(part.z())) - part.half().z;
            if (x <= tolerance && y <= tolerance && z <= tolerance && Math.min(
                    Math.abs(x), Math.min(Math.abs(y), Math.abs(z))) <= tolerance) return true;
        }
        return false;
    }

    private static boolean isDeckPoint(AbstractGalleyEntity ship, NavyFrame frame, Vec3 point) {
        return isDeckPoint(NavyCollision.at(ship, frame), NavyCollision.deckBounds(ship, frame),
                ShipCollisionProfile.get(ship).navigationRegions(), frame, point);
    }

    /// 返回射线与形状各部件的最近交点及该处法线。
    @Nullable
    static Contact clip(NavyBounds shape, Vec3 from, Vec3 to) {
        // Keeps the intersection closest to from by squared distance and returns null when no part
        // is hit.
        Contact nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (ShipPart part : shape.queryParts(new AABB(from, to).inflate(0.01))) {
            Vec3 point = part.clipRay(from, to);
            if (point != null && from.distanceToSqr(point) < distance) {
                distance = from.distanceToSqr(point);
                nearest = new Contact(point, part.surfaceNormal(point));
            }
        }
        return nearest;
    }

    /**
     * Probes a segment from 0.075 above the point to 0.075 below it. The hull contact must lie
     * within 0.05 of the point's height with normal.y at least 0.65. It is accepted at once if the
     * deck bounds hit the same spot (squared 1e-8, so within 1e-4) with an upward normal;
     * otherwise the navigation polygons decide.
     */
    static boolean isDeckPoint(NavyBounds hull, NavyBounds decks, List<List<Vec3>> regions, NavyFrame frame, Vec3 point) {
        Vec3 from = point.add(0.0, 0.075, 0.0), to = point.add(0.0, -0.075, 0.0);
        Contact actual = clip(hull, from, to);
        if (actual == null || Math.abs(actual.point().y - point.y) >= 0.05 || actual.normal().y < 0.65) return false;
        Contact classified = clip(decks, from, to);
        if (classified != null && classified.normal().y >= 0.65 && classified.point().distanceToSqr(actual.point()) < 1.0e-8)
            return true;
        Vec3 local = frame.local(actual.point());
        // 多层甲板可在同一 XZ 重叠；候选 region 已经限定候选，身份仍以实际命中的表面平面判定。
        for (List<Vec3> polygon : regions) {
            // The polygon normal is the sum of fan cross products from vertex 0, and its sign
            // follows the winding. Dividing by normal.y turns the plane offset into a vertical
            // distance, so a horizontal polygon at y=2 accepts local y=2.002 (0.002) but not
            // 2.004. Vertical polygons, with normal.y near 0, are skipped.
            Vec3 origin = polygon.get(0), normal = Vec3.ZERO;
            for (int i = 1; i + 1 < polygon.size(); i++)
                normal = normal.add(polygon.get(i).subtract(origin).cross(polygon.get(i + 1).subtract(origin)));
            if (Math.abs(normal.y) < 1.0e-8 || Math.abs(normal.dot(local.subtract(origin)) / normal.y) > 0.003) continue;
            double sign = 0.0;
            boolean inside = true;
            // Point-in-polygon in XZ: every edge cross product that is not negligible must share
            // one sign. Near-zero sides are skipped, so points on an edge line count as inside.
            for (int i = 0; i < polygon.size(); i++) {
                Vec3 a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
                double side = (b.x - a.x) * (local.z - a.z) - (b.z - a.z) * (local.x - a.x);
                if (Math.abs(side) < 1.0e-6) continue;
                if (sign != 0.0 && sign * side < 0.0) {
                    inside = false;
                    break;
                }
                sign = side;
            }
            if (inside) return true;
        }
        return false;
    }

    /// 纵向接触不等于可站立：站姿身体与表面相交时返回 NaN。
    public static double standingY(NavyBounds shape, Vec3 near, double width, double height, double up, double down) {
        // A contact height alone is not enough. The body is placed there, shrunk by 1e-5 so that
        // faces merely touching do not count, and must not overlap the shape.
        double y = contactY(shape, near, width, height, up, down);
        if (!Double.isFinite(y)) return Double.NaN;
        return shape.intersects(body(new Vec3(near.x, y, near.z), width, height).deflate(1.0e-5)) ? Double.NaN : y;
    }

    /// 在上下范围内取身体下方的地面接触高度。
    private static double contactY(NavyBounds shape, Vec3 near, double width, double height, double up, double down) {
        return NavyContacts.groundHeight(List.of(shape), body(near, width, height), up, down);
    }

    /**
     * feet is the bottom centre, and the box is a square of side width.
     */
    public static AABB body(Vec3 feet, double width, double height) {
        double half = width * 0.5;
        return new AABB(
                feet.x - half, feet.y, feet.z - half,
                feet.x + half, feet.y + height, feet.z + half);
    }

    /**
     * On non-deck surfaces, each sloped floor part widens the vertical search by half the width
     * times the horizontal normal over the vertical normal, plus 0.15, with the vertical part
     * floored at 0.25. Example: width 0.6 and normal (0.6,0.8,0) give 0.3·0.6/0.8+0.15 = 0.375,
     * which beats 0.35.
     */
    public static double contactRange(NavySurface surface, double width) {
        if (surface.isDeck() || NavyCollision.floorBounds(surface).parts().isEmpty()) return 0.35;
        double range = 0.35;
        for (ShipPart part : NavyCollision.floorBounds(surface).parts()) {
            Vec3 normal = part.y();
            range = Math.max(range, width * 0.5 * (Math.abs(normal.x) + Math.abs(normal.z))
                    / Math.max(0.25, Math.abs(normal.y)) + 0.15);
        }
        return range;
    }

    @Nullable
    public static Vec3 project(Entity entity, NavyAnchor anchor) {
        // A world anchor must be finite and supported either by the shore or as a standing target;
        // otherwise the result is null.
        if (anchor.isWorld()) {
            if (!anchor.finite() || !(NavyShore.supported(entity, anchor.local(), entity.getBbWidth(), entity.getBbHeight())
                    || NavyShore.standingTarget(entity.level(), entity,
                    body(anchor.local(), entity.getBbWidth(), entity.getBbHeight()), entity.getEyeHeight())))
                return null;
            // The 2e-5 lift means a ship contact at the anchor's own height does not replace it;
            // only a strictly higher contact does.
            Vec3 feet = anchor.local().add(0.0, 2.0e-5, 0.0);
            // 采用同一连接组件内所有船只的支撑，取最高的接触点。
            AbstractGalleyEntity owner = NavyIndex.get(entity.level(), anchor.ship());
            if (owner != null)
                for (AbstractGalleyEntity ship : NavyConnections.component(owner)) {
                    NavyBounds support = NavyCollision.personnelBounds(entity, ship,
                            body(feet, entity.getBbWidth(), entity.getBbHeight()));
                    Vec3 contact = project(support, anchor.local(), entity.getBbWidth(), entity.getBbHeight(),
                            Math.max(0.35, NavyCollision.stepHeight(entity) + 0.03));
                    if (contact != null && contact.y > feet.y) feet = contact;
                }
            return feet;
        }
        NavySurface surface = anchor.resolve(entity.level());
        if (surface == null || !anchor.finite()) return null;
        Vec3 near = surface.frame().world(anchor.local());
        double range = Math.max(contactRange(surface, entity.getBbWidth()), NavyCollision.stepHeight(entity) + 0.03);
        AABB footprint = body(near, entity.getBbWidth(), entity.getBbHeight());
        NavyBounds support = NavyCollision.supportBounds(surface, footprint);
        // 登船通道内放宽纵向搜索范围。
        if (surface.isDeck() && NavyCollision.inBoardingCorridor(surface.owner(), footprint))
            range = Math.max(range, entity.getBbWidth() * 1.3 + 0.15);
        return project(support, near, entity.getBbWidth(), entity.getBbHeight(), range);
    }

    @Nullable
    public static Vec3 project(NavyBounds support, Vec3 near, double width, double height, double range) {
        // Every part in range with normal.y of at least 0.45 widens the range by the same slope
        // formula as contactRange, while steeper parts are ignored.
        for (ShipPart part : support.queryParts(body(near, width, height).inflate(0.0, range, 0.0))) {
            Vec3 normal = part.y();
            if (normal.y >= 0.45) range = Math.max(range, width * 0.5 * (Math.abs(normal.x) + Math.abs(normal.z))
                    / normal.y + 0.15);
        }
        double y = standingY(support, near, width, height, range, range);
        if (Double.isFinite(y)) return new Vec3(near.x, y, near.z);
        double floor = contactY(support, near, width, height, range, range);
        if (!Double.isFinite(floor)) return null;
        // When standing fails, the body is raised from the floor in 0.02 steps up to min(0.6,
        // range). The 1e-6 allowance keeps the last step despite rounding: with range 0.35 it
        // tries 0.02 through 0.34 and returns null if none is clear.
        for (double lift = 0.02; lift <= Math.min(0.6, range) + 1.0e-6; lift += 0.02) {
            Vec3 feet = new Vec3(near.x, floor + lift, near.z);
            if (!support.intersects(body(feet, width, height).deflate(1.0e-5))) return feet;
        }
        return null;
    }

    /// 多支撑一起选择站姿高度与推出方向。
    @Nullable
    public static Vec3 transported(Entity entity, Collection<NavySurface> surfaces, Vec3 near, double range) {
        // The query is widened 0.36 sideways and by range vertically. When no ground is found the
        // point stays at near, and separation then pushes it out of all shapes together, with 0.2
        // passed as its limit.
        AABB query = body(near, entity.getBbWidth(), entity.getBbHeight()).inflate(0.36, range, 0.36);
        List<NavyBounds> shapes = surfaces.stream()
                .filter(surface -> !NavyShoreHandoff.ignores(entity, surface))
                .map(surface -> NavyCollision.attachmentBounds(surface, query)).toList();
        double floor = NavyContacts.groundHeight(shapes,
                body(near, entity.getBbWidth(), entity.getBbHeight()), range, range);
        Vec3 point = Double.isFinite(floor) ? new Vec3(near.x, floor, near.z) : near;
        return point.add(NavyContacts.separation(shapes,
                body(point, entity.getBbWidth(), entity.getBbHeight()), 0.2));
    }

    /// 按各表面的穿透推出候选位置。
    @Nullable
    public static Vec3 displaced(Entity entity, Collection<NavySurface> surfaces, Vec3 near) {
        // Same push-out as transported, without snapping to ground and with a 0.25 margin around
        // the body.
        AABB box = body(near, entity.getBbWidth(), entity.getBbHeight());
        List<NavyBounds> shapes = surfaces.stream()
                .filter(surface -> !NavyShoreHandoff.ignores(entity, surface))
                .map(surface -> NavyCollision.attachmentBounds(surface, box.inflate(0.25))).toList();
        return near.add(NavyContacts.separation(shapes, box, 0.2));
    }

    /// 投影锚点，并校验世界边界、区块加载与方块碰撞。
    @Nullable
    public static Vec3 place(Entity entity, NavyAnchor anchor) {
        Vec3 feet = project(entity, anchor);
        if (feet == null) return null;
        AABB body = body(feet, entity.getBbWidth(), entity.getBbHeight());
        Level level = entity.level();
        // Chunk loading is checked only at the box's min and max XZ corners, at feet height.
        if (level.getWorldBorder().isWithinBounds(body)
                && level.hasChunkAt(BlockPos.containing(body.minX, feet.y, body.minZ))
                && level.hasChunkAt(BlockPos.containing(body.maxX, feet.y, body.maxZ))
                && level.noCollision(entity, body)) return feet;
        return null;
    }

    /// 返回第一个支撑该身体的表面锚点。
    @Nullable
    public static NavyAnchor at(Entity body, Vec3 feet) {
        // Moves the entity's current box so its position sits at feet, then returns the first
        // surface in index order whose attachment bounds support it.
        AABB box = body.getBoundingBox().move(feet.subtract(body.position()));
        for (AbstractGalleyEntity ship : NavyIndex.query(body.level(), box.inflate(0.1)))
            for (NavySurface surface : NavySurface.all(ship)) {
                if (NavyShoreHandoff.ignores(body, surface)) continue;
                if (NavyCollision.supports(NavyCollision.attachmentBounds(surface, box), box))
                    return new NavyAnchor(ship.getUUID(), surface.id(), surface.frame().local(feet));
            }
        return null;
    }
}
