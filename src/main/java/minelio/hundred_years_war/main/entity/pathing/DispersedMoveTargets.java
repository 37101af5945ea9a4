/*
 * Maps each commanded unit to its own move target around a clicked centre block, so a group
 * spreads out instead of piling onto one block. Galleys are passed to the naval assigner, and land
 * units go through a flood fill of standable nodes around the centre. The fill result is handed
 * out greedily, the widest-spaced units first, keeping slots apart by their spacing and the
 * group's centroid near the centre. The chosen slots are then reshuffled among interchangeable
 * units to cut travel distance. Whenever dispersal is off or a precondition fails, units fall back
 * to the centre itself.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.utils.DraggedFormationLayout;
import minelio.hundred_years_war.main.entity.utils.FormationSlotAssignment;
import minelio.hundred_years_war.main.entity.utils.NavyFormationGeometry;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class DispersedMoveTargets {
    private DispersedMoveTargets() {
    }

    /**
     * Returns an empty map for no units or no centre; otherwise every unit gets an entry. Ship
     * entries are merged in after the land ones.
     */
    public static Map<UUID, BlockPos> assign(List<BaseCombatEntity> units, BlockPos center) {
        if (units.isEmpty() || center == null) {
            return new HashMap<>();
        }
        List<BaseCombatEntity> ships = units.stream()
                .filter(unit -> unit instanceof AbstractGalleyEntity)
                .toList();
        if (ships.isEmpty()) {
            return assignLand(units, center);
        }
        Map<UUID, BlockPos> result = assignLand(units.stream()
                .filter(unit -> !(unit instanceof AbstractGalleyEntity))
                .toList(), center);
        result.putAll(NavalMoveTargets.assign(ships, center));
        return result;
    }

    /**
     * Every unit is first given the centre, so any early return or failed placement still leaves a
     * valid target; the later steps only replace entries.
     */
    private static Map<UUID, BlockPos> assignLand(List<BaseCombatEntity> units, BlockPos center) {
        if (!ServerModConfig.INSTANCE.disperseMoveTargets) {
            Map<UUID, BlockPos> shared = new HashMap<>();
            if (center != null) {
                for (BaseCombatEntity unit : units) {
                    shared.put(unit.getUUID(), center);
                }
            }
            return shared;
        }

        Map<UUID, BlockPos> result = new HashMap<>();
        if (units.isEmpty() || center == null) {
            return result;
        }
        for (BaseCombatEntity unit : units) {
            result.put(unit.getUUID(), center);
        }
        // The widest unit is the reference for standability checks, because the fill uses the
        // group's largest footprint.
        BaseCombatEntity reference = units.stream()
                .max(Comparator.comparingInt(GroupPathingManager::resolveClearanceWidth))
                .orElseThrow();
        if (units.size() == 1 || !(reference.level() instanceof ServerLevel level)) {
            return result;
        }
        // If any unit would not use long-distance pathing to the centre, the group keeps the
        // shared centre rather than being spread.
        if (units.stream().anyMatch(unit -> !SableEntityRotationCompat.shouldUseLongDistancePathing(unit, center))) {
            return result;
        }

        int width = units.stream()
                .mapToInt(GroupPathingManager::resolveClearanceWidth)
                .max()
                .orElse(1);
        int height = units.stream()
                .mapToInt(GroupPathingManager::resolveClearanceHeight)
                .max()
                .orElse(2);
        int spacing = units.stream()
                .mapToInt(DraggedFormationLayout::resolveBaseSpacing)
                .max()
                .orElse(1);
        // The search radius grows with the square root of the count times spacing and is clamped
        // to 4..48: 9 units at spacing 3 give 9, 400 units at spacing 3 give 60, cut to 48.
        int radius = Math.min(48, Math.max(4, (int) Math.ceil(Math.sqrt(units.size()) * spacing)));

        // The centre is shifted by half the width so the widest footprint is centred on the
        // clicked block; width 3 shifts by -1 on x and z.
        BlockPos origin = GroupPathingManager.resolveAdjustedCommandTarget(
                level,
                reference,
                center.offset(-width / 2, 0, -width / 2));
        if (!GroupPathingManager.isLoadedStandable(level, reference, origin, width, height)) {
            return result;
        }
        // If the origin stands on dry solid ground, the fill keeps to such ground, so the spread
        // does not run into water; an origin in water allows any standable node.
        boolean requireGround = hasSolidWalkingSurface(level, origin, width);
        Set<BlockPos> connected = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        connected.add(origin);
        pending.add(origin);
        int[][] directions = new int[][] { {1, 0}, {-1, 0}, {0, 1}, {0, -1} };
        // The fill stops once this many nodes are connected, clamped to 256..8192: 9 units at
        // spacing 3 give 243, raised to 256.
        int scanLimit = Math.min(8192, Math.max(256, units.size() * spacing * spacing * 3));
        while (!pending.isEmpty() && connected.size() < scanLimit) {
            BlockPos from = pending.removeFirst();
            for (int[] direction : directions) {
                // For each direction the same level is tried first, then one up, then one down.
                // The first level accepted ends the direction, and so does finding that level
                // already connected, so at most one node is taken per direction.
                for (int dy : new int[] { 0, 1, -1 }) {
                    BlockPos next = from.offset(direction[0], dy, direction[1]);
                    if (Math.abs(next.getX() - origin.getX()) > radius
                            || Math.abs(next.getZ() - origin.getZ()) > radius
                            || Math.abs(next.getY() - origin.getY()) > 3
                            || connected.contains(next)) {
                        if (connected.contains(next)) {
                            break;
                        }
                        continue;
                    }
                    // A step up needs head room above the current node and a step down needs it
                    // above the lower node, so the wide body can pass the edge.
                    if (!GroupPathingManager.isLoadedStandable(level, reference, next, width, height)
                            || (requireGround && !hasSolidWalkingSurface(level, next, width))
                            || (dy > 0 && !GroupPathingManager.isLoadedClearance(level, from.above(), width, height))
                            || (dy < 0 && !GroupPathingManager.isLoadedClearance(level, next.above(), width, height))) {
                        continue;
                    }
                    connected.add(next);
                    pending.addLast(next);
                    break;
                }
            }
        }

        Vec3 requestedCenter = Vec3.atBottomCenterOf(center);
        List<BaseCombatEntity> ordered = new ArrayList<>(units);
        // Larger-spacing units are placed first while the most central room is free; the UUID
        // order makes ties repeatable.
        ordered.sort(Comparator.comparingInt(DraggedFormationLayout::resolveBaseSpacing).reversed()
                .thenComparing(Entity::getUUID));
        List<PlacedSlot> placed = new ArrayList<>();
        List<BaseCombatEntity> placedUnits = new ArrayList<>();
        Map<Integer, List<BlockPos>> candidatesByWidth = new HashMap<>();
        Vec3 balance = Vec3.ZERO;

        for (BaseCombatEntity unit : ordered) {
            int unitWidth = GroupPathingManager.resolveClearanceWidth(unit);
            // A narrower unit is inset so its footprint sits in the middle of the wide node: width
            // 3 and unit width 1 give inset 1, so corner (10, 64, 10) becomes (11, 64, 11) with
            // centre 11.5, the same as the wide footprint's centre.
            int inset = (width - unitWidth) / 2;
            int unitSpacing = DraggedFormationLayout.resolveBaseSpacing(unit);
            // The sorted candidate list depends only on unit width, because the inset follows from
            // it, so it is built once per width.
            List<BlockPos> candidates = candidatesByWidth.computeIfAbsent(unitWidth, ignored -> {
                List<BlockPos> sorted = new ArrayList<>(connected);
                sorted.sort(Comparator.comparingDouble(
                        (BlockPos point) -> horizontalDistanceSquared(slotCenter(point.offset(inset, 0, inset), unitWidth), requestedCenter))
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ)
                        .thenComparingInt(Vec3i::getY));
                return sorted;
            });
            BlockPos best = null;
            Vec3 bestCenter = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            double bestBalance = Double.POSITIVE_INFINITY;
            for (BlockPos candidate : candidates) {
                BlockPos target = candidate.offset(inset, 0, inset);
                Vec3 position = slotCenter(target, unitWidth);
                double distance = horizontalDistanceSquared(position, requestedCenter);
                // Candidates are in ascending distance, so once one is farther than the best fit
                // so far, only equally near ones were left to compare.
                if (distance > bestDistance + 1.0E-6) {
                    break;
                }
                boolean fits = true;
                for (PlacedSlot other : placed) {
                    // Two slots must be at least the larger of their spacings apart horizontally.
                    double separation = Math.max(unitSpacing, other.spacing());
                    if (horizontalDistanceSquared(position, other.position()) < separation * separation - 1.0E-6) {
                        fits = false;
                        break;
                    }
                }
                if (!fits) {
                    continue;
                }
                // The balance is the running sum of slot offsets from the centre; among equally
                // near slots the one keeping this sum shortest wins, so the group's centroid stays
                // near the click.
                Vec3 nextBalance = balance.add(position.subtract(requestedCenter));
                double balanceCost = nextBalance.horizontalDistanceSqr();
                // The first fitting candidate always wins because bestDistance starts infinite;
                // after that only equal-distance ties with a lower balance replace it.
                if (distance < bestDistance - 1.0E-6 || balanceCost < bestBalance) {
                    best = target;
                    bestCenter = position;
                    bestDistance = distance;
                    bestBalance = balanceCost;
                }
            }
            // A unit with no fitting slot keeps the centre and stays out of the reshuffle below.
            if (best != null) {
                result.put(unit.getUUID(), best);
                placedUnits.add(unit);
                placed.add(new PlacedSlot(bestCenter, unitSpacing));
                balance = balance.add(bestCenter.subtract(requestedCenter));
            }
        }
        assignNearestCompatibleSlots(placedUnits, result);
        return result;
    }

    /**
     * True only when the footprint has support and none of its columns reports a water floor; a
     * width below one still checks one column.
     */
    static boolean hasSolidWalkingSurface(BlockGetter level, BlockPos node, int width) {
        if (!PathSurfaceSupport.hasFootprintSupport(level, node, width)) {
            return false;
        }
        for (int x = 0; x < Math.max(1, width); x++) {
            for (int z = 0; z < Math.max(1, width); z++) {
                if (Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(level, node.offset(x, 0, z)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Swaps targets only among units with equal width, height, spacing and naval key, so every
     * unit still gets a slot its footprint fits. Every unit passed must already have a target.
     */
    static void assignNearestCompatibleSlots(List<BaseCombatEntity> units, Map<UUID, BlockPos> targets) {
        // Units with equal keys can use each other's slots; the linked map keeps groups in
        // first-seen order so results are repeatable.
        record Key(int width, int height, int spacing, Object naval) {
        }
        Map<Key, List<BaseCombatEntity>> groups = new LinkedHashMap<>();
        for (BaseCombatEntity unit : units) {
            groups.computeIfAbsent(new Key(
                    GroupPathingManager.resolveClearanceWidth(unit),
                    GroupPathingManager.resolveClearanceHeight(unit),
                    DraggedFormationLayout.resolveBaseSpacing(unit),
                    NavyFormationGeometry.assignmentKey(unit)
            ), ignored -> new ArrayList<>()).add(unit);
        }
        for (Map.Entry<Key, List<BaseCombatEntity>> entry : groups.entrySet()) {
            List<BaseCombatEntity> group = entry.getValue();
            if (group.size() < 2) {
                continue;
            }
            List<BlockPos> slots = group.stream().map(member -> targets.get(member.getUUID())).toList();
            // Each slot is turned into a world position using the first member's level and
            // navigation: surface-ship navigation supplies its own command point, otherwise the
            // footprint centre is used.
            List<Vec3> worldSlots = slots.stream().map(slot -> {
                Level level = group.get(0).level();
                var navigation = group.get(0).getNavigation();
                return SableEntityRotationCompat.projectCommandPositionToWorld(
                        level,
                        navigation instanceof SurfaceShipNavigation surfaceNavigation
                                ? surfaceNavigation.commandTargetPosition(slot)
                                : slotCenter(slot, entry.getKey().width()));
            }).toList();
            // Cost is the horizontal straight-line distance from each unit's pathing position to
            // each slot.
            double[][] costs = new double[group.size()][group.size()];
            for (int unit = 0; unit < group.size(); unit++) {
                Vec3 source = SableEntityRotationCompat.getEntityWorldPosition(group.get(unit).getPathingPositionTarget());
                for (int slot = 0; slot < group.size(); slot++) {
                    Vec3 target = worldSlots.get(slot);
                    costs[unit][slot] = Math.hypot(source.x - target.x, source.z - target.z);
                }
            }
            // The result gives a slot index for each unit, so the group's slots are only permuted,
            // never added or dropped.
            int[] assignment = FormationSlotAssignment.assign(costs);
            for (int unit = 0; unit < group.size(); unit++) {
                targets.put(group.get(unit).getUUID(), slots.get(assignment[unit]));
            }
        }
    }

    /**
     * Horizontal centre of a width-wide footprint at the anchor's floor height.
     */
    private static Vec3 slotCenter(BlockPos anchor, int width) {
        return new Vec3(anchor.getX() + width * 0.5, anchor.getY(), anchor.getZ() + width * 0.5);
    }

    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    private record PlacedSlot(Vec3 position, int spacing) {
    }
}
