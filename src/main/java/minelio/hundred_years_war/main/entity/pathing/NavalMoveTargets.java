/*
 * Computes a move target for each selected galley around a commanded centre block. Every ship
 * first gets its own resolved target. Moored ships selected from the same connected group are then
 * shifted together, so the group keeps its layout. When two or more free ships are on a server
 * level and all qualify for long-distance pathing, they are packed onto water cells. A water
 * origin is found near the centre and a breadth-first flood over a 4-block grid collects reachable
 * cells. Each ship then greedily takes the nearest cell that is clear of ships already placed and
 * of other galleys nearby.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.utils.NavyFormationGeometry;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

final class NavalMoveTargets {
    /**
     * Grid spacing in blocks, used by both the origin ring search and the flood fill; DIRECTIONS
     * holds the four axis neighbours one step apart.
     */
    private static final int STEP = 4;
    /**
     * Upper bound on the flood's half-width around the origin.
     */
    private static final int MAX_RADIUS = 192;
    /**
     * Upper bound on how many cells the flood may collect.
     */
    private static final int MAX_NODES = 2048;
    private static final int[][] DIRECTIONS = {{STEP, 0}, {-STEP, 0}, {0, STEP}, {0, -STEP}};

    private NavalMoveTargets() {
    }

    /**
     * Every unit must be an AbstractGalleyEntity whose navigation is a SurfaceShipNavigation, or
     * the casts throw ClassCastException. Every unit gets an entry in the returned map, keyed by
     * UUID.
     */
    static Map<UUID, BlockPos> assign(List<BaseCombatEntity> units, BlockPos center) {
        Map<UUID, BlockPos> result = new HashMap<>();
        List<AbstractGalleyEntity> ships = new ArrayList<>();
        Map<UUID, UUID> componentIds = new HashMap<>();
        Map<UUID, List<AbstractGalleyEntity>> connectedSelections = new LinkedHashMap<>();
        for (BaseCombatEntity unit : units) {
            AbstractGalleyEntity ship = (AbstractGalleyEntity) unit;
            SurfaceShipNavigation nav = (SurfaceShipNavigation) ship.getNavigation();
            // A default target is written for every ship first, so each early return below still
            // covers all units; later steps overwrite it.
            result.put(ship.getUUID(), nav.resolveCommandTarget(center));
            if (!ship.isNavyMoored()) {
                ships.add(ship);
                continue;
            }
            // A group's id is the UUID of the first selected member met. All members of its
            // component are mapped to that id, so later selected members of the same group join
            // the same list.
            UUID componentId = componentIds.get(ship.getUUID());
            if (componentId == null) {
                componentId = ship.getUUID();
                for (AbstractGalleyEntity member : NavyConnections.component(ship)) {
                    componentIds.put(member.getUUID(), componentId);
                }
                // Maps the ship itself even if the component list leaves it out.
                componentIds.put(ship.getUUID(), componentId);
            }
            connectedSelections.computeIfAbsent(componentId, ignored -> new ArrayList<>()).add(ship);
        }
        for (List<AbstractGalleyEntity> selected : connectedSelections.values()) {
            // A lone selected ship from a group keeps its default target.
            if (selected.size() < 2) {
                continue;
            }
            double sourceX = 0.0, sourceZ = 0.0;
            for (AbstractGalleyEntity ship : selected) {
                sourceX += ship.getX();
                sourceZ += ship.getZ();
            }
            // This is the shift from the group's average X/Z to the middle of the centre block.
            // Example: ships at x=10 and x=20 with centre x=30 give an average of 15 and dx=15.5,
            // so the ships aim at 25.5 and 35.5.
            double dx = center.getX() + 0.5 - (sourceX / selected.size());
            double dz = center.getZ() + 0.5 - (sourceZ / selected.size());
            for (AbstractGalleyEntity ship : selected) {
                SurfaceShipNavigation nav = (SurfaceShipNavigation) ship.getNavigation();
                // The navigation's mapping of the origin block is subtracted so that the chosen
                // block, once mapped back by commandTargetPosition, lands near the shifted point.
                Vec3 gridOffset = nav.commandTargetPosition(BlockPos.ZERO);
                BlockPos translated = BlockPos.containing(
                        ship.getX() + dx - gridOffset.x + 0.5,
                        center.getY(),
                        ship.getZ() + dz - gridOffset.z + 0.5);
                result.put(ship.getUUID(), nav.resolveCommandTarget(translated));
            }
        }
        // Only the free (unmoored) ships are packed, and only on a server level taken from the
        // first of them.
        if (ships.isEmpty() || !(ships.get(0).level() instanceof ServerLevel level)) {
            return result;
        }
        // If any free ship fails the long-distance check, packing is skipped for all of them.
        if (ships.stream().anyMatch(ship -> !SableEntityRotationCompat.shouldUseLongDistancePathing(ship, center))) {
            return result;
        }
        if (ships.size() == 1) {
            return result;
        }

        // Larger spacing goes first so big ships claim cells before the greedy loop fills gaps.
        // The UUID tie-break makes the order deterministic.
        ships.sort(Comparator.comparingInt(NavyFormationGeometry::spacing).reversed()
                .thenComparing((Function<AbstractGalleyEntity, UUID>) Entity::getUUID));
        // The widest ship's placement query defines the water grid that is shared by every ship.
        AbstractGalleyEntity reference = ships.stream()
                .max(Comparator.comparingDouble(Entity::getBbWidth))
                .orElseThrow();
        SurfaceShipNavigation referenceNav = (SurfaceShipNavigation) reference.getNavigation();
        SurfaceShipNavigation.PlacementQuery water = referenceNav.placementQuery();
        BlockPos origin = null;
        Vec3 originPoint = null;
        // Tests square rings of half-width 0, 4, 8, 12 and 16 around the centre, nearest ring
        // first. The first cell with a water position wins. The inner break leaves only the z
        // loop, so the outer conditions also check origin.
        for (int ring = 0; ring <= 16 && origin == null; ring += STEP) {
            for (int x = -ring; x <= ring && origin == null; x += STEP) {
                for (int z = -ring; z <= ring; z += STEP) {
                    // Only cells on a ring's perimeter are tested. Example: ring 4 tests x,z in
                    // {-4,0,4} except (0,0).
                    if (ring != 0 && Math.abs(x) != ring && Math.abs(z) != ring) {
                        continue;
                    }
                    BlockPos candidate = center.offset(x, 0, z);
                    Vec3 point = water.position(candidate, reference.getY());
                    if (point != null) {
                        origin = BlockPos.containing(candidate.getX(), point.y, candidate.getZ());
                        originPoint = point;
                        break;
                    }
                }
            }
        }
        // No water within 16 blocks of the centre leaves the default targets.
        if (origin == null) {
            return result;
        }
        int spacing = ships.stream().mapToInt(NavyFormationGeometry::spacing).max().orElse(1);
        // Side grows with the square root of the ship count, clamped to 16..192. Example: 9 ships
        // with spacing 10 give ceil(3*10)=30.
        int radius = Math.min(MAX_RADIUS, Math.max(16,
                (int) Math.ceil(Math.sqrt(ships.size()) * spacing)));
        // This is about twice the grid cells the ships' areas cover, clamped to 128..2048.
        // Example: 9 ships with spacing 10 give 900/16*2=112.5, raised to 128.
        int scanLimit = (int) Math.min((double) MAX_NODES, Math.max(128.0, (double) ships.size() * spacing * spacing
                / (STEP * STEP) * 2.0));
        // Each reached cell maps to its water point; insertion order is breadth-first order.
        Map<BlockPos, Vec3> connected = new LinkedHashMap<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        connected.put(origin, originPoint);
        pending.add(origin);
        while (!pending.isEmpty() && connected.size() < scanLimit) {
            BlockPos from = pending.removeFirst();
            Vec3 fromPoint = connected.get(from);
            for (int[] direction : DIRECTIONS) {
                if (connected.size() >= scanLimit) {
                    break;
                }
                BlockPos next = from.offset(direction[0], 0, direction[1]);
                // Cells outside the radius square or already reached are skipped.
                if (Math.abs(next.getX() - origin.getX()) > radius
                        || Math.abs(next.getZ() - origin.getZ()) > radius
                        || connected.containsKey(next)) {
                    continue;
                }
                // A failed connection does not mark the cell, so it can still be reached later
                // from another neighbour.
                Vec3 point = water.connect(fromPoint, next);
                if (point != null) {
                    connected.put(next, point);
                    pending.addLast(next);
                }
            }
        }

        // Selected free ships are not obstacles to each other; selected moored ships are not in
        // this set, so they can still block cells.
        Set<UUID> moving = new HashSet<>();
        for (AbstractGalleyEntity ship : ships) {
            moving.add(ship.getUUID());
        }
        // The query box is the flood square widened by the largest spacing, over the full build
        // height.
        List<AbstractGalleyEntity> obstacles = NavyIndex.query(level, new AABB(
                        origin.getX() - radius - spacing, level.getMinBuildHeight(),
                        origin.getZ() - radius - spacing,
                        origin.getX() + radius + spacing, level.getMaxBuildHeight(),
                        origin.getZ() + radius + spacing)).stream()
                .filter(ship -> !moving.contains(ship.getUUID()))
                .toList();
        // All distances are measured against the reference ship's mapping of the centre.
        Vec3 requested = referenceNav.commandTargetPosition(center);
        List<PlacedSlot> placed = new ArrayList<>();
        Map<UUID, BlockPos> packed = new HashMap<>();
        // Running sum of placed ships' offsets from the requested point, used to break distance
        // ties towards a centred cluster.
        Vec3 balance = Vec3.ZERO;
        for (AbstractGalleyEntity ship : ships) {
            SurfaceShipNavigation nav = (SurfaceShipNavigation) ship.getNavigation();
            SurfaceShipNavigation.PlacementQuery query = nav.placementQuery();
            // Candidates are re-sorted for each ship, because each navigation may map cells
            // differently.
            List<BlockPos> candidates = new ArrayList<>(connected.keySet());
            candidates.sort(Comparator.comparingDouble((BlockPos pos) ->
                            distanceSquared(nav.commandTargetPosition(pos), requested))
                    .thenComparingInt(Vec3i::getX)
                    .thenComparingInt(Vec3i::getZ));
            Vec3 bestPoint = null;
            BlockPos best = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            double bestBalance = Double.POSITIVE_INFINITY;
            int shipSpacing = NavyFormationGeometry.spacing(ship);
            for (BlockPos candidate : candidates) {
                Vec3 target = nav.commandTargetPosition(candidate);
                double distance = distanceSquared(target, requested);
                // Candidates are sorted by distance, so once one is farther than the best
                // (allowing 1e-6) none later can win. Before any pick the best is infinite, so
                // blocked cells are scanned past.
                if (distance > bestDistance + 0.000_001) {
                    break;
                }
                boolean free = true;
                for (PlacedSlot other : placed) {
                    // Two ships must be at least the mean of their spacings apart. Example:
                    // spacings 8 and 12 require 10 blocks horizontally.
                    double separation = (shipSpacing + other.spacing()) * 0.5;
                    if (distanceSquared(target, other.position()) < separation * separation) {
                        free = false;
                        break;
                    }
                }
                if (!free) {
                    continue;
                }
                for (AbstractGalleyEntity obstacle : obstacles) {
                    // Clearance from an unselected galley is the sum of both radii plus one block.
                    double separation = NavyFormationGeometry.radius(ship)
                            + NavyFormationGeometry.radius(obstacle) + 1.0;
                    if (distanceSquared(target, obstacle.position()) < separation * separation) {
                        free = false;
                        break;
                    }
                }
                if (!free) {
                    continue;
                }
                // The ship's own placement query rechecks the cell at the flood's height; a null
                // result rejects the cell.
                Vec3 point = query.position(candidate, connected.get(candidate).y);
                if (point == null) {
                    continue;
                }
                // Squared horizontal length of the offset sum if this cell were taken.
                double balanceCost = balance.add(point.subtract(requested))
                        .horizontalDistanceSqr();
                // A strictly nearer cell wins; within the distance tolerance, the cell that keeps
                // the offset sum smaller wins.
                if (distance < bestDistance - 0.000_001 || balanceCost < bestBalance) {
                    best = BlockPos.containing(candidate.getX(), point.y, candidate.getZ());
                    bestPoint = point;
                    bestDistance = distance;
                    bestBalance = balanceCost;
                }
            }
            // A ship that finds no free cell keeps its default target.
            if (best != null) {
                packed.put(ship.getUUID(), best);
                placed.add(new PlacedSlot(bestPoint, shipSpacing));
                balance = balance.add(bestPoint.subtract(requested));
            }
        }
        result.putAll(packed);
        // The merged map is passed, with a copy of the ship list, to DispersedMoveTargets before
        // it is returned.
        DispersedMoveTargets.assignNearestCompatibleSlots(new ArrayList<>(ships), result);
        return result;
    }

    /**
     * Horizontal only; Y is ignored.
     */
    private static double distanceSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    /**
     * A taken target point and the spacing of the ship that took it.
     */
    private record PlacedSlot(Vec3 position, int spacing) {
    }
}
