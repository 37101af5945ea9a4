/*
 * Picks a standable land point, a shore port, near the world end of a ship connection edge, so a
 * unit can step off or onto a galley there. The unit's clearance footprint is sized first. Corner
 * columns within four blocks of the edge end are then ranked, and each is scanned over a vertical
 * band set by the unit's step and fall limits. A point is accepted only if it passes the
 * node-support checks and clears nearby ship parts, gates and blocking pavises. A ground-join
 * probe must also link it to the edge end in the direction of travel. The first column with any
 * accepted point wins.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;
import minelio.hundred_years_war.main.entity.pathing.DeploymentSearch;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.PathNodeSurfaceHelper;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;

final class NavyShorePorts {
    /**
     * One candidate footprint corner, carried only to order the search: distance is the squared
     * horizontal distance from the footprint centre to the edge end, and side is how far that
     * centre lies sideways from the inland axis.
     */
    private record Column(int x, int z, double distance, double side) {
    }

    private NavyShorePorts() {
    }

    /**
     * Mounted cavalry with the horse enabled are treated as at least two blocks wide even when the
     * pathing manager's clearance is smaller; everyone else is at least one.
     */
    static int width(BaseCombatEntity unit) {
        boolean mounted = unit instanceof CavalryMountToggleable cavalry && cavalry.isHorseEnabled();
        return Math.max(GroupPathingManager.resolveClearanceWidth(unit), mounted ? 2 : 1);
    }

    /**
     * Mounted riders need at least four blocks of head room; other units need at least one, or
     * more if the pathing manager asks for it.
     */
    static int height(BaseCombatEntity unit) {
        boolean mounted = unit instanceof CavalryMountToggleable cavalry && cavalry.isHorseEnabled();
        return Math.max(GroupPathingManager.resolveClearanceHeight(unit), mounted ? 4 : 1);
    }

    /**
     * Accepts a point only if it is the exact centre of a block-aligned footprint standing on a
     * real floor at exactly point.y, with loaded chunks and no block collision. Any mismatch
     * beyond 1.0E-4 rejects it, so only points produced the same way as in resolve pass.
     */
    static boolean supportedNode(Mob mob, Vec3 point) {
        if (!(mob instanceof BaseCombatEntity unit) || !(mob.level() instanceof ServerLevel level)
                || !Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) {
            return false;
        }
        int width = width(unit);
        int height = height(unit);
        // The small epsilon stops floating error from flooring one block low; for width 2 and x =
        // 10.0 the corner is floor(9.0001) = 9.
        BlockPos node = BlockPos.containing(
                point.x - width * 0.5 + 1.0E-4,
                point.y + 1.0E-4,
                point.z - width * 0.5 + 1.0E-4);
        // Rejects off-centre points: width 1 and x = 10.3 give corner 9 and a residual of 0.8,
        // while x = 10.5 gives corner 10 and a residual of 0.
        if (Math.abs(point.x - node.getX() - width * 0.5) > 1.0E-4
                || Math.abs(point.z - node.getZ() - width * 0.5) > 1.0E-4) {
            return false;
        }
        // Padded by one block on each side and two above the body, so the neighbour blocks the
        // support checks may read are required to be loaded as well.
        AABB footprint = new AABB(node.getX() - 1, node.getY() - 1, node.getZ() - 1,
                node.getX() + width + 1,
                node.getY() + height + 2,
                node.getZ() + width + 1);
        if (!NavyShore.loaded(level, footprint)
                || !DeploymentSearch.isLoadedStandableNode(level, unit, node)
                || !PathSurfaceSupport.hasFootprintSupport(level, node, width)) {
            return false;
        }
        // Both the footprint floor and the highest supported floor among its columns must equal
        // point.y, so a point hovering above lower ground or sunk into a higher block fails.
        double floor = PathNodeSurfaceHelper.getFloorLevel(level, node, width);
        double solidFloor = Double.NEGATIVE_INFINITY;
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                double support = PathSurfaceSupport.getSupportedFloorLevel(level, node.offset(x, 0, z));
                if (Double.isFinite(support)) {
                    solidFloor = Math.max(solidFloor, support);
                }
            }
        }
        if (!Double.isFinite(floor) || Math.abs(floor - point.y) > 1.0E-4
                || !Double.isFinite(solidFloor) || Math.abs(solidFloor - point.y) > 1.0E-4) {
            return false;
        }
        // The body is lifted by 2.0E-4 and shrunk by 1.0E-5 so that touching the floor or a side
        // face does not count as a collision.
        AABB pose = NavySurfaceQuery.body(point.add(0.0, 2.0E-4, 0.0), width, height);
        return !level.getBlockCollisions(DeckTraversal.body(mob), pose.deflate(1.0E-5)).iterator().hasNext();
    }

    /**
     * Returns the port anchored in world coordinates to the owner ship and tagged with the edge
     * id, or null if the unit is not a combat entity on the server, no column is in front of the
     * edge, or no candidate passes.
     */
    @Nullable
    static NavyDeckNavigator.ShorePort resolve(
            Mob mob,
            AbstractGalleyEntity owner,
            NavyConnection edge,
            boolean returnable,
            boolean entering) {
        if (!(mob instanceof BaseCombatEntity unit) || !(mob.level() instanceof ServerLevel)) {
            return null;
        }
        int width = width(unit);
        int height = height(unit);
        Vec3 end = edge.toPoint();
        // Horizontal unit direction from the edge's start, mapped from ship frame to world, toward
        // its end; columns must lie on this inland side.
        Vec3 inland = end.subtract(owner.getNavyFrame().world(edge.fromPoint()))
                .multiply(1.0, 0.0, 1.0)
                .normalize();
        double reach = 4.0;
        double step = Math.max(0.6, DeckTraversal.step(mob));
        double drop = Math.min(1.25, DeckTraversal.fall(mob, returnable));
        // Travel runs from port to edge end when entering and the other way when leaving. So an
        // entering port may sit up to a fall above the end and a step below it, and a leaving port
        // the reverse.
        double up = entering ? drop : step;
        double down = entering ? step : drop;
        List<Column> columns = columns(end, inland, width);
        if (columns.isEmpty()) {
            return null;
        }
        // Covers every candidate footprint around the end plus the vertical band, so obstacle
        // snapshots are taken once for all columns.
        AABB region = new AABB(
                end.x - reach - width,
                end.y - down - 2.0,
                end.z - reach - width,
                end.x + reach + width,
                end.y + up + height + 1.0,
                end.z + reach + width);
        List<NavyBounds> naval = new ArrayList<>();
        // The ship query is widened by 17 blocks, presumably so large hulls whose index position
        // lies outside the region are still found. The owner is added in case the index does not
        // return it.
        ArrayList<AbstractGalleyEntity> nearby = new ArrayList<>(NavyIndex.query(mob.level(), region.inflate(17.0)));
        if (!nearby.contains(owner)) {
            nearby.add(owner);
        }
        for (AbstractGalleyEntity ship : nearby) {
            List<ShipPart> parts = NavyCollision.preciseBounds(ship).queryParts(region);
            if (!parts.isEmpty()) {
                naval.add(NavyBounds.ofParts(parts));
            }
        }
        List<AABB> gates = GateIndex.pathObstacles(mob, region, false);
        List<PaviseBounds> shields = PaviseObstacleIndex.snapshot(mob.level(), region);
        // With end.y = 64.2, down = 1.25 and up = 0.6, y runs from floor(62.95) - 1 = 61 to
        // ceil(64.8) = 65; the extra block below lets a floor inside a lower block still be found.
        int minY = (int) Math.floor(end.y - down) - 1;
        int maxY = (int) Math.ceil(end.y + up);
        // Columns come nearest-first, so returning from the first column that yields a point makes
        // proximity to the edge end outrank height match.
        for (Column column : columns) {
            Vec3 best = null;
            for (int y = minY; y <= maxY; y++) {
                BlockPos node = new BlockPos(column.x, y, column.z);
                AABB footprint = new AABB(column.x, y - 1, column.z, column.x + width, y + height + 1, column.z + width);
                if (!NavyShore.loaded(mob.level(), footprint.inflate(1.0, 0.0, 1.0))) {
                    continue;
                }
                // The candidate is the footprint centre at the floor level found from this node;
                // several y values can give the same floor.
                Vec3 point = new Vec3(column.x + width * 0.5, PathNodeSurfaceHelper.getFloorLevel(mob.level(), node, width), column.z + width * 0.5);
                if (!Double.isFinite(point.y) || point.y < end.y - down || point.y > end.y + up || !supportedNode(mob, point)) {
                    continue;
                }
                // The obstacle body is 0.08 wider than the footprint to leave a small gap to ship
                // hulls, gates and pavises; pavises that let this mob pass are ignored.
                AABB pose = NavySurfaceQuery.body(point.add(0.0, 2.0E-4, 0.0), width + 0.08, height);
                if (naval.stream().anyMatch(shape -> shape.intersects(pose))
                        || gates.stream().anyMatch(pose::intersects)
                        || shields.stream().anyMatch(shield -> !shield.allowsPassage(mob) && shield.intersectsBox(pose))
                        || !connected(mob, end, point, width, height, returnable, entering)) {
                    continue;
                }
                // Within one column, the floor closest in height to the edge end is kept.
                if (best == null || Math.abs(point.y - end.y) < Math.abs(best.y - end.y)) {
                    best = point;
                }
            }
            if (best != null) {
                return new NavyDeckNavigator.ShorePort(
                        new NavyAnchor(owner.getUUID(), NavyAnchor.WORLD, best),
                        edge.id());
            }
        }
        return null;
    }

    /**
     * Probes whether a unit can walk from the start to the finish of the hop using step and fall
     * limits; false if the swept area is not loaded. The step here is the raw traversal step, not
     * raised to 0.6 as in resolve.
     */
    private static boolean connected(
            Mob mob,
            Vec3 end,
            Vec3 point,
            int width,
            int height,
            boolean returnable,
            boolean entering) {
        Vec3 from = entering ? point : end;
        Vec3 to = entering ? end : point;
        double step = DeckTraversal.step(mob);
        double drop = Math.min(1.25, DeckTraversal.fall(mob, returnable));
        // Spans both bodies and is stretched vertically by the larger of step and fall plus 0.05,
        // so the block shapes include everything the join may stand on.
        AABB query = NavySurfaceQuery.body(from, width, height)
                .minmax(NavySurfaceQuery.body(to, width, height))
                .inflate(0.0, Math.max(step, drop) + 0.05, 0.0);
        if (!NavyShore.loaded(mob.level(), query)) {
            return false;
        }
        NavyPathPerf.Trace perf = NavyPathPerf.current();
        long began = NavyPathPerf.clock(perf);
        NavyPathPerf.count(perf, "shore_port_join_probes", 1L);
        // The finally block records the stage timing even when the probe throws.
        try {
            return DeckTraversal.groundJoin(
                    NavyShore.shapes(DeckTraversal.body(mob), query),
                    from,
                    to,
                    width,
                    height,
                    step,
                    drop);
        } finally {
            NavyPathPerf.stage(perf, "shore_port_join", began);
        }
    }

    /**
     * Lists footprint corners whose centres lie within four blocks of the edge end and in front of
     * it along the inland direction, ordered for resolve.
     */
    private static List<Column> columns(Vec3 end, Vec3 inland, int width) {
        double reach = 4.0;
        List<Column> result = new ArrayList<>();
        // The corner range is shifted by half the width so centres cover end ± 4: end.x = 10.5 and
        // width 2 give corners 5 through 14, centres 6 through 15.
        int minX = (int) Math.floor(end.x - reach - width * 0.5);
        int maxX = (int) Math.ceil(end.x + reach - width * 0.5);
        int minZ = (int) Math.floor(end.z - reach - width * 0.5);
        int maxZ = (int) Math.ceil(end.z + reach - width * 0.5);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Vec3 point = new Vec3(x + width * 0.5, end.y, z + width * 0.5);
                Vec3 offset = point.subtract(end);
                double distance = offset.horizontalDistanceSqr();
                if (distance <= reach * reach
                        && NavyShoreApproach.front(point, end, inland, width)) {
                    // The cross product with the normalised inland vector gives the sideways
                    // distance of the centre from the inland line through the end.
                    result.add(new Column(x, z, distance, Math.abs(offset.x * inland.z - offset.z * inland.x)));
                }
            }
        }
        // Ties on distance go to the column closer to the inland line, then to x and z, so the
        // same terrain always yields the same port.
        result.sort(Comparator.comparingDouble(Column::distance)
                .thenComparingDouble(Column::side)
                .thenComparingInt(Column::x)
                .thenComparingInt(Column::z));
        return result;
    }
}
