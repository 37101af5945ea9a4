/*
 * Decides whether a manual move or follow order is admitted, and whether a queued one may still
 * run. Ships must aim at open water with air above it, and must not be under a sailing-order lock
 * when the order is first given. Other units are judged by resolving where they stand and where
 * they are going to naval surfaces, then walking the graph of hull connections between them. The
 * CombatSurfaceTarget and follow entry points all reduce to canMove(BaseCombatEntity, NavyAnchor).
 * connected does a capped breadth-first walk that reports which hulls can be reached and whether
 * any shore edge was seen.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBlockCollisionQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;

/** Decides whether a manual move or follow order may be accepted or executed for a unit. */
public final class ManualOrderAdmission {
    private ManualOrderAdmission() {
    }

    /**
     * Ships check the anchor as water, and treat block targets differently from exact points.
     * Other units convert the target to a navigation anchor in their own level.
     */
    public static boolean canMove(BaseCombatEntity actor, CombatSurfaceTarget target) {
        if (actor instanceof AbstractGalleyEntity ship) {
            return ship.isAlive() && !ship.isRemoved() && !ship.isSailingOrderLocked() && target != null
                    && waterTarget(ship.level(), target.navigationAnchor(ship.level()), target.isBlockTarget());
        }
        return actor != null && target != null && canMove(actor, target.navigationAnchor(actor.level()));
    }

    /**
     * Core rule for non-ship units: land to land is always allowed, moves within one hull are
     * allowed, and moves between hulls or to shore need a connection path.
     */
    public static boolean canMove(BaseCombatEntity actor, NavyAnchor target) {
        if (actor == null || !actor.isAlive() || actor.isRemoved() || target == null || !target.finite()) {
            return false;
        }
        if (actor instanceof AbstractGalleyEntity ship) {
            return !ship.isSailingOrderLocked() && waterTarget(ship.level(), target, false);
        }
        CombatSurfaceTarget origin = CombatSurfaceTarget.capture(actor);
        if (origin == null) {
            return false;
        }
        NavyAnchor start = origin.navigationAnchor(actor.level());
        // Both ends are on world ground, so no naval connection is involved.
        if (start.isWorld() && target.isWorld()) {
            return true;
        }
        NavySurface from = start.resolve(actor.level());
        NavySurface to = target.resolve(actor.level());
        // A naval anchor whose hull no longer resolves rejects the order, whichever end it is on.
        if (!start.isWorld() && from == null || !target.isWorld() && to == null) {
            return false;
        }
        // A non-deck target surface must itself allow traversal from the unit's starting anchor.
        if (to != null && !to.isDeck() && !NavyConnections.allowsTraversal(to.owner(), to.id(), start)) {
            return false;
        }
        if (from != null && to != null && from.owner() == to.owner()) {
            return true;
        }
        // Starting on land counts as having shore access but no reachable hulls.
        Access departure = from == null ? new Access(Set.of(), true) : connected(from.owner(), start);
        // Going ashore from a hull needs a shore edge somewhere in the hull's connected group.
        if (target.isWorld()) {
            return departure.shore();
        }
        if (departure.ships().contains(to.owner().getUUID())) {
            return true;
        }
        if (!departure.shore()) {
            return false;
        }
        // Reaching a hull from shore is allowed for a friendly hull, or when that hull's own group
        // has a shore edge.
        return NavyWaterRescue.friendly(actor, to.owner()) || connected(to.owner(), start).shore();
    }

    /**
     * A non-ship unit may never follow a ship. Otherwise following is admitted as a move to the
     * target's captured position, and a null capture gives false.
     */
    public static boolean canFollow(BaseCombatEntity actor, Entity target) {
        if (actor == null || target == null || target == actor || !target.isAlive() || target.isRemoved()
                || target.level() != actor.level()) {
            return false;
        }
        if (actor instanceof AbstractGalleyEntity ship) {
            return ship.isAlive() && !ship.isRemoved() && !ship.isSailingOrderLocked() && shipFollowTarget(ship, target);
        }
        if (target instanceof AbstractGalleyEntity) {
            return false;
        }
        return canMove(actor, CombatSurfaceTarget.capture(target));
    }

    /**
     * Unlike canMove, this ignores the ship's sailing-order lock, so queued orders still run once
     * accepted.
     */
    public static boolean canExecuteQueuedMove(BaseCombatEntity actor, CombatSurfaceTarget target) {
        return actor instanceof AbstractGalleyEntity ship
                ? ship.isAlive() && !ship.isRemoved() && target != null
                        && waterTarget(ship.level(), target.navigationAnchor(ship.level()), target.isBlockTarget())
                : canMove(actor, target);
    }

    /**
     * The same checks as canFollow, minus the sailing-order lock for ships.
     */
    public static boolean canExecuteQueuedFollow(BaseCombatEntity actor, Entity target) {
        return actor instanceof AbstractGalleyEntity ship
                ? target != null && target != actor && target.isAlive() && !target.isRemoved()
                        && target.level() == actor.level() && ship.isAlive() && !ship.isRemoved()
                        && shipFollowTarget(ship, target)
                : canFollow(actor, target);
    }

    /**
     * The target must be a finite world anchor. The surface is probed at its x and z, half a block
     * higher for block targets.
     */
    private static boolean waterTarget(Level level, NavyAnchor target, boolean blockTarget) {
        if (target == null || !target.finite() || !target.isWorld()) {
            return false;
        }
        Vec3 point = target.local();
        double water = SurfaceShipNavigation.surface(
                level, point.x, point.y + (blockTarget ? 0.5 : 0.0), point.z);
        if (!Double.isFinite(water)) {
            return false;
        }
        // The small offset picks the water block under the surface: a surface at 64.0 gives
        // 63.9999, so block 63 rather than the air at 64.
        BlockPos waterPos = BlockPos.containing(point.x, water - 0.0001, point.z);
        // Only an already loaded chunk is read; if it is not loaded the target is rejected.
        LevelChunk chunk = level.getChunkSource().getChunkNow(waterPos.getX() >> 4, waterPos.getZ() >> 4);
        if (chunk == null || !NavyBlockCollisionQuery.isOpenWater(chunk.getBlockState(waterPos))) {
            return false;
        }
        // A block target may sit on the water block or one above it. A point target must lie
        // within 0.001 of the surface height.
        if (blockTarget) {
            int y = BlockPos.containing(point).getY();
            if (waterPos.getY() != y && waterPos.getY() != y - 1) {
                return false;
            }
        } else if (Math.abs(water - point.y) > 0.001) {
            return false;
        }
        return chunk.getBlockState(waterPos.above()).isAir();
    }

    /**
     * Ships may follow another ship only outside their own connected group. An entity on a deck is
     * checked the same way through its hull. An entity elsewhere is projected straight down to the
     * water surface, which is then checked as an exact point.
     */
    private static boolean shipFollowTarget(AbstractGalleyEntity ship, Entity target) {
        if (target instanceof AbstractGalleyEntity other) {
            return !NavyConnections.sameComponent(ship, other);
        }
        CombatSurfaceTarget captured = CombatSurfaceTarget.capture(target);
        if (captured == null) {
            return false;
        }
        if (captured.isNaval()) {
            NavySurface surface = captured.anchor().resolve(ship.level());
            return surface != null && !NavyConnections.sameComponent(ship, surface.owner());
        }
        double water = SurfaceShipNavigation.surface(
                ship.level(), target.getX(), target.getY(), target.getZ());
        return Double.isFinite(water) && waterTarget(ship.level(),
                NavyAnchor.shore(new Vec3(target.getX(), water, target.getZ())), false);
    }

    /**
     * Land units can always reach the world. Deck units need a shore edge reachable from their
     * hull.
     */
    public static boolean canReachWorld(Entity actor) {
        CombatSurfaceTarget origin = CombatSurfaceTarget.capture(actor);
        if (origin == null) {
            return false;
        }
        if (!origin.isNaval()) {
            return true;
        }
        NavySurface surface = origin.anchor().resolve(actor.level());
        return surface != null && connected(surface.owner(), origin.anchor()).shore();
    }

    /**
     * ships holds the UUIDs of every live hull visited; shore is set if any traversable shore edge
     * was found.
     */
    private record Access(Set<UUID> ships, boolean shore) {
    }

    private static Access connected(AbstractGalleyEntity root, NavyAnchor start) {
        Set<UUID> visited = new HashSet<>();
        ArrayDeque<AbstractGalleyEntity> pending = new ArrayDeque<>();
        pending.add(root);
        boolean shore = false;
        // The walk stops once 16 hulls have been visited, so larger groups report only part of
        // their members.
        while (!pending.isEmpty() && visited.size() < 16) {
            AbstractGalleyEntity ship = pending.removeFirst();
            // Dead or removed hulls, and hulls already visited, are skipped; visited.add returns
            // false for a duplicate.
            if (!ship.isAlive() || ship.isRemoved() || !visited.add(ship.getUUID())) {
                continue;
            }
            for (NavyConnection edge : ship.getNavyConnections()) {
                if (!edge.allowsTraversal(start)) {
                    continue;
                }
                // An edge only counts while its owning hull is loaded and still has the connected surface.
                AbstractGalleyEntity owner = NavyIndex.get(root.level(), edge.from());
                if (owner == null || NavySurface.find(owner, edge.id()) == null) {
                    continue;
                }
                // Shore edges set the flag but add no hull to the queue.
                if (edge.shore()) {
                    shore = true;
                    continue;
                }
                AbstractGalleyEntity other = NavyIndex.get(root.level(), edge.other(ship.getUUID()));
                // A hull is queued only if it also lists the same edge, so a connection recorded
                // on just one side is not followed.
                if (other != null && other.getNavyConnections().contains(edge) && !visited.contains(other.getUUID())) {
                    pending.addLast(other);
                }
            }
        }
        return new Access(visited, shore);
    }
}
