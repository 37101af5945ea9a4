/*
 * Computes where a group of combat entities should treat its formation center and facing, and
 * stores the results back on every entity so later calls agree. Positions are read through
 * SableEntityRotationCompat in world space and converted to and from each entity's coordinate
 * space, so the stored centers are logical values and the returned ones are world values. A center
 * is either an average of positions, the position of a persistent anchor entity, an estimate from
 * an active FormationStatus, or a queued value saved by an earlier command. Combined formations
 * rebuild one shared center from per-component centers and their stored offsets. Entities in
 * combat can be left out of first-stage centers, with a fallback to all living entities when that
 * would leave none.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {
    /**
     * Holds the entity chosen as the planned center, its slot in logical block coordinates, and
     * that slot projected into world space so callers need not project it again.
     */
    private record PlannedFormationCenter(BaseCombatEntity entity, BlockPos position, Vec3 worldPosition) {
    }

    /**
     * Averages long-distance pathing positions of living entities and floors the result to a
     * block; the list must be non-null. When every living entity is excluded as in combat, the
     * second loop counts all living entities instead, so a group that is fully in combat still
     * gets a center.
     */
    public static BlockPos calculateFormationCenter(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        if (entities.isEmpty()) return BlockPos.ZERO;
        Vec3 sumPos = Vec3.ZERO;
        int countedEntities = 0;

        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            sumPos = sumPos.add(SableEntityRotationCompat.getLongDistancePathingPosition(entity));
            countedEntities++;
        }

        if (countedEntities == 0) {
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                sumPos = sumPos.add(SableEntityRotationCompat.getLongDistancePathingPosition(entity));
                countedEntities++;
            }
            if (countedEntities == 0) {
                return BlockPos.ZERO;
            }
        }

        // Floor rather than an int cast keeps negative averages in the correct block: an average x
        // of -0.5 gives block -1, whereas truncation would give 0.
        Vec3 averagePos = sumPos.scale(1.0 / countedEntities);
        return new BlockPos((int) Math.floor(averagePos.x()), (int) Math.floor(averagePos.y()), (int) Math.floor(averagePos.z()));
    }

    /**
     * Same selection and fallback as calculateFormationCenter, but sums world positions and keeps
     * full double precision, returning Vec3.ZERO when no living entity exists.
     */
    private static Vec3 calculateFormationWorldCenter(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        if (entities == null || entities.isEmpty()) {
            return Vec3.ZERO;
        }
        Vec3 sumPos = Vec3.ZERO;
        int countedEntities = 0;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            sumPos = sumPos.add(SableEntityRotationCompat.getEntityWorldPosition(entity));
            countedEntities++;
        }
        if (countedEntities == 0) {
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                sumPos = sumPos.add(SableEntityRotationCompat.getEntityWorldPosition(entity));
                countedEntities++;
            }
        }
        return countedEntities == 0 ? Vec3.ZERO : sumPos.scale(1.0 / countedEntities);
    }

    /**
     * Returns the world center for a group and writes the matching logical center to every entity.
     * The first stored logical center found on any entity wins; without one, the averaged world
     * center is mapped into the first living entity's coordinate space.
     */
    private static Vec3 getOrCreateFormationWorldCenter(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        if (entities == null || entities.isEmpty()) {
            return Vec3.ZERO;
        }
        BaseCombatEntity reference = entities.stream().filter(entity -> entity != null && entity.isAlive()).findFirst().orElse(null);
        if (reference == null) {
            return Vec3.ZERO;
        }
        Vec3 logicalCenter = entities.stream()
                .map(BaseCombatEntity::getFormationCenter)
                .filter(java.util.Objects::nonNull)
                .findFirst()
                .orElse(null);
        // A stored logical center is projected from command space, so a center saved earlier
        // follows the coordinate space as it moves or rotates.
        Vec3 nominalWorldCenter = logicalCenter == null
                ? calculateFormationWorldCenter(entities, ignoreCombatEntities)
                : SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), logicalCenter);
        if (logicalCenter == null) {
            logicalCenter = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(SableEntityRotationCompat.getCoordinateSpace(reference), nominalWorldCenter);
        }

        // When an anchor entity can be resolved, its current position becomes the formation center.
        BaseCombatEntity centerAnchor = resolveFormationCenterAnchor(entities, nominalWorldCenter, ignoreCombatEntities);
        if (centerAnchor == null) {
            setFormationCenter(entities, logicalCenter);
            return nominalWorldCenter;
        }
        Vec3 anchorWorld = SableEntityRotationCompat.getEntityWorldPosition(centerAnchor);
        // The anchor's position is mapped through the anchor's own coordinate space, not the
        // reference entity's, before being shared with the whole group.
        Vec3 anchorLogical = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(SableEntityRotationCompat.getCoordinateSpace(centerAnchor), anchorWorld);
        setFormationCenter(entities, anchorLogical);
        return anchorWorld;
    }

    /**
     * Picks the entity whose position defines the formation center and keeps that choice stable
     * across calls. The first non-null anchor id stored on any entity is reused while that entity
     * is alive and, when combat entities are ignored, not in combat.
     */
    private static BaseCombatEntity resolveFormationCenterAnchor(
            Collection<BaseCombatEntity> entities,
            Vec3 nominalWorldCenter,
            boolean ignoreCombatEntities
    ) {
        if (entities == null || entities.isEmpty()) {
            return null;
        }

        UUID currentAnchorId = entities.stream()
                .filter(java.util.Objects::nonNull)
                .map(BaseCombatEntity::getFormationCenterAnchorId)
                .filter(java.util.Objects::nonNull)
                .findFirst()
                .orElse(null);

        BaseCombatEntity currentAnchor = null;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            // When no anchor id is stored, equals(null) is false for every entity, so this loop
            // selects nothing and the nearest-entity search below runs.
            if (!entity.getUUID().equals(currentAnchorId)) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            currentAnchor = entity;
            break;
        }

        // The new anchor is the eligible entity horizontally nearest the nominal center; if all
        // are excluded as in combat, the nearest living entity of any state is used, and null
        // results only when no entity is alive.
        if (currentAnchor == null) {
            Vec3 comparisonCenter = nominalWorldCenter != null
                    ? nominalWorldCenter
                    : calculateFormationWorldCenter(new ArrayList<>(entities), ignoreCombatEntities);
            currentAnchor = entities.stream()
                    .filter(java.util.Objects::nonNull)
                    .filter(LivingEntity::isAlive)
                    .filter(entity -> !ignoreCombatEntities || !shouldIgnoreForStageOneCenter(entity))
                    .min(Comparator.comparingDouble(entity ->
                            horizontalDistanceSqr(SableEntityRotationCompat.getEntityWorldPosition(entity), comparisonCenter)))
                    .orElseGet(() -> entities.stream()
                            .filter(java.util.Objects::nonNull)
                            .filter(LivingEntity::isAlive)
                            .min(Comparator.comparingDouble(entity ->
                                    horizontalDistanceSqr(SableEntityRotationCompat.getEntityWorldPosition(entity), comparisonCenter)))
                            .orElse(null));
        }

        // Every entity, dead ones included, gets the resolved id, or null when nothing was found,
        // so the next call starts from the same anchor.
        UUID resolvedAnchorId = currentAnchor == null ? null : currentAnchor.getUUID();
        for (BaseCombatEntity entity : entities) {
            if (entity != null) {
                entity.setFormationCenterAnchorId(resolvedAnchorId);
            }
        }
        return currentAnchor;
    }

    /**
     * Finds the living entity nearest the per-axis median of horizontal world positions. The
     * medians of x and z are taken separately, so with entities at x 0, 1, 2, 50 the median x is
     * 1.5 and the one far entity barely moves it, unlike a mean of 13.25.
     */
    private static BaseCombatEntity findSelectionDensityCenterEntity(List<BaseCombatEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return null;
        }

        // Positions are computed once and cached by UUID so the comparator below does not re-query
        // each entity.
        Map<UUID, Vec3> worldPositions = new HashMap<>();
        List<Double> xCoordinates = new ArrayList<>();
        List<Double> zCoordinates = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            Vec3 worldPosition = SableEntityRotationCompat.getEntityWorldPosition(entity);
            worldPositions.put(entity.getUUID(), worldPosition);
            xCoordinates.add(worldPosition.x);
            zCoordinates.add(worldPosition.z);
        }
        if (worldPositions.isEmpty()) {
            return null;
        }

        xCoordinates.sort(Double::compareTo);
        zCoordinates.sort(Double::compareTo);
        double medianX = medianCoordinate(xCoordinates);
        double medianZ = medianCoordinate(zCoordinates);

        return entities.stream()
                .filter(java.util.Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .filter(entity -> worldPositions.containsKey(entity.getUUID()))
                .min(Comparator
                        .comparingDouble((BaseCombatEntity entity) -> {
                            Vec3 position = worldPositions.get(entity.getUUID());
                            double dx = position.x - medianX;
                            double dz = position.z - medianZ;
                            return dx * dx + dz * dz;
                        })
                        .thenComparing(Entity::getUUID))
                .orElse(null);
    }

    /**
     * Expects a non-empty list sorted ascending; an empty list would throw on get. For [1, 2, 5,
     * 9] middle is 2 and the result is (2 + 5) * 0.5 = 3.5; for [1, 2, 5] it is the element at
     * index 1, 2.
     */
    private static double medianCoordinate(List<Double> sortedCoordinates) {
        int size = sortedCoordinates.size();
        int middle = size / 2;
        return size % 2 == 0
                ? (sortedCoordinates.get(middle - 1) + sortedCoordinates.get(middle)) * 0.5
                : sortedCoordinates.get(middle);
    }

    /**
     * Chooses, from parallel lists where slot i belongs to entity i, the slot whose block center
     * projected to world lies horizontally nearest the given world center, returning null when
     * inputs are missing, empty or of unequal length.
     */
    private static PlannedFormationCenter findPlannedFormationCenter(
            List<BaseCombatEntity> entities,
            List<BlockPos> positions,
            Level level,
            Object coordinateSpace,
            Vec3 worldCenter
    ) {
        if (entities == null || positions == null || level == null || worldCenter == null || entities.isEmpty() || entities.size() != positions.size()) {
            return null;
        }

        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE;
        UUID bestEntityId = null;
        Vec3 bestWorldPosition = null;
        for (int i = 0; i < entities.size(); i++) {
            BaseCombatEntity entity = entities.get(i);
            BlockPos position = positions.get(i);
            if (entity == null || position == null) {
                continue;
            }
            Vec3 slotWorld = SableEntityRotationCompat.projectPositionToWorld(level, coordinateSpace, Vec3.atCenterOf(position));
            double distance = horizontalDistanceSqr(slotWorld, worldCenter);
            UUID entityId = entity.getUUID();
            // Because && binds tighter than ||, an exact tie replaces the best only when the new
            // UUID is smaller, so equal distances resolve the same way in any order.
            if (distance < bestDistance || Double.compare(distance, bestDistance) == 0 && (bestEntityId == null || entityId.compareTo(bestEntityId) < 0)) {
                bestIndex = i;
                bestDistance = distance;
                bestEntityId = entityId;
                bestWorldPosition = slotWorld;
            }
        }
        return bestIndex < 0 ? null : new PlannedFormationCenter(entities.get(bestIndex), positions.get(bestIndex), bestWorldPosition);
    }

    /**
     * Ignores height, so entities stacked at different y on one column count as the same spot; a
     * null input yields Double.MAX_VALUE so it loses every min comparison.
     */
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        if (first == null || second == null) {
            return Double.MAX_VALUE;
        }
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    /**
     * Returns the world center a new command should use and records it as the queued logical
     * center. In queue mode a previously queued center is reused so chained commands build on the
     * last planned position rather than where the entities stand now.
     */
    private static Vec3 getFormationWorldCenterForCommand(
            List<BaseCombatEntity> entities,
            boolean ignoreCombatEntities,
            boolean queueMode
    ) {
        if (entities == null || entities.isEmpty()) {
            return Vec3.ZERO;
        }
        BaseCombatEntity reference = entities.stream()
                .filter(entity -> entity != null && entity.isAlive())
                .findFirst()
                .orElse(null);
        if (reference == null) {
            return Vec3.ZERO;
        }
        if (queueMode) {
            Vec3 queuedCenter = entities.stream()
                    .map(BaseCombatEntity::getQueuedFormationCenter)
                    .filter(java.util.Objects::nonNull)
                    .findFirst()
                    .orElse(null);
            if (queuedCenter != null) {
                return SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), queuedCenter);
            }
        } else {
            // Outside queue mode, a formation still moving toward its target supplies an estimate
            // of its current center, which replaces both the stored and queued centers.
            FormationStatus activeStatus = findActiveFormationStatus(entities);
            Vec3 estimatedWorldCenter = activeStatus == null
                    ? null
                    : activeStatus.estimateCurrentFormationWorldCenter(entities);
            if (estimatedWorldCenter != null) {
                Vec3 logicalCenter = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                        SableEntityRotationCompat.getCoordinateSpace(reference),
                        estimatedWorldCenter
                );
                setFormationCenter(entities, logicalCenter);
                setQueuedFormationCenter(entities, logicalCenter);
                return estimatedWorldCenter;
            }
        }

        // Falls through here when no queued center exists in queue mode or no active estimate is
        // available; this call also refreshes the stored logical center and anchor id.
        Vec3 worldCenter = getOrCreateFormationWorldCenter(entities, ignoreCombatEntities);

        // The queued center reuses the stored logical center, falling back to the mapped world center.
        Vec3 logicalCenter = entities.stream()
                .map(BaseCombatEntity::getFormationCenter)
                .filter(java.util.Objects::nonNull)
                .findFirst()
                .orElseGet(() -> SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                        SableEntityRotationCompat.getCoordinateSpace(reference),
                        worldCenter
                ));
        setQueuedFormationCenter(entities, logicalCenter);
        return worldCenter;
    }

    /**
     * Rebuilds the shared center of a combined formation from its components. Each component's own
     * center minus its stored offset, rotated by the facing yaw, is one estimate of the combined
     * center.
     */
    private static Vec3 getCombinedFormationWorldCenterForCommand(
            List<BaseCombatEntity> entities,
            boolean queueMode
    ) {
        List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
        if (activeEntities.isEmpty()) {
            return Vec3.ZERO;
        }

        BaseCombatEntity reference = activeEntities.get(0);
        if (queueMode) {
            Vec3 queuedCenter = reference.getQueuedCombinedFormationCenter();
            if (queuedCenter != null) {
                return SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), queuedCenter);
            }
        }

        float facingYaw = getCombinedFormationFacingYaw(activeEntities, false);
        Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(activeEntities);
        List<Vec3> reconstructedCenters = new ArrayList<>();
        for (List<BaseCombatEntity> component : components.values()) {
            if (component.isEmpty()) {
                continue;
            }
            BaseCombatEntity componentReference = component.get(0);
            Vec3 componentCenter = getFormationWorldCenterForCommand(component, false, false);
            reconstructedCenters.add(componentCenter.subtract(resolveCombinedComponentWorldOffset(componentReference, facingYaw)));
        }
        if (!reconstructedCenters.isEmpty()) {
            // Median x and z resist a component that has drifted: estimates at x 0, 1 and 100 give
            // 1, while y uses the mean.
            List<Double> xCoordinates = reconstructedCenters.stream().map(position -> position.x).sorted().toList();
            List<Double> zCoordinates = reconstructedCenters.stream().map(position -> position.z).sorted().toList();
            double averageY = reconstructedCenters.stream().mapToDouble(position -> position.y).average().orElse(0.0);
            return new Vec3(medianCoordinate(xCoordinates), averageY, medianCoordinate(zCoordinates));
        }

        // Used only when no component produced an estimate: a saved combined center is projected
        // to world, otherwise the selection density center of the active entities is taken.
        Vec3 savedCenter = reference.getCombinedFormationCenter();
        return savedCenter == null
                ? calculateSelectionDensityWorldCenter(activeEntities)
                : SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), savedCenter);
    }

    /**
     * Reads the yaw from the first living entity; the queued yaw is used while queueing or while
     * any formation is still moving, because that is the facing being travelled toward.
     */
    private static float getCombinedFormationFacingYaw(List<BaseCombatEntity> entities, boolean queueMode) {
        BaseCombatEntity reference = entities.stream()
                .filter(java.util.Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .findFirst()
                .orElse(null);
        if (reference == null) {
            return 0.0F;
        }
        boolean movementActive = findActiveFormationStatus(entities) != null;
        return queueMode || movementActive ? reference.getQueuedCombinedFormationFacingYaw() : reference.getCombinedFormationFacingYaw();
    }

    /**
     * Turns stored right and forward offsets into a world vector for the given facing. The right
     * vector is forward rotated a quarter turn on the horizontal plane: forward (0, 0, 1) gives
     * right (1, 0, 0), so offsets right 2 and forward 3 become (2, 0, 3).
     */
    private static Vec3 resolveCombinedComponentWorldOffset(BaseCombatEntity reference, float combinedFacingYaw) {
        Vec3 forward = getFormationForwardDirection(combinedFacingYaw);
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
        return right.scale(reference.getCombinedFormationOffsetRight()).add(forward.scale(reference.getCombinedFormationOffsetForward()));
    }

    /**
     * Each entity receives the center mapped into its own coordinate space, so members in
     * different spaces still share one world point; unlike the current-state setter, this writes
     * to entities without a combined formation too.
     */
    private static void setQueuedCombinedFormationState(Collection<BaseCombatEntity> entities, Vec3 worldCenter, float facingYaw) {
        for (BaseCombatEntity entity : entities) {
            if (entity == null) {
                continue;
            }
            entity.setQueuedCombinedFormationCenter(mapWorldPositionToEntitySpace(entity, worldCenter));
            entity.setQueuedCombinedFormationFacingYaw(facingYaw);
        }
    }

    /**
     * Stores for each living member of a combined formation its second-stage target as a logical
     * slot relative to the combined center and facing. prepareSecondStagePreliminaryTargets must
     * run before the per-entity reads so that getSecondStagePreliminaryTarget has targets to
     * return.
     */
    private static void updateCombinedFormationLogicalSlots(
            FormationStatus status,
            Collection<BaseCombatEntity> entities,
            Vec3 combinedCenterWorld,
            float facingYaw
    ) {
        if (status == null || entities == null || entities.isEmpty() || combinedCenterWorld == null) {
            return;
        }
        logCombinedFormationDebugSnapshot(
                "server_logical_slots_before source=" + status.getDebugSource()
                        + " center=" + combinedCenterWorld
                        + " facing=" + facingYaw,
                entities
        );
        status.prepareSecondStagePreliminaryTargets();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive() || !entity.hasCombinedFormation()) {
                continue;
            }
            BlockPos target = status.getSecondStagePreliminaryTarget(entity);
            if (target == null) {
                continue;
            }
            // The target block is taken at its center and projected from command space so the slot
            // is stored against a world position.
            Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entity.level(), Vec3.atCenterOf(target));
            entity.setCombinedFormationLogicalSlot(targetWorld, combinedCenterWorld, facingYaw);
        }
        logCombinedFormationDebugSnapshot(
                "server_logical_slots_after source=" + status.getDebugSource()
                        + " center=" + combinedCenterWorld
                        + " facing=" + facingYaw,
                entities
        );
    }

    /**
     * Only entities with a combined formation get the current center and yaw, each mapped into
     * that entity's own coordinate space.
     */
    private static void setCurrentCombinedFormationState(Collection<BaseCombatEntity> entities, Vec3 worldCenter, float facingYaw) {
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.hasCombinedFormation()) {
                continue;
            }
            entity.setCombinedFormationCenter(mapWorldPositionToEntitySpace(entity, worldCenter));
            entity.setCombinedFormationFacingYaw(facingYaw);
        }
    }

    /**
     * Returns the status of the first living entity whose formation exists and has not reached its
     * target, or null when none is moving.
     */
    private static FormationStatus findActiveFormationStatus(Collection<BaseCombatEntity> entities) {
        if (entities == null) {
            return null;
        }
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            FormationStatus status = getFormationStatus(entity.getFormationUUID());
            if (status != null && !status.hasTargetReached()) {
                return status;
            }
        }
        return null;
    }

    /**
     * A null center leaves existing values untouched rather than clearing them.
     */
    private static void setFormationCenter(Collection<BaseCombatEntity> entities, Vec3 logicalCenter) {
        if (entities == null || logicalCenter == null) {
            return;
        }
        for (BaseCombatEntity entity : entities) {
            if (entity != null) {
                entity.setFormationCenter(logicalCenter);
            }
        }
    }

    /**
     * Returns the first anchor id stored on any entity, or null when none has one.
     */
    private static UUID getFormationCenterAnchorId(Collection<BaseCombatEntity> entities) {
        if (entities == null) {
            return null;
        }
        return entities.stream()
                .filter(java.util.Objects::nonNull)
                .map(BaseCombatEntity::getFormationCenterAnchorId)
                .filter(java.util.Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private static void setQueuedFormationCenter(Collection<BaseCombatEntity> entities, Vec3 logicalCenter) {
        if (entities == null || logicalCenter == null) {
            return;
        }
        for (BaseCombatEntity entity : entities) {
            if (entity != null) {
                entity.setQueuedFormationCenter(logicalCenter);
            }
        }
    }

    /**
     * The queued center is the block's center, so block (3, 64, -2) is stored as (3.5, 64.5,
     * -1.5).
     */
    private static void setQueuedFormationCenterFromCommandPosition(Collection<BaseCombatEntity> entities, BlockPos centerPos) {
        if (centerPos == null || entities == null || entities.isEmpty()) {
            return;
        }
        setQueuedFormationCenter(entities, Vec3.atCenterOf(centerPos));
    }

    /**
     * Returns the coordinate space shared by all counted entities, compared by reference, or null
     * when they differ. Eligible entities are tried first; only when none qualifies are all living
     * entities compared, and null also results when no entity is alive.
     */
    private static Object resolveFirstStageCoordinateSpace(List<BaseCombatEntity> entities, boolean ignoreCombatEntities) {
        Object commonCoordinateSpace = null;
        boolean initialized = false;
        boolean counted = false;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            if (ignoreCombatEntities && shouldIgnoreForStageOneCenter(entity)) {
                continue;
            }
            Object coordinateSpace = SableEntityRotationCompat.getCoordinateSpace(entity);
            if (!initialized) {
                commonCoordinateSpace = coordinateSpace;
                initialized = true;
            } else if (commonCoordinateSpace != coordinateSpace) {
                return null;
            }
            counted = true;
        }
        if (counted) {
            return commonCoordinateSpace;
        }

        initialized = false;
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            Object coordinateSpace = SableEntityRotationCompat.getCoordinateSpace(entity);
            if (!initialized) {
                commonCoordinateSpace = coordinateSpace;
                initialized = true;
            } else if (commonCoordinateSpace != coordinateSpace) {
                return null;
            }
        }
        return initialized ? commonCoordinateSpace : null;
    }

    /**
     * BlockPos.containing floors each mapped coordinate, so a mapped x of -0.2 becomes block -1.
     */
    private static BlockPos mapWorldPositionToBlockPos(Object coordinateSpace, Vec3 worldPosition) {
        Vec3 mapped = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(coordinateSpace, worldPosition);
        return BlockPos.containing(mapped);
    }

    /**
     * Null and dead entities are treated as ignored as well, so callers that only pass this test
     * still exclude them.
     */
    private static boolean shouldIgnoreForStageOneCenter(BaseCombatEntity entity) {
        if (entity == null || !entity.isAlive()) {
            return true;
        }
        return isEntityInCombat(entity);
    }

    /**
     * Converts the horizontal direction from one block to another into a yaw in [0, 360). atan2
     * gives the angle from +X, and 90 is subtracted; a target one block toward +Z gives 90 - 90 =
     * 0, and one block toward +X gives -90, which wraps to 270.
     */
    public static float getYawFromPositions(BlockPos currentCenterPos, BlockPos targetPos) {
        double deltaX = targetPos.getX() - currentCenterPos.getX();
        double deltaZ = targetPos.getZ() - currentCenterPos.getZ();

        double yawRadians = Math.atan2(deltaZ, deltaX);

        double yawDegrees = Math.toDegrees(yawRadians);

        double minecraftYaw = (yawDegrees - 90.0) % 360.0;
        if (minecraftYaw < 0) {
            minecraftYaw += 360.0;
        }

        minecraftYaw = (minecraftYaw % 360.0 + 360.0) % 360.0;

        return (float) minecraftYaw;
    }

    /**
     * Passes the first entity of the list as the extra argument, or null when the list is null or
     * empty.
     */
    public static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities, Level level, String formationType, float yaw) {
        return getFormationPositions(center, entities, level, formationType, yaw, entities == null || entities.isEmpty() ? null : entities.get(0));
    }

}
