/*
 * Keeps a process-wide registry of formation statuses, keyed by random UUIDs, which are created
 * when a group of combat entities gets a move order. Entity movement code then polls these
 * statuses through static queries: target reached, second stage released, shared minimum speed,
 * and pursuit unlock. An unknown or pruned id reads as reached, released or unlocked, so callers
 * that poll it carry on instead of waiting. Separate groups can also be merged into one combined
 * formation. Each component's offset and relative yaw are recorded against a density center and a
 * requested facing, and the merge can later be dissolved back into fresh per-component groups. The
 * registry drops prunable statuses on every creation and is capped by creation age.
 */
package minelio.hundred_years_war.main.entity.utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.pathing.DispersedMoveTargets;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {
    /**
     * Concurrent map from formation id to status. Entries leave it through pruning, clearFormation
     * or clearAllFormations.
     */
    private static Map<UUID, FormationStatus> formations = new ConcurrentHashMap<>();
    /**
     * Every removal path in this class drops the same id from this map as well, so a reused or
     * recreated id starts without an old count.
     *
     * Counts set-facing slot log lines per formation UUID; merge on a ConcurrentHashMap keeps the
     * count atomic when several threads log for the same formation.
     */
    private static final Map<UUID, Integer> setFacingSlotLogCounts = new ConcurrentHashMap<>();
    /**
     * Once the registry exceeds this size, pruning trims it down to TARGET_RETAINED_FORMATIONS in
     * one batch. For example, 1025 entries lose the 257 oldest, so trimming does not run again on
     * each of the next creations.
     */
    private static final int MAX_RETAINED_FORMATIONS = 1024;
    private static final int TARGET_RETAINED_FORMATIONS = 768;
    /**
     * Creation counter used as the age key for size-limited pruning. It is handed out by
     * nextFormationSequence and reset to zero by clearAllFormations.
     */
    private static long nextFormationSequence = 0L;
    /**
     * Target of the most recent move call, cleared by clearAllFormations.
     *
     * 最近一次组合编队转向时的编队中心位置
     *
     * Shared by every caller in the process. A plain drag sets it to the chosen center block, and
     * a combined drag sets it to the block containing the combined axis center.
     *
     * 最后一次编队的位置
     */
    private static BlockPos lastPos;

    /**
     * Only reset here, by clearAllFormations.
     *
     * Written only by the setFacing paths of formAtWorldCenter, which set it to the world center
     * they formed around.
     */
    private static Vec3 lastSetFacingWorldCenter;
    public static final double FIRST_STAGE_SPEED_MULTIPLIER = 1.2;
    private static final double FIRST_STAGE_MIN_ESTIMATED_TRAVEL_TICKS = 40.0;
    private static final double FIRST_STAGE_FORMATION_DIAGONAL_BUFFER_MULTIPLIER = 1.5;
    private static final double FIRST_STAGE_TIMEOUT_BUFFER_MULTIPLIER = 1.5;
    private static final int FIRST_STAGE_MIN_TIMEOUT_TICKS = 20;
    private static final double FIRST_STAGE_CENTER_FORWARD_OFFSET_BLOCKS = 0.5;

    /**
     * Single-stage formation that counts combat entities in stage one.
     */
    public static UUID createNewFormation(List<BaseCombatEntity> entities){
        return createNewFormation(entities, false);
    }

    public static UUID createNewFormation(List<BaseCombatEntity> entities, boolean ignoreCombatEntitiesInStageOne) {
        return createNewFormation(entities, ignoreCombatEntitiesInStageOne, false);
    }

    /**
     * Reached only through the public overloads, which always pass false for twoStageMovement. The
     * formation size is the list size as given, without filtering out dead or duplicate entries.
     */
    private static UUID createNewFormation(List<BaseCombatEntity> entities,
                                           boolean ignoreCombatEntitiesInStageOne,
                                           boolean twoStageMovement) {
        // The first pass only removes prunable statuses and skips the age cap, so stale entries
        // are freed before the new one is counted.
        pruneFormationStatusesIfNeeded(false);
        UUID formationId = UUID.randomUUID();
        FormationStatus status = new FormationStatus(
                entities,
                ignoreCombatEntitiesInStageOne,
                twoStageMovement,
                nextFormationSequence()
        );
        status.setFormationSize(entities.size());
        formations.put(formationId, status);
        // Clears any log count left under this id, so the new formation starts from zero.
        setFacingSlotLogCounts.remove(formationId);
        // The new status carries the highest sequence and at least 768 entries are always kept, so
        // the age cap can never evict the formation just created.
        pruneFormationStatusesIfNeeded(true);
        return formationId;
    }

    /**
     * Synchronized on the class so concurrent creators never get the same value. It returns the
     * current value and then increments, so the first formation gets 0.
     */
    private static synchronized long nextFormationSequence() {
        return nextFormationSequence++;
    }

    /**
     * Runs two passes. The first always drops null or prunable statuses. The second, only when
     * enforceSizeLimit is true, evicts by age once the map is over MAX_RETAINED_FORMATIONS.
     */
    private static void pruneFormationStatusesIfNeeded(boolean enforceSizeLimit) {
        if (formations.isEmpty()) {
            return;
        }

        // Each status removed here also loses its log count, keeping both maps in step.
        formations.entrySet().removeIf(entry -> {
            FormationStatus status = entry.getValue();
            if (status == null || status.isPrunable()) {
                setFacingSlotLogCounts.remove(entry.getKey());
                return true;
            }
            return false;
        });

        // With 1024 or fewer entries left after the first pass, nothing is evicted by age.
        if (!enforceSizeLimit || formations.size() <= MAX_RETAINED_FORMATIONS) {
            return;
        }

        // Drop the oldest formations until only the target count remains.
        List<Map.Entry<UUID, FormationStatus>> oldestStatuses = new ArrayList<>(formations.entrySet());
        // A snapshot sorted by ascending creation sequence puts the oldest formations first.
        oldestStatuses.sort(Comparator.comparingLong(entry -> entry.getValue().getCreationSequence()));
        // For example, 1030 entries give a removeCount of 262. The loop is also bounded by the
        // snapshot size in case the live map changed after the snapshot was taken.
        int removeCount = formations.size() - TARGET_RETAINED_FORMATIONS;
        for (int i = 0; i < removeCount && i < oldestStatuses.size(); i++) {
            UUID formationId = oldestStatuses.get(i).getKey();
            formations.remove(formationId);
            setFacingSlotLogCounts.remove(formationId);
        }
    }

    /**
     * Resets all shared state, including the sequence counter, so ages restart from zero.
     */
    public static void clearAllFormations() {
        formations.clear();
        setFacingSlotLogCounts.clear();
        nextFormationSequence = 0L;
        lastPos = null;
        lastSetFacingWorldCenter = null;
    }

    /**
     * The null check matters because ConcurrentHashMap.get throws on a null key.
     */
    public static FormationStatus getFormationStatus(UUID formationId) {
        if (formationId == null) {
            return null;
        }
        return formations.get(formationId);
    }

    /**
     * Unknown formations count as unlocked, so pursuit is never blocked by a missing status.
     */
    public static boolean isMoveAttackPursuitUnlocked(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        return status == null || status.isMoveAttackPursuitUnlocked();
    }

    public static void unlockMoveAttackPursuit(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.unlockMoveAttackPursuit();
        }
    }

    /**
     * formationId must be non-null, since ConcurrentHashMap rejects null keys.
     */
    public static void clearFormation(UUID formationId) {
        formations.remove(formationId);
        setFacingSlotLogCounts.remove(formationId);
    }

    /**
     * Merges two or more existing groups into one combined formation facing facingYaw. Returns
     * false when no live entities remain or when they form fewer than two components, and in that
     * case nothing is changed.
     */
    public static boolean createCombinedFormation(List<BaseCombatEntity> entities, float facingYaw) {
        List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
        if (activeEntities.isEmpty()) {
            return false;
        }
        logCombinedFormationDebugSnapshot("server_create_combined_before facing=" + facingYaw, activeEntities);

        // Components keep first-seen order; see collectCombinedFormationComponents for how each
        // entity's component key is chosen.
        Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(activeEntities);
        if (components.size() < 2) {
            return false;
        }

        // Entities already in a combined formation contribute their logical slot position (with
        // their actual y), so re-combining keeps the intended layout rather than drifted actual
        // positions.
        Map<UUID, Vec3> sourcePositions = captureCombinedLayoutSourcePositions(activeEntities);
        // The combined center is computed from those source positions, not from the live ones.
        Vec3 combinedCenterWorld = calculateDensityWorldCenter(sourcePositions.values());
        Vec3 forward = getFormationForwardDirection(facingYaw);
        // Forward rotated a quarter turn about the vertical axis. For example, forward (0,0,1)
        // gives right (1,0,0).
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);

        FormationCombatStrategy.normalizeAtGrouping(activeEntities);
        // One id is shared by every component of this merge, while each component keeps its own
        // key as component id.
        UUID combinedFormationId = UUID.randomUUID();
        for (Map.Entry<UUID, List<BaseCombatEntity>> entry : components.entrySet()) {
            List<BaseCombatEntity> componentEntities = entry.getValue();
            // Without an anchor, the component center falls back to the density center of the
            // component's own source positions.
            BaseCombatEntity componentAnchor = resolveFormationCenterAnchor(componentEntities, null, false);
            Vec3 componentCenterWorld = componentAnchor == null
                    ? calculateDensityWorldCenter(componentEntities.stream()
                    .map(entity -> sourcePositions.get(entity.getUUID()))
                    .filter(Objects::nonNull)
                    .toList())
                    : sourcePositions.getOrDefault(componentAnchor.getUUID(),
                    SableEntityRotationCompat.getEntityWorldPosition(componentAnchor));
            // The component center's offset is projected onto both axes. For example, a center at
            // (0,y,0), a component at (3,y,4) and forward (0,0,1) give offsetRight 3 and
            // offsetForward 4.
            Vec3 offset = componentCenterWorld.subtract(combinedCenterWorld);
            double offsetRight = offset.dot(right);
            double offsetForward = offset.dot(forward);
            float componentFacingYaw = resolveCurrentFormationFacingYaw(componentEntities);
            // Wrapped into the -180 to 180 range. For example, a component at 350 with facing 10
            // gives 340, which wraps to -20.
            float relativeFacingYaw = Mth.wrapDegrees(componentFacingYaw - facingYaw);
            for (BaseCombatEntity entity : componentEntities) {
                // The combined center is mapped per entity, because each entity may live in its
                // own coordinate space.
                Vec3 logicalCenter = mapWorldPositionToEntitySpace(entity, combinedCenterWorld);
                entity.assignCombinedFormation(
                        combinedFormationId,
                        entry.getKey(),
                        offsetRight,
                        offsetForward,
                        relativeFacingYaw,
                        logicalCenter,
                        facingYaw
                );
                Vec3 sourcePosition = sourcePositions.get(entity.getUUID());
                // Every sanitized entity has a captured position, so this guard only skips an
                // entity missing from the map.
                if (sourcePosition != null) {
                    entity.setCombinedFormationLogicalSlot(sourcePosition, combinedCenterWorld, facingYaw);
                }
            }
        }

        FormationCombatStrategy.rememberFormation(activeEntities);

        logCombinedFormationDebugSnapshot("server_create_combined_after facing=" + facingYaw, activeEntities);

        return true;
    }

    /**
     * Splits combined formations back into their components. Returns true if at least one entity
     * had a combined formation to clear; null or empty input returns false.
     */
    public static boolean dissolveCombinedFormations(Collection<BaseCombatEntity> entities) {
        if (entities == null || entities.isEmpty()) {
            return false;
        }

        // Members of the same original component get one shared fresh group id.
        record ComponentGroup(Level level, UUID owner, UUID combined, UUID component) {}
        Map<ComponentGroup, UUID> detachedGroups = new HashMap<>();
        List<BaseCombatEntity> detached = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.hasCombinedFormation()) {
                continue;
            }
            UUID underlying = entity.getFormationGroupId();
            if (underlying != null && FormationTypes.isActive(entity.getFormationType())) {
                ComponentGroup component = new ComponentGroup(
                        entity.level(), entity.getOwnerUUID(), entity.getCombinedFormationId(), underlying);
                // The slot order is read before the group id changes and written back afterwards,
                // so the member ends up with the order it had.
                int slotOrder = entity.getFormationSlotOrder();
                entity.setFormationGroupId(detachedGroups.computeIfAbsent(component, ignored -> UUID.randomUUID()));
                entity.setFormationSlotOrder(slotOrder);
            }
            // Entities without an active formation type or group still lose their combined state;
            // they just get no new group id.
            entity.clearCombinedFormation();
            detached.add(entity);
        }
        FormationCombatStrategy.rememberFormation(detached);
        return !detached.isEmpty();
    }

    private static List<BaseCombatEntity> regularFormationMembers(Collection<BaseCombatEntity> entities) {
        return new ArrayList<>(sanitizeActiveEntities(entities).stream()
                .filter(entity -> !(entity instanceof IPuppet))
                .toList());
    }

    /**
     * Null-safe filter that keeps live, distinct entities and returns an unmodifiable list. Null
     * input gives an empty list.
     */
    private static List<BaseCombatEntity> sanitizeActiveEntities(Collection<BaseCombatEntity> entities) {
        if (entities == null) {
            return Collections.emptyList();
        }
        return entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .distinct()
                .toList();
    }

    /**
     * Does nothing unless combined-formation debugging is enabled. Otherwise it logs one summary
     * line plus per-entity lines for at most 128 entities.
     */
    public static void logCombinedFormationDebugSnapshot(String event, Collection<BaseCombatEntity> entities) {
        if (!HywLogger.ENABLE_COMBINED_FORMATION_DEBUG) {
            return;
        }
        // Sorting by UUID keeps entity order stable, so client and server logs for the same group
        // line up.
        List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities).stream()
                .sorted(Comparator.comparing(Entity::getUUID))
                .toList();
        if (activeEntities.isEmpty()) {
            HywLogger.combinedFormationInfo(HywLogger.LOGGER, "CombinedFormationDebug | event={} entities=0", event);
            return;
        }

        // The layout is built at the origin with fixed vectors, so its shape fingerprint depends
        // on the entities' relative arrangement and can be compared across events and sides.
        float sourceFacingYaw = DraggedFormationLayout.resolvePreservedSourceFacingYaw(activeEntities);
        DraggedFormationLayout.Layout normalizedLayout = DraggedFormationLayout.createPreservingRelativePositions(
                activeEntities,
                Vec3.ZERO,
                new Vec3(2.0, 0.0, 0.0),
                sourceFacingYaw
        );
        long shapeFingerprint = DraggedFormationLayout.calculateRigidShapeFingerprint(normalizedLayout);
        Set<UUID> combinedFormationIds = activeEntities.stream()
                .map(BaseCombatEntity::getCombinedFormationId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<UUID> componentIds = activeEntities.stream()
                .map(BaseCombatEntity::getCombinedFormationComponentId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The side is taken from the first entity, so the list is assumed to come from one level.
        String side = activeEntities.get(0).level().isClientSide ? "client" : "server";

        HywLogger.combinedFormationInfo(
                HywLogger.LOGGER,
                "CombinedFormationDebug | event={} side={} entities={} combinedIds={} components={} sourceYaw={} shape={}",
                event,
                side,
                activeEntities.size(),
                combinedFormationIds,
                componentIds,
                sourceFacingYaw,
                Long.toUnsignedString(shapeFingerprint, 16)
        );

        // Per-entity detail is capped at 128 lines, and the number left out is reported
        // afterwards.
        int detailCount = Math.min(activeEntities.size(), 128);
        for (int i = 0; i < detailCount; i++) {
            BaseCombatEntity entity = activeEntities.get(i);
            FormationStatus status = getFormationStatus(entity.getFormationUUID());
            HywLogger.combinedFormationInfo(
                    HywLogger.LOGGER,
                    "CombinedFormationDebugEntity | event={} entity={} combined={} component={} group={} type={} logicalSlot={} logicalCenter={} logicalYaw={} combinedCenter={} combinedYaw={} offsetRight={} offsetForward={} relativeYaw={} actual={} moveFormation={} moveSource={}",
                    event,
                    entity.getUUID(),
                    entity.getCombinedFormationId(),
                    entity.getCombinedFormationComponentId(),
                    entity.getFormationGroupId(),
                    entity.getFormationType(),
                    entity.getCombinedFormationLogicalWorldPosition(),
                    entity.getCombinedFormationLogicalWorldCenter(),
                    entity.getCombinedFormationLogicalFacingYaw(),
                    entity.getCombinedFormationCenter(),
                    entity.getCombinedFormationFacingYaw(),
                    entity.getCombinedFormationOffsetRight(),
                    entity.getCombinedFormationOffsetForward(),
                    entity.getCombinedFormationRelativeFacingYaw(),
                    SableEntityRotationCompat.getEntityWorldPosition(entity),
                    entity.getFormationUUID(),
                    status == null ? "" : status.getDebugSource()
            );
        }
        if (detailCount < activeEntities.size()) {
            HywLogger.combinedFormationInfo(
                    HywLogger.LOGGER,
                    "CombinedFormationDebug | event={} omittedEntityDetails={}",
                    event,
                    activeEntities.size() - detailCount
            );
        }
    }

    /**
     * Also disabled unless debugging is on. A null layout logs null for center and axes, and a
     * null entity collection logs zero entities.
     */
    public static void logCombinedFormationDebugLayout(String event,
                                                       Collection<BaseCombatEntity> entities,
                                                       DraggedFormationLayout.Layout layout) {
        if (!HywLogger.ENABLE_COMBINED_FORMATION_DEBUG) {
            return;
        }
        HywLogger.combinedFormationInfo(
                HywLogger.LOGGER,
                "CombinedFormationDebugLayout | event={} entities={} center={} forward={} lateral={} shape={}",
                event,
                entities == null ? 0 : entities.size(),
                layout == null ? null : layout.axisCenter(),
                layout == null ? null : layout.forward(),
                layout == null ? null : layout.lateral(),
                Long.toUnsignedString(DraggedFormationLayout.calculateRigidShapeFingerprint(layout), 16)
        );
    }

    /**
     * Component key rule: an entity fully in a combined formation (both ids set) uses its
     * component id. Otherwise it uses its formation group id when its type is active, and
     * otherwise its own UUID, which makes it a component of one. Dead and null entities are
     * skipped.
     */
    private static Map<UUID, List<BaseCombatEntity>> collectCombinedFormationComponents(Collection<BaseCombatEntity> entities) {
        Map<UUID, List<BaseCombatEntity>> components = new LinkedHashMap<>();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            UUID componentId = entity.getCombinedFormationComponentId();
            if (entity.getCombinedFormationId() == null || componentId == null) {
                UUID formationGroupId = entity.getFormationGroupId();
                componentId = formationGroupId != null && FormationTypes.isActive(entity.getFormationType())
                        ? formationGroupId
                        : entity.getUUID();
            }
            components.computeIfAbsent(componentId, ignored -> new ArrayList<>()).add(entity);
        }
        return components;
    }

    private static Vec3 calculateSelectionDensityWorldCenter(Collection<BaseCombatEntity> entities) {
        return calculateDensityWorldCenter(entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .map(SableEntityRotationCompat::getEntityWorldPosition)
                .toList());
    }

    /**
     * Returns UUID to position in input order, using the logical slot's x and z when the entity
     * has one and its actual y in every case.
     */
    private static Map<UUID, Vec3> captureCombinedLayoutSourcePositions(Collection<BaseCombatEntity> entities) {
        Map<UUID, Vec3> positions = new LinkedHashMap<>();
        for (BaseCombatEntity entity : entities) {
            if (entity == null || !entity.isAlive()) {
                continue;
            }
            Vec3 actualPosition = SableEntityRotationCompat.getEntityWorldPosition(entity);
            Vec3 logicalPosition = entity.hasCombinedFormation()
                    ? entity.getCombinedFormationLogicalWorldPosition()
                    : null;
            positions.put(entity.getUUID(), logicalPosition == null
                    ? actualPosition
                    : new Vec3(logicalPosition.x, actualPosition.y, logicalPosition.z));
        }
        return positions;
    }

    /**
     * x and z are collected and sorted before medianCoordinate reads them, while y is the plain
     * mean. Null positions are skipped, and an empty or all-null input returns Vec3.ZERO.
     */
    private static Vec3 calculateDensityWorldCenter(Iterable<Vec3> positions) {
        List<Double> xCoordinates = new ArrayList<>();
        List<Double> zCoordinates = new ArrayList<>();
        double ySum = 0.0;
        int count = 0;
        for (Vec3 position : positions) {
            if (position == null) {
                continue;
            }
            xCoordinates.add(position.x);
            zCoordinates.add(position.z);
            ySum += position.y;
            count++;
        }
        if (count == 0) {
            return Vec3.ZERO;
        }
        xCoordinates.sort(Double::compareTo);
        zCoordinates.sort(Double::compareTo);
        return new Vec3(
                medianCoordinate(xCoordinates),
                ySum / (double) count,
                medianCoordinate(zCoordinates)
        );
    }

    /**
     * Maps a world position into the entity's own coordinate space via SableEntityRotationCompat.
     */
    private static Vec3 mapWorldPositionToEntitySpace(BaseCombatEntity entity, Vec3 worldPosition) {
        return SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                SableEntityRotationCompat.getCoordinateSpace(entity),
                worldPosition
        );
    }

    /**
     * An unknown formation counts as having reached its target.
     */
    public static boolean targetReachAll(UUID formationId){
        FormationStatus status = getFormationStatus(formationId);
        return status == null || status.isTargetReached();
    }

    public static void clearTargetReached(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.clearTargetReached();
        }
    }

    public static void setFormationSize(UUID formationId, int size) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.setFormationSize(size);
        }
    }

    public static void markEntityReady(UUID formationId, BaseCombatEntity entity) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.markEntityReady(entity);
        }
    }

    /**
     * Returns false when the formation is unknown; otherwise it returns whatever the status
     * reports.
     */
    public static boolean markEntityStuckInFirstStage(UUID formationId, BaseCombatEntity entity) {
        FormationStatus status = getFormationStatus(formationId);
        return status != null && status.markEntityStuckInFirstStage(entity);
    }

    public static void clearEntityStuckInFirstStage(UUID formationId, BaseCombatEntity entity) {
        FormationStatus status = getFormationStatus(formationId);
        if (status != null) {
            status.clearEntityStuckInFirstStage(entity);
        }
    }

    /**
     * True when the formation is unknown or its second stage has been released.
     */
    public static boolean FormationReadyAll(UUID formationId) {
        FormationStatus status = getFormationStatus(formationId);
        return status == null || status.isSecondStageReleased();
    }

    /**
     * Unknown formations are ignored; otherwise the status decides from gameTime whether stage one
     * ends.
     */
    public static void tryFinishFirstStageOnTimeout(UUID formationId, long gameTime) {
        FormationStatus status = getFormationStatus(formationId);
        if (status == null) {
            return;
        }
        status.tryFinishFirstStageOnTimeout(gameTime);
    }

    /**
     * Without a status, the fallback speed is used with a floor of 0.01. For example, a fallback
     * of 0 or -1 becomes 0.01.
     */
    public static double getActiveFormationMinSpeed(UUID formationId, double fallbackSpeed, long gameTime, boolean ignoreCombatEntities) {
        FormationStatus status = getFormationStatus(formationId);
        if (status == null) {
            return Math.max(fallbackSpeed, 0.01);
        }
        return status.getOrComputeActiveMinSpeed(gameTime, fallbackSpeed, ignoreCombatEntities);
    }

    /**
     * Only priority 3 ignores combat entities when the shared speed is chosen.
     */
    public static boolean shouldIgnoreCombatEntitiesForPriority(int priority) {
        return priority == 3;
    }

    /**
     * While a move-attack command is active, its own rule alone decides. Otherwise the entity is
     * in combat if it has a target flag or a live HYW target.
     */
    public static boolean isEntityInCombat(BaseCombatEntity entity) {
        if (entity == null || !entity.isAlive()) {
            return false;
        }
        if (entity.isMoveAttackCommandActive()) {
            return entity.shouldCountCurrentTargetAsMoveAttackCombat();
        }
        if (entity.getHasTarget()) {
            return true;
        }
        return entity.getHywTarget() != null && entity.getHywTarget().isAlive();
    }

    /**
     * Resolution order: a HorseRider on a horse uses its mounted speed, any other rider uses the
     * horse's base speed, and everyone else uses their own base speed. getBaseValue ignores
     * attribute modifiers. Dead entities and those missing the attribute get 0.01.
     */
    public static double getEntityFormationSpeed(BaseCombatEntity entity) {
        if (entity == null || !entity.isAlive()) {
            return 0.01;
        }
        if (entity instanceof HorseRider horseRider) {
            if (entity.getVehicle() instanceof AbstractHorse mount) {
                return horseRider.getMountedSpeed(mount);
            }
        }
        if (entity.getVehicle() instanceof AbstractHorse mount) {
            if (mount.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
                return mount.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
            }
            return 0.01;
        }
        if (entity.getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            return entity.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
        }
        return 0.01;
    }

    /**
     * Null or empty lists do nothing. Otherwise a fresh formation is created for the whole list on
     * every call, and the entities are sent to targetPos under it.
     */
    public static void move(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode){
        if (entities == null || entities.isEmpty()){
            return;
        }
        // Queue mode is only on while the formation is created and the move is issued, because it
        // is switched off for every entity afterwards.
        if (queueMode){
            for (int i = 0; i < entities.size(); i++){
                entities.get(i).setQueueMode(true);
            }
        }
        UUID formationId = createNewFormation(entities);

        moveEntitiesTo(priority, entities, targetPos, formationId);

        for (BaseCombatEntity entity : entities) {
            entity.setQueueMode(false);
            // The arrival distance goes back to each entity's default after every move, discarding
            // any override.
            entity.setArrivalDistance(entity.getDefaultArrivalDistance());
        }
        lastPos = targetPos;
    }

	/*
	 * Dispatches move and turn commands for combat units. moveByFormationGroups records each entity's
	 * queued goals, then hands off to the dispatcher. The dispatcher first sends moored galleys
	 * through plain move. It then sends combined-formation members through a per-component two-stage
	 * plan and regular formation groups through formMove with parallel offsets. Any other unit gets an
	 * individual move. Only goals that appeared during the call are then tagged with the original
	 * command position. faceCombinedFormationByYaw turns a combined formation in place, issuing one
	 * formation per component, and all components share one completion tracker.
	 */
	/*
	 * Stateless apart from the static lastPos, so calls from any caller share that one field.
	 */

	/**
	 * 一个组合编队在本次移动命令中的目标、第一阶段中心和朝向。
	 *
	 * Plan of a combined move: all members, members grouped by formation UUID, the target block
	 * and its world point, the stage-one world centre and the facing yaw.
	 */
	private record CombinedFormationMovePlan(List<BaseCombatEntity> entities,
			Map<UUID, List<BaseCombatEntity>> components, BlockPos targetPos, Vec3 targetWorld,
			Vec3 stageOneWorldCenter, float facingYaw) {}

	/**
	 * 将实体按编队 ID 分组后分别执行移动逻辑，未编队实体，或者没有形成有效编队（实体少于2）的实体单独执行移动逻辑
	 *
	 * @param entities 需要按编队规则移动的实体列表
	 * @param targetPos 目标位置
	 * @param priority 命令优先级
	 * @param queueMode 是否追加到命令队列
	 */
	public static void moveByFormationGroups(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode) {
		// A null or empty list, or a missing target, leaves every entity's goal queue untouched.
		if (entities == null || entities.isEmpty() || targetPos == null) {
			return;
		}

		// An identity-based set compares goals by reference, so a new goal is detected even if it
		// equals an older one.
		Set<Goal> previousGoals = Collections.newSetFromMap(new IdentityHashMap<>());
		for (BaseCombatEntity entity : entities) {
			if (entity == null) {
				continue;
			}
			// The snapshot must be taken before dispatching, because dispatch appends to or
			// replaces these same queues.
			entity.getGoalQueue().forEach(command -> previousGoals.add(command.goal));
		}

		dispatchMoveByFormationGroups(entities, targetPos, priority, queueMode);

		// 只给本次命令新加入的移动目标记录原始命令位置
		for (BaseCombatEntity entity : entities) {
			if (entity == null) {
				continue;
			}
			entity.getGoalQueue().forEach(command -> {
				// Goals that existed before this call keep whatever command position they were
				// given earlier.
				if (previousGoals.contains(command.goal)) {
					return;
				}
				// Every new move goal records the shared targetPos, not the per-group offset
				// target that formMove received.
				if (command.goal instanceof MoveToBlockGoal move) {
					move.setRequestedCommandPosition(targetPos);
				} else if (command.goal instanceof FormMoveGoal move) {
					move.setRequestedCommandPosition(targetPos);
				}
			});
		}
	}

	private static void dispatchMoveByFormationGroups(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode) {
		if (entities == null || entities.isEmpty() || targetPos == null) {
			return;
		}

		// Moored galleys are moved individually and removed; the returned list comes from
		// Stream.toList and is only read afterwards.
		entities = moveConnectedHulls(entities, targetPos, priority, queueMode);
		if (entities.isEmpty()) {
			return;
		}

		Map<UUID, List<BaseCombatEntity>> combinedFormationGroups = new LinkedHashMap<>();
		List<BaseCombatEntity> regularEntities = new ArrayList<>();

		for (BaseCombatEntity entity : entities) {
			// Null entries are dropped here, so every later list holds only non-null entities.
			UUID combinedFormationId = entity == null ? null : entity.getCombinedFormationId();
			if (combinedFormationId != null) {
				// LinkedHashMap keeps groups in first-seen order, so combined groups are planned
				// in input order.
				combinedFormationGroups.computeIfAbsent(combinedFormationId, ignored -> new ArrayList<>()).add(entity);
				continue;
			}
			if (entity != null) {
				regularEntities.add(entity);
			}
		}

		if (!combinedFormationGroups.isEmpty()) {
			moveCombinedFormationGroups(new ArrayList<>(combinedFormationGroups.values()), targetPos, priority, queueMode);
		}

		if (regularEntities.isEmpty()) {
			return;
		}
		entities = regularEntities;

		Map<UUID, List<BaseCombatEntity>> formationGroups = new LinkedHashMap<>();
		List<BaseCombatEntity> ungrouped = new ArrayList<>();

		for (BaseCombatEntity entity : entities) {
			UUID formationGroupId = entity.getFormationGroupId();
			String formationType = entity.getFormationType();
			// An entity without a group id, or whose formation type is not active, is moved
			// individually.
			if (formationGroupId == null || !FormationTypes.isActive(formationType)) {
				ungrouped.add(entity);
				continue;
			}
			formationGroups.computeIfAbsent(formationGroupId, key -> new ArrayList<>()).add(entity);
		}

		List<List<BaseCombatEntity>> activeGroups = new ArrayList<>();
		for (List<BaseCombatEntity> group : formationGroups.values()) {
			// A one-member group falls back to individual move unless its type is "dragged".
			// get(0) is safe because every group list was created with one entity.
			if (group.size() <= 1 && !"dragged".equals(group.get(0).getFormationType())) {
				ungrouped.addAll(group);
				continue;
			}
			activeGroups.add(group);
		}
		// Targets are keyed by list identity; with fewer than two groups the map is empty and
		// getOrDefault falls back to targetPos.
		Map<List<BaseCombatEntity>, BlockPos> groupTargets = calculateParallelFormationTargets(activeGroups, targetPos, queueMode);
		// A shared batch is created only when several groups move together; a single group gets
		// null.
		FormationMoveBatch movementBatch = activeGroups.size() > 1 ? new FormationMoveBatch(activeGroups.size()) : null;
		for (List<BaseCombatEntity> group : activeGroups) {
			String formationType = group.get(0).getFormationType();
			formMove(group, groupTargets.getOrDefault(group, targetPos), priority, queueMode, formationType, movementBatch);
		}

		if (!ungrouped.isEmpty()) {
			move(ungrouped, targetPos, priority, queueMode);
		}
	}

	/**
	 * Selects galleys that are navy-moored and moves them with move. contains is a linear scan, so
	 * the filter costs one pass over connected per entity.
	 */
	private static List<BaseCombatEntity> moveConnectedHulls(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode) {
		List<BaseCombatEntity> connected = entities.stream()
				.filter(entity -> entity instanceof AbstractGalleyEntity ship && ship.isNavyMoored())
				.toList();
		if (connected.isEmpty()) {
			return entities;
		}
		move(connected, targetPos, priority, queueMode);
		return entities.stream().filter(entity -> !connected.contains(entity)).toList();
	}

	private static void moveCombinedFormationGroups(List<List<BaseCombatEntity>> combinedGroups, BlockPos targetPos, int priority, boolean queueMode) {
		// Each combined group is reduced to its active entities, and groups left empty are skipped
		// entirely.
		List<List<BaseCombatEntity>> activeGroups = combinedGroups.stream()
				.map(FormationManager::sanitizeActiveEntities)
				.filter(group -> !group.isEmpty())
				.toList();
		if (activeGroups.isEmpty()) {
			return;
		}

		Map<List<BaseCombatEntity>, BlockPos> groupTargets = calculateParallelCombinedFormationTargets(activeGroups, targetPos, queueMode);
		// One shared heading is used when several combined groups move together. It is null if
		// their common center is already on the target, and each group then falls back to its own
		// heading.
		Float parallelFacingYaw = activeGroups.size() > 1
				? calculateParallelCombinedFormationFacingYaw(activeGroups, targetPos, queueMode)
				: null;
		List<CombinedFormationMovePlan> plans = new ArrayList<>();
		int componentCount = 0;

		for (List<BaseCombatEntity> group : activeGroups) {
			logCombinedFormationDebugSnapshot("server_combined_move_before target=" + targetPos + " queue=" + queueMode, group);
			BlockPos groupTarget = groupTargets.getOrDefault(group, targetPos);
			Vec3 currentCenterWorld = getCombinedFormationWorldCenterForCommand(group, queueMode);
			Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
					group.get(0).level(),
					Vec3.atCenterOf(groupTarget)
			);
			Vec3 movementDirection = new Vec3(
					targetWorld.x - currentCenterWorld.x,
					0.0D,
					targetWorld.z - currentCenterWorld.z
			);
			// The heading is chosen in order: the shared parallel yaw, then the current formation
			// facing if the horizontal move is under 0.001 blocks (squared length below 1e-6),
			// otherwise the travel direction. Example: a center at x0 z0 and a target at x3 z4
			// gives the yaw of direction (3, 0, 4).
			float targetFacingYaw = parallelFacingYaw != null
					? parallelFacingYaw.floatValue()
					: movementDirection.lengthSqr() < 1.0E-6D
					? getCombinedFormationFacingYaw(group, queueMode)
					: SableEntityRotationCompat.horizontalDirectionToYaw(movementDirection);
			Vec3 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(currentCenterWorld, targetWorld);
			Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(group);
			// Components are counted across all plans so the single batch below covers every
			// formMove in this command.
			componentCount += components.size();
			plans.add(new CombinedFormationMovePlan(group, components, groupTarget, targetWorld, stageOneWorldCenter, targetFacingYaw));
		}

		// Math.max keeps the batch size at least 1 even when no components were collected.
		FormationMoveBatch movementBatch = new FormationMoveBatch(Math.max(1, componentCount));
		for (CombinedFormationMovePlan plan : plans) {
			// The envelope and completion are created per plan and shared only by that plan's
			// components.
			CombinedFormationStageOneEnvelope stageOneEnvelope = new CombinedFormationStageOneEnvelope(plan.components().size());
			CombinedFormationMoveCompletion completion = new CombinedFormationMoveCompletion(
					plan.entities(),
					plan.components().size(),
					plan.targetWorld(),
					plan.facingYaw()
			);
			// The coordinate space is resolved once per plan from its first entity's level and
			// target block.
			Object targetCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(plan.entities().get(0).level(), plan.targetPos());
			for (List<BaseCombatEntity> component : plan.components().values()) {
				BaseCombatEntity componentReference = component.get(0);
				// The same yaw-rotated offset is added to both the final center and the stage-one
				// center, so a component keeps its place in the combined shape at both stages.
				Vec3 componentTargetWorld = plan.targetWorld().add(resolveCombinedComponentWorldOffset(
						componentReference,
						plan.facingYaw()
				));
				Vec3 componentStageOneWorld = plan.stageOneWorldCenter().add(resolveCombinedComponentWorldOffset(
						componentReference,
						plan.facingYaw()
				));
				Vec3 componentTarget = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
						targetCoordinateSpace,
						componentTargetWorld
				);
				// The component heading is the group yaw plus its stored relative yaw, wrapped to
				// the range -180 to 180. Example: 170 + 30 = 200, which wraps to -160.
				float componentFacingYaw = Mth.wrapDegrees(
						plan.facingYaw() + componentReference.getCombinedFormationRelativeFacingYaw()
				);
				// Components without an active formation of their own move in "tight" formation.
				String formationType = componentReference.getFormationGroupId() != null
						&& FormationTypes.isActive(componentReference.getFormationType())
						? componentReference.getFormationType()
						: "tight";
				FormationStatus status = formMove(
						component,
						BlockPos.containing(componentTarget),
						priority,
						queueMode,
						formationType,
						movementBatch,
						componentFacingYaw,
						componentStageOneWorld,
						stageOneEnvelope
				);
				// Completion tracking and logical slots are attached only when formMove returns a
				// status.
				if (status != null) {
					status.attachCombinedMoveCompletion(completion);
					updateCombinedFormationLogicalSlots(status, component, plan.targetWorld(), plan.facingYaw());
				}
			}
			// The queued combined state is set once per plan, after all of its components have
			// been dispatched.
			setQueuedCombinedFormationState(plan.entities(), plan.targetWorld(), plan.facingYaw());
			logCombinedFormationDebugSnapshot(
					"server_combined_move_dispatched target=" + plan.targetWorld() + " facing=" + plan.facingYaw(),
					plan.entities()
			);
		}
	}

	/**
	 * Each combined group keeps its horizontal offset from the average of all group centers, and
	 * that offset is applied around the target. Example: centers at x0 and x10 average to x5, so
	 * with a target at x100 the groups aim at x95 and x105. Fewer than two groups give an empty
	 * map.
	 */
	private static Map<List<BaseCombatEntity>, BlockPos> calculateParallelCombinedFormationTargets(
			List<List<BaseCombatEntity>> combinedGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		Map<List<BaseCombatEntity>, BlockPos> targets = new IdentityHashMap<>();
		if (combinedGroups.size() < 2) {
			return targets;
		}
		// Groups here were already sanitized to non-empty, so the first entity of the first group
		// serves as the level reference.
		BaseCombatEntity reference = combinedGroups.get(0).get(0);
		Map<List<BaseCombatEntity>, Vec3> centers = new IdentityHashMap<>();
		Vec3 averageCenter = Vec3.ZERO;
		for (List<BaseCombatEntity> group : combinedGroups) {
			Vec3 center = getCombinedFormationWorldCenterForCommand(group, queueMode);
			centers.put(group, center);
			averageCenter = averageCenter.add(center);
		}
		averageCenter = averageCenter.scale(1.0D / combinedGroups.size());
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
				reference.level(),
				Vec3.atCenterOf(targetPos)
		);
		Object targetCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(reference.level(), targetPos);
		for (List<BaseCombatEntity> group : combinedGroups) {
			Vec3 center = centers.get(group);
			// The Y offset is zero, so every group target takes the projected target's height.
			Vec3 groupTargetWorld = targetWorld.add(
					center.x - averageCenter.x,
					0.0D,
					center.z - averageCenter.z
			);
			Vec3 groupTarget = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
					targetCoordinateSpace,
					groupTargetWorld
			);
			targets.put(group, BlockPos.containing(groupTarget));
		}
		return targets;
	}

	/** 多个编队保持各自相对共同中心的水平偏移，一起移动到目标点周围。 */
	private static Map<List<BaseCombatEntity>, BlockPos> calculateParallelFormationTargets(
			List<List<BaseCombatEntity>> formationGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		// Works like the combined variant, but uses regular formation centers. It returns an empty
		// map when there are fewer than two groups or no live entity.
		Map<List<BaseCombatEntity>, BlockPos> targets = new IdentityHashMap<>();
		if (formationGroups == null || formationGroups.size() < 2 || targetPos == null) {
			return targets;
		}

		BaseCombatEntity reference = formationGroups.stream()
				.flatMap(Collection::stream)
				.filter(entity -> entity != null && entity.isAlive())
				.findFirst()
				.orElse(null);
		if (reference == null) {
			return targets;
		}

		Map<List<BaseCombatEntity>, Vec3> groupCenters = new IdentityHashMap<>();
		Vec3 combinedCenter = Vec3.ZERO;
		int validGroupCount = 0;
		for (List<BaseCombatEntity> group : formationGroups) {
			// Each group center is computed in world space, using queued centers when queueMode is
			// set.
			Vec3 center = getFormationWorldCenterForCommand(group, false, queueMode);
			groupCenters.put(group, center);
			combinedCenter = combinedCenter.add(center);
			validGroupCount++;
		}
		if (validGroupCount < 2) {
			return targets;
		}
		combinedCenter = combinedCenter.scale(1.0D / validGroupCount);

		Level level = reference.level();
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
		Object targetCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(level, targetPos);
		for (List<BaseCombatEntity> group : formationGroups) {
			Vec3 center = groupCenters.get(group);
			// Only X and Z carry the group's offset; Y always comes from the projected target.
			Vec3 groupTargetWorld = new Vec3(
					targetWorld.x + center.x - combinedCenter.x,
					targetWorld.y,
					targetWorld.z + center.z - combinedCenter.z
			);
			Vec3 groupTarget = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(targetCoordinateSpace, groupTargetWorld);
			targets.put(group, BlockPos.containing(groupTarget));
		}
		return targets;
	}

	/**
	 * 计算多个编队的共同中心指向 targetPos 的朝向；中心与目标水平距离过近时返回 null。
	 */
	public static Float calculateParallelFormationFacingYaw(
			Collection<List<BaseCombatEntity>> formationGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		// A null or empty collection, or a null target, yields no heading.
		if (formationGroups == null || formationGroups.isEmpty() || targetPos == null) {
			return null;
		}

		Vec3 combinedCenter = Vec3.ZERO;
		int validGroupCount = 0;
		BaseCombatEntity reference = null;
		for (List<BaseCombatEntity> group : formationGroups) {
			if (group == null || group.isEmpty()) {
				continue;
			}
			if (reference == null) {
				// The reference is the first live entity found in any non-empty group and supplies
				// the level for projection.
				reference = group.stream().filter(entity -> entity != null && entity.isAlive()).findFirst().orElse(null);
			}
			combinedCenter = combinedCenter.add(getFormationWorldCenterForCommand(group, false, queueMode));
			validGroupCount++;
		}

		if (reference == null || validGroupCount == 0) {
			return null;
		}

		combinedCenter = combinedCenter.scale(1.0D / validGroupCount);
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), Vec3.atCenterOf(targetPos));
		Vec3 direction = new Vec3(targetWorld.x - combinedCenter.x, 0.0D, targetWorld.z - combinedCenter.z);
		// A horizontal distance under 0.001 blocks gives no usable direction, so the caller must
		// handle null.
		if (direction.lengthSqr() < 1.0E-6D) {
			return null;
		}
		return SableEntityRotationCompat.horizontalDirectionToYaw(direction);
	}

	/** 计算多个组合编队的共同中心指向 targetPos 的朝向；中心与目标水平距离过近时返回 null。 */
	public static Float calculateParallelCombinedFormationFacingYaw(
			Collection<List<BaseCombatEntity>> combinedGroups,
			BlockPos targetPos,
			boolean queueMode
	) {
		if (combinedGroups == null || combinedGroups.isEmpty() || targetPos == null) {
			return null;
		}

		Vec3 center = Vec3.ZERO;
		int count = 0;
		BaseCombatEntity reference = null;
		for (List<BaseCombatEntity> group : combinedGroups) {
			// Groups are sanitized first, so groups with no active entities neither count nor
			// shift the center.
			List<BaseCombatEntity> activeGroup = sanitizeActiveEntities(group);
			if (activeGroup.isEmpty()) {
				continue;
			}
			if (reference == null) {
				reference = activeGroup.get(0);
			}
			center = center.add(getCombinedFormationWorldCenterForCommand(activeGroup, queueMode));
			count++;
		}

		if (reference == null || count == 0) {
			return null;
		}

		center = center.scale(1.0D / count);
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(reference.level(), Vec3.atCenterOf(targetPos));
		Vec3 direction = new Vec3(targetWorld.x - center.x, 0.0D, targetWorld.z - center.z);
		if (direction.lengthSqr() < 1.0E-6D) {
			return null;
		}
		return SableEntityRotationCompat.horizontalDirectionToYaw(direction);
	}

	/**
	 * Derives a yaw from the formation center toward the target and delegates to
	 * faceCombinedFormationByYaw. A target at the center changes nothing.
	 */
	public static void faceCombinedFormationByTarget(List<BaseCombatEntity> entities, BlockPos targetPos, boolean queueMode) {
		List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
		if (activeEntities.isEmpty() || targetPos == null) {
			return;
		}
		Vec3 centerWorld = getCombinedFormationWorldCenterForCommand(activeEntities, queueMode);
		Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
				activeEntities.get(0).level(),
				Vec3.atCenterOf(targetPos)
		);
		Vec3 direction = new Vec3(targetWorld.x - centerWorld.x, 0.0D, targetWorld.z - centerWorld.z);
		if (direction.lengthSqr() < 1.0E-6D) {
			return;
		}
		faceCombinedFormationByYaw(
				activeEntities,
				SableEntityRotationCompat.horizontalDirectionToYaw(direction),
				queueMode
		);
	}

	public static void faceCombinedFormationByYaw(List<BaseCombatEntity> entities, float facingYaw, boolean queueMode) {
		List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
		if (activeEntities.isEmpty()) {
			return;
		}
		logCombinedFormationDebugSnapshot("server_face_combined_before targetYaw=" + facingYaw + " queue=" + queueMode, activeEntities);
		Vec3 centerWorld = getCombinedFormationWorldCenterForCommand(activeEntities, queueMode);
		// The current logical facing is the source angle, so the preserved layout is rotated from
		// it to the requested yaw.
		float sourceFacingYaw = resolveCombinedLogicalFacingYaw(activeEntities, queueMode);
		DraggedFormationLayout.Layout layout = createPreservedCombinedLayoutAtFacing(
				activeEntities,
				centerWorld,
				sourceFacingYaw,
				facingYaw
		);
		if (layout.isEmpty()) {
			return;
		}
		logCombinedFormationDebugLayout("server_face_combined_layout targetYaw=" + facingYaw, activeEntities, layout);
		// Layout positions are resolved in the level, using the center block's Y as the base
		// height.
		List<BlockPos> resolvedPositions = resolveDraggedLayoutPositions(
				layout,
				activeEntities,
				activeEntities.get(0).level(),
				BlockPos.containing(centerWorld).getY()
		);
		Map<UUID, BlockPos> targetPositions = mapLayoutTargetPositions(layout, resolvedPositions);
		// If any entity lacks a resolved position, the method returns before changing any entity
		// state.
		if (targetPositions.size() != activeEntities.size()) {
			return;
		}

		Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(activeEntities);
		CombinedFormationMoveCompletion completion = new CombinedFormationMoveCompletion(
				activeEntities,
				components.size(),
				centerWorld,
				facingYaw
		);
		for (Map.Entry<UUID, List<BaseCombatEntity>> entry : components.entrySet()) {
			List<BaseCombatEntity> component = entry.getValue();
			// Falls back to the component's first entity when no anchor is found or the anchor has
			// no target.
			BaseCombatEntity anchor = resolveFormationCenterAnchor(component, null, false);
			if (anchor == null || !targetPositions.containsKey(anchor.getUUID())) {
				anchor = component.get(0);
			}
			BlockPos anchorTarget = targetPositions.get(anchor.getUUID());
			// Returning here stops the loop, and components handled in earlier iterations keep
			// their new orders.
			if (anchorTarget == null) {
				return;
			}
			// The anchor's target is converted into the anchor's entity space, and every member
			// stores it as both the current and the queued center.
			Vec3 componentLogicalCenter = mapWorldPositionToEntitySpace(anchor, Vec3.atCenterOf(anchorTarget));
			float componentFacingYaw = Mth.wrapDegrees(facingYaw + component.get(0).getCombinedFormationRelativeFacingYaw());
			for (BaseCombatEntity entity : component) {
				Vec3 logicalTarget = layout.logicalPosition(entity.getUUID());
				BlockPos resolvedTarget = targetPositions.get(entity.getUUID());
				// Entities missing from the logical layout use the block center of their resolved
				// target instead.
				if (logicalTarget == null && resolvedTarget != null) {
					logicalTarget = Vec3.atCenterOf(resolvedTarget);
				}
				if (logicalTarget != null) {
					entity.setCombinedFormationLogicalSlot(logicalTarget, centerWorld, facingYaw);
				}
				entity.setFormationCenterAnchorId(anchor.getUUID());
				entity.setFormationCenter(componentLogicalCenter);
				entity.setQueuedFormationCenter(componentLogicalCenter);
				// Queue mode is raised only for the duration of moveEntitiesToFormation and is
				// cleared again after the move.
				if (queueMode) {
					entity.setQueueMode(true);
				}
			}

			List<BaseCombatEntity> orderedEntities = new ArrayList<>(component);
			// Sorting with the layout's comparator keeps componentPositions aligned
			// index-for-index with orderedEntities.
			orderedEntities.sort(DraggedFormationLayout::compareEntities);
			List<BlockPos> componentPositions = orderedEntities.stream()
					.map(entity -> targetPositions.get(entity.getUUID()))
					.toList();
			// Each component gets its own new formation, and its status is configured before the
			// move is issued.
			UUID movementFormationId = createNewFormation(orderedEntities, false, false);
			FormationStatus status = getFormationStatus(movementFormationId);
			if (status != null) {
				status.setDebugSource("setFacingCombined");
				status.setAlignSlotsToCenterAnchor(false);
				status.setHoldAfterArrival(true);
				status.setCenterAnchorEntityId(anchor.getUUID());
				status.setFormDirection(getFormationForwardDirection(componentFacingYaw));
				// A forward distance of zero with both stage centers on the anchor target makes
				// the turn a single in-place stage that holds position after arrival.
				status.setFormDistance(0.0D);
				status.setStageCenters(anchorTarget, anchorTarget);
				status.setPersistentFormationCenterTarget(Vec3.atCenterOf(anchorTarget));
				status.attachCombinedMoveCompletion(completion);
			}
			// A mutable copy is passed because Stream.toList yields an unmodifiable list.
			moveEntitiesToFormation(
					orderedEntities,
					new ArrayList<>(componentPositions),
					1,
					movementFormationId,
					"dragged"
			);
			// Clearing queue mode and arrival distance undoes the temporary settings made for this
			// dispatch.
			for (BaseCombatEntity entity : orderedEntities) {
				entity.setQueueMode(false);
				entity.resetArrivalDistance();
			}
		}
		// The combined state records the unchanged center with the new yaw once every component
		// has been dispatched.
		setQueuedCombinedFormationState(activeEntities, centerWorld, facingYaw);
		lastPos = BlockPos.containing(centerWorld);
		logCombinedFormationDebugSnapshot("server_face_combined_dispatched targetYaw=" + facingYaw + " queue=" + queueMode, activeEntities);
	}

    /*
     * Turns selected combat entities into formations at a commanded position. A formation command
     * first hands connected hulls to moveConnectedHulls, then splits the remaining entities by
     * formation group and either re-forms each group or plainly moves it. The drag commands work in a
     * fixed order: build a layout from the drag segment, normalize and assign the group, resolve block
     * targets, pick a logical center, write center data onto every entity, create a FormationStatus,
     * and only then publish move targets. The combined drag also preserves each component's offset and
     * relative facing inside one shared combined-formation id. The static lastPos is shared by all
     * callers and rewritten by every successful drag.
     */

    /**
     * Pairs the entity picked as logical center with its block target and world position.
     * findPlannedFormationCenter returns null when it finds no center, and the caller then falls
     * back to the layout's axis center.
     *
     * Returned by findPlannedFormationCenter: the entity chosen as center anchor, its planned
     * block slot and the matching world position, kept together so the slot and the anchor's
     * coordinate space stay paired.
     *
     * Holds the entity chosen as the planned center, its slot in logical block coordinates, and
     * that slot projected into world space so callers need not project it again.
     */
    private record PlannedFormationCenter(BaseCombatEntity entity, BlockPos position, Vec3 worldPosition) {
    }

    /**
     * Once any live member already carries a combined logical slot, the facing comes from the
     * preserved source facing so that the existing arrangement keeps its orientation. A null list,
     * or one with no such member, falls back to the queue-aware combined facing.
     */
    private static float resolveCombinedLogicalFacingYaw(List<BaseCombatEntity> entities, boolean queueMode) {
        if (entities != null
                && entities.stream().anyMatch(entity -> entity != null
                && entity.isAlive()
                && entity.hasCombinedFormationLogicalSlot())) {
            return DraggedFormationLayout.resolvePreservedSourceFacingYaw(entities);
        }
        return getCombinedFormationFacingYaw(entities, queueMode);
    }

    private static DraggedFormationLayout.Layout createPreservedCombinedLayoutAtFacing(List<BaseCombatEntity> entities,
                                                                                       Vec3 centerWorld,
                                                                                       float sourceFacingYaw,
                                                                                       float targetFacingYaw) {
        // The layout API takes a drag segment, so one is built from the target facing instead of
        // from mouse positions.
        Vec3 targetForward = getFormationForwardDirection(targetFacingYaw);
        // The synthetic end point lies two blocks along (-forward.z, 0, forward.x). For a forward
        // of (0,0,1) this is (-1,0,0), so the end is center + (-2,0,0).
        Vec3 targetRight = new Vec3(-targetForward.z, 0.0, targetForward.x);
        return DraggedFormationLayout.createPreservingRelativePositions(
                entities,
                centerWorld,
                centerWorld.add(targetRight.scale(2.0)),
                sourceFacingYaw
        );
    }

    private static Map<UUID, BlockPos> mapLayoutTargetPositions(DraggedFormationLayout.Layout layout,
                                                                List<BlockPos> resolvedPositions) {
        // Slot i must pair with resolved position i. A size mismatch or a null input yields an
        // empty map rather than a partial one, and a repeated entity id keeps only its last
        // position.
        if (layout == null || resolvedPositions == null || layout.slots().size() != resolvedPositions.size()) {
            return Collections.emptyMap();
        }

        Map<UUID, BlockPos> targetPositions = new HashMap<>();
        for (int i = 0; i < layout.slots().size(); i++) {
            targetPositions.put(layout.slots().get(i).entityId(), resolvedPositions.get(i));
        }
        return targetPositions;
    }

    /**
     * Tests whether the command center already sits on the target, for example to detect a
     * repeated order to the same spot.
     */
    public static boolean isFormationCenterAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return false;
        }

        // The first live entity supplies only the level for projecting the target. With no live
        // entity the answer is false.
        BaseCombatEntity reference = entities.stream()
                .filter(entity -> entity != null && entity.isAlive())
                .findFirst()
                .orElse(null);
        if (reference == null) {
            return false;
        }

        Vec3 centerWorld = getFormationWorldCenterForCommand(entities, false, false);
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
                reference.level(),
                Vec3.atCenterOf(targetPos)
        );
        double dx = centerWorld.x - targetWorld.x;
        double dz = centerWorld.z - targetWorld.z;
        // Only the horizontal plane counts, with a tolerance of 0.001 blocks. A center at (10.5,
        // 64, 20.5) matches target block (10, 70, 20) whenever the projection leaves its block
        // center (10.5, 70.5, 20.5) unchanged.
        return dx * dx + dz * dz < 1.0E-6;
    }

    /**
     * 在指定位置把所选部队按 formation_group_id 分别成型。
     */
    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos) {
        // A null or empty list or a null target changes nothing.
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return;
        }
        // Only the list returned by moveConnectedHulls continues, and an empty result ends the
        // command.
        entities = moveConnectedHulls(entities, targetPos, 1, false);
        if (entities.isEmpty()) {
            return;
        }
        // Puppets and members of a combined formation are never re-formed by this command.
        entities = entities.stream()
                .filter(entity -> !(entity instanceof IPuppet) && !entity.hasCombinedFormation())
                .toList();
        if (entities.isEmpty()) {
            return;
        }

        // LinkedHashMap keeps groups in first-seen selection order, so groups are formed in that
        // order.
        Map<UUID, List<BaseCombatEntity>> formationGroups = new LinkedHashMap<>();
        List<BaseCombatEntity> ungrouped = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            UUID formationGroupId = entity.getFormationGroupId();
            String formationType = entity.getFormationType();
            // Grouping needs both a group id and an active formation type. Anything else joins the
            // plain move.
            if (formationGroupId != null && FormationTypes.isActive(formationType)) {
                formationGroups.computeIfAbsent(formationGroupId, key -> new ArrayList<>()).add(entity);
            } else {
                ungrouped.add(entity);
            }
        }

        for (List<BaseCombatEntity> group : formationGroups.values()) {
            // A group is never empty here because computeIfAbsent adds its first member. A single
            // non-dragged member is moved plainly, while a lone dragged member still forms so it
            // keeps its dragged slot.
            if (group.size() <= 1 && !"dragged".equals(group.get(0).getFormationType())) {
                ungrouped.addAll(group);
                continue;
            }
            // The first member's type is used for the whole group.
            String formationType = group.get(0).getFormationType();
            formAtTargetCenter(group, formationType, targetPos);
        }

        if (!ungrouped.isEmpty()) {
            // Ungrouped entities are sent as one plain move with priority 1 and no queueing.
            move(ungrouped, targetPos, 1, false);
        }
    }

    /**
     * Runs the same pipeline as the overload above, but every group forms facing facingYaw.
     * Ungrouped entities still move without a facing.
     */
    public static void formByFormationGroupsAtTarget(List<BaseCombatEntity> entities, BlockPos targetPos, float facingYaw) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return;
        }
        entities = moveConnectedHulls(entities, targetPos, 1, false);
        if (entities.isEmpty()) {
            return;
        }
        entities = entities.stream()
                .filter(entity -> !(entity instanceof IPuppet) && !entity.hasCombinedFormation())
                .toList();
        if (entities.isEmpty()) {
            return;
        }

        Map<UUID, List<BaseCombatEntity>> formationGroups = new LinkedHashMap<>();
        List<BaseCombatEntity> ungrouped = new ArrayList<>();
        for (BaseCombatEntity entity : entities) {
            UUID formationGroupId = entity.getFormationGroupId();
            String formationType = entity.getFormationType();
            if (formationGroupId != null && FormationTypes.isActive(formationType)) {
                formationGroups.computeIfAbsent(formationGroupId, key -> new ArrayList<>()).add(entity);
            } else {
                ungrouped.add(entity);
            }
        }

        for (List<BaseCombatEntity> group : formationGroups.values()) {
            if (group.size() <= 1 && !"dragged".equals(group.get(0).getFormationType())) {
                ungrouped.addAll(group);
                continue;
            }
            String formationType = group.get(0).getFormationType();
            formAtTargetCenter(group, formationType, targetPos, facingYaw);
        }

        if (!ungrouped.isEmpty()) {
            move(ungrouped, targetPos, 1, false);
        }
    }

    /**
     * 按住模式：设置按住标志，并把家坐标更新为当前位置。
     * @param entities 选中的部队列表
     */
    public static void hold(List<BaseCombatEntity> entities) {
        // 检查输入有效性
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // 保持当前位置
        for (int i = 0; i < entities.size(); i++) {
            // 设置按住模式标志
            entities.get(i).setCommandHold(true);
            // 更新家坐标为当前实际位置
            entities.get(i).setHomePosition(
                    SableEntityRotationCompat.getLongDistancePathingBlockPos(entities.get(i))
            );
        }
    }

    /**
     * 根据拖拽起点和终点创建部队拖拽阵型。
     */
    public static void createDraggedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end, int spacingMultiplier) {
        // 参数有效性检查
        if (entities == null || entities.isEmpty() || start == null || end == null) {
            return;
        }

        // 只保留存活、非 Puppet、不在组合阵型中的部队
        List<BaseCombatEntity> activeEntities = entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .filter(entity -> !(entity instanceof IPuppet) && !entity.hasCombinedFormation())
                .distinct()
                .toList();

        // ========= 计算阵型朝向和线列 =========
        DraggedFormationLayout.Layout layout =
                DraggedFormationLayout.create(activeEntities, Vec3.atCenterOf(start), Vec3.atCenterOf(end), spacingMultiplier);
        // This returns before grouping or any entity state is touched, so an empty layout leaves
        // the selection as it was.
        if (layout.isEmpty()) {
            return;
        }

        // ========= 拖拽时才分组 =========
        FormationCombatStrategy.normalizeAtGrouping(activeEntities);

        // ========= 创建拖拽组 =========
        UUID persistentGroupId = UUID.randomUUID();
        // The frontage is stored with the group so that adjustFormationSpacing can later rescale
        // it in proportion to the spacing multiplier.
        float frontage = (float) layout.frontage();
        // Every member receives the same freshly generated group id.
        for (BaseCombatEntity entity : activeEntities) {
            entity.assignDraggedFormationGroup(persistentGroupId, frontage, spacingMultiplier);
        }
        FormationCombatStrategy.rememberFormation(activeEntities);

        // The compareEntities order matches the layout's slot order, so positions.get(i) is the
        // target for orderedEntities.get(i).
        List<BaseCombatEntity> orderedEntities = new ArrayList<>(activeEntities);
        orderedEntities.sort(DraggedFormationLayout::compareEntities);
        List<BlockPos> positions = resolveDraggedLayoutPositions(
                layout,
                orderedEntities,
                activeEntities.get(0).level(),
                start.getY()
        );
        // The group assignment and rememberFormation above have already run, so on this return the
        // entities keep their new group but receive no move.
        if (positions.size() != orderedEntities.size()) {
            return;
        }

        // 先为本轮布局分配槽位，再选逻辑中心
        assignInitialFormationSlots(orderedEntities, positions, "dragged");
        // The center is chosen among the planned positions. A null result leaves the anchor null
        // and uses the block containing the layout's axis center.
        PlannedFormationCenter plannedCenter = findPlannedFormationCenter(
                orderedEntities,
                positions,
                activeEntities.get(0).level(),
                null,
                layout.axisCenter()
        );
        BaseCombatEntity centerAnchor = plannedCenter == null ? null : plannedCenter.entity();
        BlockPos center = plannedCenter == null ? BlockPos.containing(layout.axisCenter()) : plannedCenter.position();

        // 在创建 FormationStatus 之前设置中心锚点和中心点
        Vec3 logicalCenter = Vec3.atCenterOf(center);
        UUID centerAnchorId = centerAnchor == null ? null : centerAnchor.getUUID();
        for (BaseCombatEntity entity : activeEntities) {
            entity.setFormationCenterAnchorId(centerAnchorId);
            entity.setFormationCenter(logicalCenter);
            entity.setQueuedFormationCenter(logicalCenter);
        }

        // 创建临时阵型状态用于移动
        UUID movementFormationId = createNewFormation(orderedEntities, false, false);
        FormationStatus status = getFormationStatus(movementFormationId);
        if (status != null) {
            status.setDebugSource("draggedFormation");
            status.setHoldAfterArrival(true);
            status.setCenterAnchorEntityId(centerAnchorId);
            status.setFormDirection(layout.forward());
            // A form distance of 0 and identical stage centers give a single-stage move that goes
            // straight to the slots.
            status.setFormDistance(0.0);
            status.setStageCenters(center, center);
            // 持久化中心目标
            status.setPersistentFormationCenterTarget(logicalCenter);
        }

        // ========= 发布移动目标 =========
        moveEntitiesToFormation(orderedEntities, positions, 1, movementFormationId, "dragged");

        // Queue mode is cleared and the arrival distance reset after dispatch, for every ordered
        // member.
        for (BaseCombatEntity entity : orderedEntities) {
            entity.setQueueMode(false);
            entity.resetArrivalDistance();
        }

        lastPos = center;
    }

    public static void createDraggedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end) {
        // A spacing multiplier of 1 is the default spacing.
        createDraggedFormation(entities, start, end, 1);
    }

    public static void createDraggedCombinedFormation(List<BaseCombatEntity> entities, BlockPos start, BlockPos end, float sourceFacingYaw) {
        // A NaN or infinite source yaw rejects the whole command.
        if (entities == null || entities.isEmpty() || start == null || end == null || !Float.isFinite(sourceFacingYaw)) {
            return;
        }

        List<BaseCombatEntity> activeEntities = sanitizeActiveEntities(entities);
        if (activeEntities.isEmpty()) {
            return;
        }
        logCombinedFormationDebugSnapshot(
                "server_drag_combined_before packetSourceYaw=" + sourceFacingYaw + " start=" + start + " end=" + end,
                activeEntities
        );

        // When any member is already combined, the server recomputes the source yaw from the
        // entities' preserved facing and ignores the packet's yaw. Otherwise the packet's yaw is
        // used.
        float authoritativeSourceFacingYaw = activeEntities.stream().anyMatch(BaseCombatEntity::hasCombinedFormation)
                ? DraggedFormationLayout.resolvePreservedSourceFacingYaw(activeEntities)
                : sourceFacingYaw;
        // Only a real difference is logged. A packet yaw of 359.9 against an authoritative yaw of
        // -0.1 wraps to a delta of 0 and is not logged.
        if (HywLogger.ENABLE_COMBINED_FORMATION_DEBUG
                && Math.abs(Mth.wrapDegrees(authoritativeSourceFacingYaw - sourceFacingYaw)) > 0.001f) {
            HywLogger.combinedFormationInfo(HywLogger.LOGGER,
                    "CombinedFormationDebug | event=server_drag_source_yaw_corrected packetYaw={} authoritativeYaw={} delta={}",
                    sourceFacingYaw,
                    authoritativeSourceFacingYaw,
                    Mth.wrapDegrees(authoritativeSourceFacingYaw - sourceFacingYaw));
        }

        // Unlike the plain drag, this layout keeps the entities' current relative offsets, rotated
        // from the source facing onto the drag segment.
        DraggedFormationLayout.Layout layout =
                DraggedFormationLayout.createPreservingRelativePositions(
                        activeEntities, Vec3.atCenterOf(start), Vec3.atCenterOf(end), authoritativeSourceFacingYaw);
        if (layout.isEmpty()) {
            return;
        }
        logCombinedFormationDebugLayout(
                "server_drag_combined_layout sourceYaw=" + authoritativeSourceFacingYaw,
                activeEntities,
                layout
        );

        // Positions come back in slot order, and the loop below pairs slot i with resolved
        // position i.
        List<BlockPos> resolvedPositions = resolveDraggedLayoutPositions(
                layout,
                activeEntities,
                activeEntities.get(0).level(),
                start.getY()
        );
        if (resolvedPositions.size() != layout.slots().size()) {
            return;
        }

        Map<UUID, BlockPos> targetPositions = new HashMap<>();
        for (int i = 0; i < layout.slots().size(); i++) {
            targetPositions.put(layout.slots().get(i).entityId(), resolvedPositions.get(i));
        }

        // Each component is keyed by its UUID and keeps its own anchor, facing and movement
        // formation, while all components share combinedFormationId.
        Map<UUID, List<BaseCombatEntity>> components = collectCombinedFormationComponents(activeEntities);
        Map<UUID, BaseCombatEntity> componentAnchors = new LinkedHashMap<>();
        Map<UUID, Float> componentTargetFacings = new LinkedHashMap<>();
        Vec3 combinedTargetWorld = layout.axisCenter();
        float combinedTargetFacingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(layout.forward());
        Vec3 combinedForward = getFormationForwardDirection(combinedTargetFacingYaw);
        // Offsets are projected onto this right vector and onto forward to get lateral and depth
        // values. With forward (0,0,1), right is (1,0,0), so an anchor at center + (3,0,-2) gets a
        // lateral value of 3 and a depth of -2.
        Vec3 combinedRight = new Vec3(combinedForward.z, 0.0, -combinedForward.x);
        FormationCombatStrategy.normalizeAtGrouping(activeEntities);
        UUID combinedFormationId = UUID.randomUUID();

        for (Map.Entry<UUID, List<BaseCombatEntity>> entry : components.entrySet()) {
            List<BaseCombatEntity> component = entry.getValue();
            // The anchor must have a target. Otherwise the component's first member stands in.
            BaseCombatEntity anchor = resolveFormationCenterAnchor(component, null, false);
            if (anchor == null || !targetPositions.containsKey(anchor.getUUID())) {
                anchor = component.get(0);
            }
            BlockPos anchorTarget = targetPositions.get(anchor.getUUID());
            if (anchorTarget == null) {
                // A component whose anchor has no target is skipped, so its members get no
                // combined assignment and no move.
                continue;
            }
            // The unsnapped logical position is preferred for the offset, while the component
            // center below uses the snapped block center.
            Vec3 anchorTargetWorld = layout.logicalPosition(anchor.getUUID());
            if (anchorTargetWorld == null) {
                anchorTargetWorld = Vec3.atCenterOf(anchorTarget);
            }
            Vec3 componentOffset = anchorTargetWorld.subtract(combinedTargetWorld);
            Vec3 resolvedAnchorTargetWorld = Vec3.atCenterOf(anchorTarget);

            BaseCombatEntity componentReference = component.get(0);
            // A member that is already combined has a facing equal to combined facing plus
            // relative facing. Otherwise the current formation facing is used.
            float currentComponentFacingYaw = componentReference.hasCombinedFormation()
                    ? Mth.wrapDegrees(componentReference.getCombinedFormationLogicalFacingYaw()
                    + componentReference.getCombinedFormationRelativeFacingYaw())
                    : resolveCurrentFormationFacingYaw(component);
            // Each component keeps its facing relative to the whole formation. With a component at
            // 90, source 0 and target 180, relative is 90 and the component target is
            // wrapDegrees(270) = -90.
            float relativeFacingYaw = Mth.wrapDegrees(currentComponentFacingYaw - authoritativeSourceFacingYaw);
            float componentTargetFacingYaw = Mth.wrapDegrees(combinedTargetFacingYaw + relativeFacingYaw);
            componentAnchors.put(entry.getKey(), anchor);
            componentTargetFacings.put(entry.getKey(), componentTargetFacingYaw);

            for (BaseCombatEntity entity : component) {
                // World positions are mapped into each entity's own space, since members may stand
                // in differently rotated frames.
                Vec3 combinedLogicalCenter = mapWorldPositionToEntitySpace(entity, combinedTargetWorld);
                Vec3 componentLogicalCenter = mapWorldPositionToEntitySpace(entity, resolvedAnchorTargetWorld);
                entity.assignCombinedFormation(
                        combinedFormationId,
                        entry.getKey(),
                        componentOffset.dot(combinedRight),
                        componentOffset.dot(combinedForward),
                        relativeFacingYaw,
                        combinedLogicalCenter,
                        combinedTargetFacingYaw
                );
                Vec3 entityLogicalTarget = layout.logicalPosition(entity.getUUID());
                BlockPos entityTarget = targetPositions.get(entity.getUUID());
                // Without a logical layout position, the block-center target is used instead.
                if (entityLogicalTarget == null && entityTarget != null) {
                    entityLogicalTarget = Vec3.atCenterOf(entityTarget);
                }
                if (entityLogicalTarget != null) {
                    entity.setCombinedFormationLogicalSlot(entityLogicalTarget, combinedTargetWorld, combinedTargetFacingYaw);
                }
                entity.setFormationCenterAnchorId(anchor.getUUID());
                entity.setFormationCenter(componentLogicalCenter);
                entity.setQueuedFormationCenter(componentLogicalCenter);
            }
        }
        // This runs only after every component has been assigned, so the remembered state includes
        // all combined fields.
        FormationCombatStrategy.rememberFormation(activeEntities);

        // A second pass issues one movement formation per component, using the anchors and facings
        // recorded above.
        for (Map.Entry<UUID, List<BaseCombatEntity>> entry : components.entrySet()) {
            BaseCombatEntity anchor = componentAnchors.get(entry.getKey());
            Float componentFacingYaw = componentTargetFacings.get(entry.getKey());
            if (anchor == null || componentFacingYaw == null) {
                continue;
            }
            BlockPos anchorTarget = targetPositions.get(anchor.getUUID());
            List<BaseCombatEntity> orderedEntities = new ArrayList<>(entry.getValue());
            orderedEntities.sort(DraggedFormationLayout::compareEntities);
            List<BlockPos> componentPositions = orderedEntities.stream()
                    .map(entity -> targetPositions.get(entity.getUUID()))
                    .toList();
            // A component is dispatched only if every member has a target.
            if (componentPositions.stream().anyMatch(Objects::isNull)) {
                continue;
            }

            UUID movementFormationId = createNewFormation(orderedEntities, false, false);
            FormationStatus status = getFormationStatus(movementFormationId);
            if (status != null) {
                status.setDebugSource("draggedCombinedFormation");
                // 槽位已按布局分配，不向中心锚点对齐
                status.setAlignSlotsToCenterAnchor(false);
                status.setHoldAfterArrival(true);
                status.setCenterAnchorEntityId(anchor.getUUID());
                status.setFormDirection(getFormationForwardDirection(componentFacingYaw));
                status.setFormDistance(0.0);
                status.setStageCenters(anchorTarget, anchorTarget);
                status.setPersistentFormationCenterTarget(Vec3.atCenterOf(anchorTarget));
            }

            // A mutable copy is passed because toList() returns an unmodifiable list.
            moveEntitiesToFormation(
                    orderedEntities,
                    new ArrayList<>(componentPositions),
                    1,
                    movementFormationId,
                    "dragged");
            for (BaseCombatEntity entity : orderedEntities) {
                entity.setQueueMode(false);
                entity.resetArrivalDistance();
            }
        }

        lastPos = BlockPos.containing(combinedTargetWorld);
        logCombinedFormationDebugSnapshot(
                "server_drag_combined_dispatched targetYaw=" + combinedTargetFacingYaw,
                activeEntities
        );
    }

    public static void adjustFormationSpacing(List<BaseCombatEntity> entities, int spacingMultiplier) {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // The multiplier is sanitized once and then applied to every active member.
        int sanitizedMultiplier = DraggedFormationLayout.sanitizeSpacingMultiplier(spacingMultiplier);
        // Only live members whose formation type is active take part. Puppets are not filtered
        // here.
        List<BaseCombatEntity> activeEntities = entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .filter(entity -> FormationTypes.isActive(entity.getFormationType()))
                .toList();
        if (activeEntities.isEmpty()) {
            return;
        }

        for (BaseCombatEntity entity : activeEntities) {
            int previousMultiplier = entity.getFormationSpacingMultiplier();
            if ("dragged".equals(entity.getFormationType()) && previousMultiplier != sanitizedMultiplier) {
                // Frontage scales in proportion to the new multiplier. A frontage of 12 going from
                // multiplier 1 to 2 becomes 12 * 2 / 1 = 24, computed in float.
                float scaledFrontage = entity.getDraggedFormationFrontage() * sanitizedMultiplier / previousMultiplier;
                entity.setDraggedFormationFrontage(scaledFrontage);
            }
            entity.setFormationSpacingMultiplier(sanitizedMultiplier);
        }

        // The first member decides both the formation type and whether the combined path is taken.
        String formationType = FormationTypes.sanitizeNonNone(activeEntities.get(0).getFormationType());
        BaseCombatEntity reference = activeEntities.get(0);
        // A combined component re-forms at its own facing around its anchor's logical center. The
        // logical slots are then refreshed against the whole combined center and its facing, so
        // the combined layout stays consistent.
        if (reference.hasCombinedFormation()) {
            float combinedFacingYaw = reference.getCombinedFormationLogicalFacingYaw();
            float componentFacingYaw = Mth.wrapDegrees(combinedFacingYaw + reference.getCombinedFormationRelativeFacingYaw());
            Vec3 worldCenter = getCombinedComponentWorldCenterForSpacing(activeEntities, reference);
            UUID movementFormationId = formAtWorldCenter(
                    activeEntities,
                    formationType,
                    componentFacingYaw,
                    worldCenter,
                    null,
                    false,
                    "adjustFormationSpacing");
            Vec3 combinedCenterWorld = getCombinedFormationWorldCenterForCommand(activeEntities, false);
            updateCombinedFormationLogicalSlots(
                    getFormationStatus(movementFormationId),
                    activeEntities,
                    combinedCenterWorld,
                    combinedFacingYaw);
            return;
        }

        // A regular formation re-forms in place at its current center and facing.
        Vec3 worldCenter = getFormationWorldCenterForCommand(activeEntities, false, false);
        float facingYaw = resolveCurrentFormationFacingYaw(activeEntities);
        formAtWorldCenter(activeEntities, formationType, facingYaw, worldCenter, null, false, "adjustFormationSpacing");
    }

    private static Vec3 getCombinedComponentWorldCenterForSpacing(List<BaseCombatEntity> entities, BaseCombatEntity reference) {
        BaseCombatEntity centerAnchor = resolveFormationCenterAnchor(entities, null, false);
        if (centerAnchor == null) {
            centerAnchor = reference;
        }
        // The result takes the anchor's logical X and Z with its actual Y (its mount's for a rider), so a re-form does not
        // lift or sink the component. Without a logical position, the actual position is used
        // unchanged.
        Vec3 actualWorld = SableEntityRotationCompat.getEntityWorldPosition(centerAnchor.getPathingPositionTarget());
        Vec3 logicalWorld = centerAnchor.getCombinedFormationLogicalWorldPosition();
        return logicalWorld == null ? actualWorld : new Vec3(logicalWorld.x, actualWorld.y, logicalWorld.z);
    }

    private static float resolveCurrentFormationFacingYaw(List<BaseCombatEntity> entities) {
        // The order is: the active status's horizontal form direction, then the anchor's idle
        // facing, then its body yaw. A zero-length direction is skipped, and the result is 0 when
        // no anchor exists.
        FormationStatus status = findActiveFormationStatus(entities);
        if (status != null && status.getFormDirection() != null
                && status.getFormDirection().horizontalDistanceSqr() > 1.0E-6) {
            return SableEntityRotationCompat.horizontalDirectionToYaw(status.getFormDirection());
        }

        BaseCombatEntity reference = resolveFormationCenterAnchor(entities, null, false);
        if (reference == null) {
            return 0.0f;
        }
        return reference.hasIdleFacingDirection() ? reference.getIdleFacingYaw() : reference.getYRot();
    }

    /** 阵型移动，仅对常规阵型成员生效。 */
    public static void formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType) {
        // Only regular formation members go on to the full overload, with both trailing arguments
        // null.
        entities = regularFormationMembers(entities);
        formMove(entities, targetPos, priority, queueMode, formationType, null, null);
    }

    /*
     * Plans and issues formation moves for groups of combat entities. Each public command filters the
     * group and computes a world-space center and facing. It then creates a new formation id, fills
     * that formation's FormationStatus with direction, distance and stage centers, builds one slot
     * position per entity and passes the list to moveEntitiesToFormation. formMove and
     * commandStaffFormMove march toward a target from a first-stage center half a block ahead of the
     * group, while the formAt and faceFormation commands all go through formAtWorldCenter, whose
     * behaviour is chosen by a debug-source string. The static fields lastPos and
     * lastSetFacingWorldCenter are shared by all calls and overwritten by the commands that set them.
     */
    /*
     * Holds no instance state, so every caller shares the two static fields below and each command
     * overwrites them.
     */

    /**
     * These overloads fill in null for the optional facing yaw, stage-one center and combined
     * envelope, so the full version falls back to the computed direction and center.
     */
    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch) {
        return formMove(entities, targetPos, priority, queueMode, formationType, movementBatch, null, null);
    }

    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch, Float explicitFacingYaw) {
        return formMove(entities, targetPos, priority, queueMode, formationType, movementBatch, explicitFacingYaw, null);
    }

    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch, Float explicitFacingYaw, Vec3 explicitStageOneWorldCenter) {
        return formMove(entities, targetPos, priority, queueMode, formationType, movementBatch, explicitFacingYaw, explicitStageOneWorldCenter, null);
    }

    private static FormationStatus formMove(List<BaseCombatEntity> entities, BlockPos targetPos, int priority, boolean queueMode, String formationType, FormationMoveBatch movementBatch, Float explicitFacingYaw, Vec3 explicitStageOneWorldCenter, CombinedFormationStageOneEnvelope stageOneEnvelope) {
        // An empty or null group yields no formation and a null status, so callers must handle
        // null.
        if (entities == null || entities.isEmpty()) {
            return null;
        }
        // The priority decides whether other combat entities are ignored, and the same flag is
        // used both to create the formation and to compute the group center.
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities, true);
        // Queue mode is turned on before the center is computed and stays on until slots are
        // issued, and the loop at the end turns it off again for every member.
        if (queueMode) for (int i = 0; i < entities.size(); i++) entities.get(i).setQueueMode(true);
        Level level = entities.get(0).level();
        Vec3 facingReferenceWorld = getFormationWorldCenterForCommand(entities, ignoreCombatEntities, queueMode);
        Vec3 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
        // Unless a center is given, stage one starts half a block from the current center toward
        // the target. Example: center (0, y, 0) and target (10, y, 0) give a distance of 10, a
        // scale of 0.05 and a stage-one center of (0.5, y, 0).
        Vec3 stageOneWorldCenter = explicitStageOneWorldCenter == null ? adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld) : explicitStageOneWorldCenter;
        Object stageOneCoordinateSpace = null;
        BlockPos startPos = BlockPos.containing(stageOneWorldCenter);
        BlockPos firstStageTargetPos = BlockPos.containing(firstStageTargetWorld);
        BlockPos facingReferencePos = BlockPos.containing(facingReferenceWorld);
        Vec3 movementDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
        // An explicit yaw overrides both the slot layout yaw and the stored form direction, while
        // the distance and stage-one center still follow the real target.
        float yaw = explicitFacingYaw == null ? SableEntityRotationCompat.horizontalDirectionToYaw(movementDirection) : explicitFacingYaw;
        Vec3 formDirection = explicitFacingYaw == null ? movementDirection : getFormationForwardDirection(explicitFacingYaw);
        FormationStatus formationStatus = getFormationStatus(formationId);
        formationStatus.setCenterAnchorEntityId(getFormationCenterAnchorId(entities));
        if (stageOneEnvelope != null) {
            formationStatus.attachCombinedStageOneEnvelope(stageOneEnvelope);
        }
        if (movementBatch != null) {
            formationStatus.attachMovementBatch(movementBatch);
        }
        formationStatus.setFormDirection(formDirection);
        // Members may swap slots only when not in queue mode.
        formationStatus.allowSlotReassignment = !queueMode;
        // The second stage center is the raw command position, not its projected world point, so
        // status logic works in command coordinates.
        formationStatus.setStageCenters(startPos, targetPos);
        logFormMovePlan("formMove", formationId, entities, targetPos, startPos, firstStageTargetPos, facingReferencePos, formDirection, priority, formationType);
        logFormMoveStageOneWorldPlan("formMove", formationId, entities, facingReferenceWorld, firstStageTargetWorld, stageOneWorldCenter, stageOneCoordinateSpace);
        // The horizontal distance ignores height, so (0,64,0) to (3,70,4) gives 5.
        double formDistance = horizontalDistance(facingReferenceWorld, firstStageTargetWorld);
        formationStatus.setFormDistance(formDistance);
        formationStatus.setPersistentFormationCenterTarget(Vec3.atCenterOf(targetPos));
        // Every member gets the command position as its queued center before movement is issued.
        setQueuedFormationCenterFromCommandPosition(entities, targetPos);
        // The slots are laid out around the stage-one world center with the chosen yaw, then every
        // slot is put at the start block's Y so the ranks share one height.
        List<BlockPos> positions = flattenFormationPositionsToCenterHeight(getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw), startPos.getY());
        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
        // Only this overload records the target in lastPos. commandStaffFormMove leaves it
        // unchanged.
        lastPos = targetPos;
        return formationStatus;
    }

    /**
     * Works like formMove with queue mode off, except that slot reassignment is always allowed, no
     * batch or envelope is attached and nothing is returned.
     */
    public static void commandStaffFormMove(BlockPos targetPos, int priority, List<BaseCombatEntity> entities, String formationType) {
        // Only regular formation members take part, and the empty check below runs after this
        // filter.
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }

        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        UUID formationId = createNewFormation(entities, ignoreCombatEntities, true);
        Level level = entities.get(0).level();

        Vec3 facingReferenceWorld = getFormationWorldCenterForCommand(entities, ignoreCombatEntities, false);
        Vec3 firstStageTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(targetPos));
        // The stage-one center is likewise half a block from the current center toward the
        // projected target, or the target's x and z when they are within half a block.
        Vec3 stageOneWorldCenter = adjustFirstStageWorldCenterTowardTarget(facingReferenceWorld, firstStageTargetWorld);
        Object stageOneCoordinateSpace = null;
        BlockPos startPos = BlockPos.containing(stageOneWorldCenter);
        BlockPos firstStageTargetPos = BlockPos.containing(firstStageTargetWorld);
        BlockPos facingReferencePos = BlockPos.containing(facingReferenceWorld);
        Vec3 formDirection = calculateDirectionVectorFromWorldPositions(facingReferenceWorld, firstStageTargetWorld);
        float yaw = SableEntityRotationCompat.horizontalDirectionToYaw(formDirection);

        FormationStatus formationStatus = getFormationStatus(formationId);
        formationStatus.setCenterAnchorEntityId(getFormationCenterAnchorId(entities));
        formationStatus.setFormDirection(formDirection);
        formationStatus.allowSlotReassignment = true;
        formationStatus.setStageCenters(startPos, targetPos);

        logFormMovePlan("commandStaffFormMove", formationId, entities, targetPos, startPos, firstStageTargetPos, facingReferencePos, formDirection, priority, formationType);
        logFormMoveStageOneWorldPlan("commandStaffFormMove", formationId, entities, facingReferenceWorld, firstStageTargetWorld, stageOneWorldCenter, stageOneCoordinateSpace);

        double formDistance = horizontalDistance(facingReferenceWorld, firstStageTargetWorld);
        formationStatus.setFormDistance(formDistance);
        formationStatus.setPersistentFormationCenterTarget(Vec3.atCenterOf(targetPos));
        setQueuedFormationCenterFromCommandPosition(entities, targetPos);

        List<BlockPos> positions = flattenFormationPositionsToCenterHeight(
                getFormationPositionsAnchoredInWorld(stageOneWorldCenter, stageOneCoordinateSpace, formationId, entities, level, formationType, yaw),
                startPos.getY());
        moveEntitiesToFormation(entities, positions, priority, formationId, formationType);
        for (int i = 0; i < entities.size(); i++) {
            entities.get(i).setQueueMode(false);
            entities.get(i).resetArrivalDistance();
        }
    }

    /**
     * Re-forms the group where it stands, using the given yaw and no logical center, so the block
     * that holds the world center becomes the center.
     */
    public static void formAtCurrentCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        Vec3 worldCenter = getFormationWorldCenterForCommand(entities, false, false);
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, null, false, "formAtCurrentCenter");
    }

    public static void formAtSelectionDensityCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // Null, dead and repeated entities are dropped so that the density search and slot count
        // see each living member once.
        List<BaseCombatEntity> activeEntities = entities.stream()
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .distinct()
                .toList();
        BaseCombatEntity centerAnchor = findSelectionDensityCenterEntity(activeEntities);
        // A null anchor leaves the group untouched.
        if (centerAnchor == null) {
            return;
        }

        // The anchor's world position (its mount's for a rider, so the slots stand on the ground)
        // is snapped to the center of its block so the layout starts on whole-block coordinates.
        Vec3 worldCenter = Vec3.atCenterOf(BlockPos.containing(SableEntityRotationCompat.getEntityWorldPosition(centerAnchor.getPathingPositionTarget())));
        // Old anchor, slot order and center data are cleared before replanning. formAtWorldCenter
        // then assigns a new anchor and center when it can find a planned center.
        for (BaseCombatEntity entity : activeEntities) {
            entity.setFormationCenterAnchorId(null);
            entity.setFormationSlotOrder(-1);
            entity.setFormationCenter(null);
            entity.setQueuedFormationCenter(null);
        }

        formAtWorldCenter(activeEntities, formationType, facingYaw, worldCenter, null, false, "formAtSelectionDensityCenter");
    }

    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, BlockPos targetCenterPos) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }

        Vec3 currentWorld = getFormationWorldCenterForCommand(entities, false, false);
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(targetCenterPos));
        // Facing points horizontally from the current center to the target. Height differences are
        // ignored.
        Vec3 worldDirection = new Vec3(targetWorld.x - currentWorld.x, 0.0D, targetWorld.z - currentWorld.z);
        // When the target is horizontally at the current center, no facing can be derived, so the
        // command does nothing.
        if (worldDirection.lengthSqr() < 1.0E-6D) {
            return;
        }

        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);
        setQueuedFormationCenterFromCommandPosition(entities, targetCenterPos);
        // The group forms at the target's projected world point, and the raw target block is
        // passed as the logical center and stage center.
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, targetCenterPos, false, "formAtTargetCenter");
    }

    /**
     * The yaw is taken as given, so a target on top of the group does not cancel the command as it
     * does in the other overload.
     */
    public static void formAtTargetCenter(List<BaseCombatEntity> entities, String formationType, BlockPos targetCenterPos, float facingYaw) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty() || targetCenterPos == null) {
            return;
        }

        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(targetCenterPos));
        getFormationWorldCenterForCommand(entities, false, false);
        setQueuedFormationCenterFromCommandPosition(entities, targetCenterPos);
        formAtWorldCenter(entities, formationType, facingYaw, targetWorld, targetCenterPos, false, "formAtTargetCenterYaw");
    }

    /**
     * Turns the formation in place toward a point: the center stays where the group is and only
     * the facing changes.
     */
    public static void faceFormationByTarget(List<BaseCombatEntity> entities, BlockPos facingTargetPos, boolean queueMode, String formationType) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty() || facingTargetPos == null) {
            return;
        }
        Vec3 centerWorld = getFormationWorldCenterForCommand(entities, false, queueMode);
        Level level = entities.get(0).level();
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(level, Vec3.atCenterOf(facingTargetPos));
        Vec3 worldDirection = new Vec3(targetWorld.x - centerWorld.x, 0.0D, targetWorld.z - centerWorld.z);
        // A target horizontally at the center gives no usable direction, and the formation is left
        // as it is.
        if (worldDirection.lengthSqr() < 1.0E-6D) {
            return;
        }
        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(worldDirection);
        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingTarget");
    }

    public static void faceFormationByYaw(List<BaseCombatEntity> entities, float facingYaw, boolean queueMode, String formationType) {
        entities = regularFormationMembers(entities);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Rotates in place to an absolute yaw. The setFacing source makes formAtWorldCenter hold
        // after arrival and record the world center.
        Vec3 centerWorld = getFormationWorldCenterForCommand(entities, false, queueMode);
        formAtWorldCenter(entities, formationType, facingYaw, centerWorld, null, queueMode, "setFacingYaw");
    }

    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw, BlockPos centerPos, boolean queueMode) {
        formAtCenter(entities, formationType, facingYaw, centerPos, queueMode, "formAtCenter");
    }

    private static void formAtCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw, BlockPos centerPos, boolean queueMode, String debugSource) {
        // A missing group or center falls back to the world origin before the call is passed on.
        Vec3 worldCenter = entities == null || entities.isEmpty() || centerPos == null
                ? Vec3.ZERO
                : SableEntityRotationCompat.projectCommandPositionToWorld(entities.get(0).level(), Vec3.atCenterOf(centerPos));
        formAtWorldCenter(entities, formationType, facingYaw, worldCenter, centerPos, queueMode, debugSource);
    }

    /**
     * The debug source chooses the behaviour: setFacing sources, the formAt sources and
     * adjustFormationSpacing are world-anchored, formAtSelectionDensityCenter also plans a center
     * anchor, and the target-center sources store a persistent target.
     */
    private static UUID formAtWorldCenter(List<BaseCombatEntity> entities, String formationType, float facingYaw, Vec3 worldCenter, BlockPos logicalCenterPos, boolean queueMode, String debugSource) {
        final String formationTypeSanitized = FormationTypes.sanitizeNonNone(formationType);
        UUID formationId = createNewFormation(entities, false);
        final boolean setFacingWorldAnchored = isSetFacingDebugSource(debugSource);
        final boolean worldAnchoredFormation = isWorldAnchoredFormationDebugSource(debugSource);
        final Level level = entities.get(0).level();
        final Object stageOneCoordinateSpace = null;
        // A given logical center wins. Otherwise the block that holds the world center is used, so
        // (3.7, 64.2, -1.5) becomes (3, 64, -2).
        BlockPos centerPos = logicalCenterPos == null ? BlockPos.containing(worldCenter) : logicalCenterPos;
        // With pitch 0 the yaw gives a horizontal direction. The +Z fallback covers a degenerate
        // vector.
        Vec3 facingDirection = Vec3.directionFromRotation(0.0F, facingYaw);
        Vec3 horizontalFacing = new Vec3(facingDirection.x, 0.0D, facingDirection.z);
        if (horizontalFacing.lengthSqr() < 1.0E-6D) {
            horizontalFacing = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontalFacing = horizontalFacing.normalize();
        }
        Vec3 worldFacing;
        // World-anchored formations already have a world yaw. The others treat the yaw as local
        // and project it into world space at the center, and they keep the local vector if the
        // projection collapses.
        if (worldAnchoredFormation) {
            worldFacing = horizontalFacing;
        } else {
            worldFacing = SableEntityRotationCompat.projectLocalDirectionToWorld(entities.get(0).level(), Vec3.atCenterOf(centerPos), horizontalFacing);
            if (worldFacing.lengthSqr() < 1.0E-6D) {
                worldFacing = horizontalFacing;
            } else {
                worldFacing = worldFacing.normalize();
            }
        }
        // A copy is sorted, so the caller's list keeps its order while slot i lines up with
        // moveEntities entry i.
        List<BaseCombatEntity> moveEntities = new ArrayList<>(entities);
        if (worldAnchoredFormation) {
            sortEntitiesForFormationAssignment(moveEntities, formationTypeSanitized);
        }
        final List<BlockPos> positions;
        if (worldAnchoredFormation) {
            positions = flattenFormationPositionsToCenterHeight(
                    getFormationPositionsAnchoredInWorld(worldCenter, stageOneCoordinateSpace, formationId, moveEntities, level, formationTypeSanitized, facingYaw),
                    centerPos.getY());
        } else {
            // The non-anchored layout is built around the logical block center, with the first
            // entity passed as the reference member.
            positions = getFormationPositions(centerPos, moveEntities, level, formationTypeSanitized, facingYaw, moveEntities.get(0));
        }
        BlockPos statusCenter = centerPos;
        FormationStatus status = getFormationStatus(formationId);
        // Slots are assigned before the planned center is found, because the anchor is the entity
        // that owns the center slot.
        if ("formAtSelectionDensityCenter".equals(debugSource)) {
            assignInitialFormationSlots(moveEntities, positions, formationTypeSanitized);
            PlannedFormationCenter plannedCenter = findPlannedFormationCenter(moveEntities, positions, level, stageOneCoordinateSpace, worldCenter);
            if (plannedCenter != null) {
                statusCenter = plannedCenter.position();
                // The center is stored in the anchor's own coordinate space, so members anchored
                // to it follow that space instead of a fixed world point.
                Vec3 logicalCenter = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                        SableEntityRotationCompat.getCoordinateSpace(plannedCenter.entity()),
                        plannedCenter.worldPosition());
                UUID centerAnchorId = plannedCenter.entity().getUUID();
                // The anchor id and center are written to every member of the filtered input list,
                // including any members left out of the sorted copy's layout.
                for (BaseCombatEntity entity : entities) {
                    entity.setFormationCenterAnchorId(centerAnchorId);
                    entity.setFormationCenter(logicalCenter);
                    entity.setQueuedFormationCenter(logicalCenter);
                }
                if (status != null) {
                    status.setCenterAnchorEntityId(centerAnchorId);
                    status.setPersistentFormationCenterTarget(logicalCenter);
                }
            }
        }
        if (status != null) {
            status.setDebugSource(debugSource);
            // Spacing, density and setFacing commands hold the formation after arrival. Others
            // resume normal behaviour.
            status.setHoldAfterArrival("adjustFormationSpacing".equals(debugSource)
                    || "formAtSelectionDensityCenter".equals(debugSource)
                    || isSetFacingDebugSource(debugSource));
            status.setAlignSlotsToCenterAnchor("adjustFormationSpacing".equals(debugSource));
            status.setFormDirection(worldFacing);
            // A zero distance and equal stage centers mark an in-place formation with no march
            // stage.
            status.setFormDistance(0.0D);
            status.setStageCenters(statusCenter, statusCenter);
            // For target-center commands the persistent target is the center of the status block.
            // For density centers it was already set to the anchor-relative center above.
            if ("formAtTargetCenter".equals(debugSource) || "formAtTargetCenterYaw".equals(debugSource)) {
                status.setPersistentFormationCenterTarget(Vec3.atCenterOf(statusCenter));
            }
        }
        if (queueMode) {
            for (BaseCombatEntity entity : entities) {
                entity.setQueueMode(true);
            }
        }
        logSetFacingFormationPlan(debugSource, formationId, moveEntities, statusCenter, positions, formationTypeSanitized, facingYaw, worldFacing, queueMode);
        // In-place formations always move at priority 1, whatever priority the member entities
        // had.
        moveEntitiesToFormation(moveEntities, positions, 1, formationId, formationTypeSanitized);
        for (BaseCombatEntity entity : entities) {
            entity.setQueueMode(false);
            entity.resetArrivalDistance();
        }
        // The setFacing sources also record the world center they formed around. In both branches
        // lastPos becomes the block center used.
        if (setFacingWorldAnchored) {
            lastSetFacingWorldCenter = worldCenter;
            lastPos = statusCenter;
        } else {
            lastPos = centerPos;
        }
        return formationId;
    }

    /**
     * Puts every slot position at the given centre height, keeping its x and z.
     */
    private static List<BlockPos> flattenFormationPositionsToCenterHeight(List<BlockPos> positions, int centerY) {
        // A new list in the same order is returned, so slot i still belongs to entity i and the
        // input list is left unchanged.
        List<BlockPos> flattened = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            flattened.add(new BlockPos(pos.getX(), centerY, pos.getZ()));
        }
        return flattened;
    }

    /**
     * 计算方向向量
     */
    public static Vec3 calculateDirectionVector(BlockPos startPos, BlockPos targetPos) {
        // Only x and z are used, so the vector is horizontal. Unlike
        // calculateDirectionVectorFromWorldPositions, there is no +Z fallback when both positions
        // share x and z.
        double dx = targetPos.getX() - startPos.getX();
        double dz = targetPos.getZ() - startPos.getZ();
        Vec3 direction = new Vec3(dx, 0, dz);
        return direction.normalize();
    }

    private static BlockPos adjustFirstStageCenterTowardTarget(BlockPos centerPos, BlockPos targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos;
        }
        double dx = targetPos.getX() - centerPos.getX();
        double dz = targetPos.getZ() - centerPos.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= 0.5D) {
            return new BlockPos(targetPos.getX(), centerPos.getY(), targetPos.getZ());
        }
        double scale = 0.5D / horizontalDistance;
        return new BlockPos(
                (int) Math.round(centerPos.getX() + dx * scale),
                centerPos.getY(),
                (int) Math.round(centerPos.getZ() + dz * scale));
    }

    private static Vec3 adjustFirstStageWorldCenterTowardTarget(Vec3 centerPos, Vec3 targetPos) {
        if (centerPos == null || targetPos == null) {
            return centerPos == null ? Vec3.ZERO : centerPos;
        }
        // The step is always half a block. When the target is nearer than that, the center jumps
        // to the target's x and z, and in both cases the current height is kept.
        double dx = targetPos.x - centerPos.x;
        double dz = targetPos.z - centerPos.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        if (horizontalDistance <= 0.5D) {
            return new Vec3(targetPos.x, centerPos.y, targetPos.z);
        }
        double scale = 0.5D / horizontalDistance;
        return new Vec3(
                centerPos.x + dx * scale,
                centerPos.y,
                centerPos.z + dz * scale);
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        // A null end counts as zero distance, so the stored form distance is 0 rather than an
        // error.
        if (a == null || b == null) {
            return 0.0D;
        }
        double dx = b.x - a.x;
        double dz = b.z - a.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static boolean isSetFacingDebugSource(String debugSource) {
        // A prefix match covers both "setFacingTarget" and "setFacingYaw".
        return debugSource != null && debugSource.startsWith("setFacing");
    }

    /**
     * Only these sources lay slots out around the given world center with a world yaw. Any other
     * source uses the logical block center and projects the facing.
     */
    private static boolean isWorldAnchoredFormationDebugSource(String debugSource) {
        return isSetFacingDebugSource(debugSource)
                || "formAtCurrentCenter".equals(debugSource)
                || "formAtSelectionDensityCenter".equals(debugSource)
                || "formAtTargetCenter".equals(debugSource)
                || "formAtTargetCenterYaw".equals(debugSource)
                || "adjustFormationSpacing".equals(debugSource);
    }

    private static Vec3 calculateDirectionVectorFromWorldPositions(Vec3 startPos, Vec3 targetPos) {
        // A null end or endpoints within 0.001 blocks horizontally give +Z, so callers always get
        // a unit horizontal vector to turn into a yaw.
        if (startPos == null || targetPos == null) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 direction = new Vec3(targetPos.x - startPos.x, 0.0D, targetPos.z - startPos.z);
        return direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
    }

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

        // When an anchor entity can be resolved, its current position (its mount's for a rider, so the
        // slots stand on the ground) becomes the formation center.
        BaseCombatEntity centerAnchor = resolveFormationCenterAnchor(entities, nominalWorldCenter, ignoreCombatEntities);
        if (centerAnchor == null) {
            setFormationCenter(entities, logicalCenter);
            return nominalWorldCenter;
        }
        Vec3 anchorWorld = SableEntityRotationCompat.getEntityWorldPosition(centerAnchor.getPathingPositionTarget());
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

    /*
     * Computes the block positions a group of combat units should move to, from a center block, a yaw
     * in degrees and a formation type string. After the type is sanitized, "dragged" formations are
     * handed to DraggedFormationLayout. Every other type groups units by their effective spacing, lays
     * each group out with a shape generator (rectangle, hollow circle or wedge) and stacks the groups
     * along the forward axis so that their unit-weighted centroid stays on the center. Each generated
     * position goes through resolveFormationSurfacePosition, which uses one FormationSurfaceContext
     * built per call to settle its height. The returned list is in generation order and does not say
     * which entity takes which position.
     */

    /**
     * 计算并返回指定编队类型的站位位置
     * @param center 编队中心点
     * @param entities 参与编队的实体
     * @param level 游戏世界
     * @param formationType 编队类型
     * @param yaw 中心旋转角度
     * @param referenceEntity 参考实体
     * @return 站位位置列表
     */
    public static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities, Level level, String formationType, float yaw, BaseCombatEntity referenceEntity) {
        // Public callers always get surface resolution; passing false keeps every generated
        // position at the center's Y.
        return getFormationPositions(center, entities, level, formationType, yaw, referenceEntity, true);
    }

    /**
     * Private overload holding the full pipeline; getFormationPositionsAnchoredInWorld reaches it
     * through the public overload with a null reference entity.
     */
    private static List<BlockPos> getFormationPositions(BlockPos center, List<BaseCombatEntity> entities, Level level, String formationType, float yaw, BaseCombatEntity referenceEntity, boolean resolveSurface) {
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }

        // Every later switch compares against the sanitized string, so an unrecognised type gets
        // the zero spacing offset but the "loose" rectangle layout.
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        FormationSurfaceContext surfaceContext = resolveSurface
                ? new FormationSurfaceContext(level, referenceEntity, center)
                : null;
        // When every unit is a galley, the surface context is dropped and all positions keep the
        // center's height with no ground search; one non-galley unit in the list keeps the search
        // for everyone.
        if (entities.stream().allMatch(entity -> entity instanceof AbstractGalleyEntity)) {
            surfaceContext = null;
        }

        // Dragged formations use the widest frontage and the largest spacing multiplier across all
        // units to build one centered layout, then resolve heights through
        // resolveDraggedLayoutPositions from the center's Y, bypassing the surface context and the
        // spacing groups below.
        if ("dragged".equals(sanitizedFormationType)) {
            float frontage = entities.stream()
                    .map(BaseCombatEntity::getDraggedFormationFrontage)
                    .max(Float::compare)
                    .orElse(8.0F);
            int spacingMultiplier = entities.stream()
                    .mapToInt(BaseCombatEntity::getFormationSpacingMultiplier)
                    .max()
                    .orElse(1);
            DraggedFormationLayout.Layout layout = DraggedFormationLayout.createCentered(
                    entities, Vec3.atCenterOf(center), getFormationForwardDirection(yaw), frontage, spacingMultiplier);
            return resolveDraggedLayoutPositions(layout, entities, level, center.getY());
        }

        // The TreeMap orders groups by ascending spacing, so the tightest group becomes the first
        // spec at axis offset 0 and wider-spaced groups are stacked behind it.
        Map<Integer, List<BaseCombatEntity>> subFormations = new TreeMap<>();
        for (BaseCombatEntity entity : entities) {
            int actualSpacing = getActualFormationSpacing(entity, sanitizedFormationType);
            subFormations.computeIfAbsent(actualSpacing, ignored -> new ArrayList<>()).add(entity);
        }

        // With one spacing group there is nothing to stack, so the formation is built directly on
        // the center.
        if (subFormations.size() == 1) {
            int actualSpacing = subFormations.keySet().iterator().next();
            return getFormationPositionsBySpacing(center, entities.size(), surfaceContext, sanitizedFormationType, yaw, actualSpacing);
        }

        List<SubFormationSpec> specs = new ArrayList<>(subFormations.size());
        for (Map.Entry<Integer, List<BaseCombatEntity>> entry : subFormations.entrySet()) {
            int actualSpacing = entry.getKey();
            int unitCount = entry.getValue().size();
            int depth = estimateSubFormationDepth(sanitizedFormationType, unitCount, actualSpacing);
            specs.add(new SubFormationSpec(actualSpacing, unitCount, depth));
        }

        // Each group sits behind the previous one by half their combined depth, rounded up, plus
        // the larger of their spacings. For example, depths 3 and 7 with spacings 1 and 3 give
        // ceil(10 / 2) + 3 = 8, so the second group's offset is -8.
        for (int i = 1; i < specs.size(); i++) {
            SubFormationSpec previous = specs.get(i - 1);
            SubFormationSpec current = specs.get(i);
            int subgroupGap = Math.max(previous.actualSpacing, current.actualSpacing);
            double subgroupDistance = Math.ceil((previous.depth + current.depth) / 2.0)
                    + subgroupGap;
            current.axisOffset = previous.axisOffset - subgroupDistance;
        }

        // Offsets are averaged weighted by unit count. For example, 10 units at 0 and 5 units at
        // -8 average to -40 / 15 ≈ -2.67, so the groups move to about +2.67 and -5.33 and the
        // larger group stays nearer the center.
        double weightedOffset = 0.0D;
        int totalUnits = 0;
        for (SubFormationSpec spec : specs) {
            weightedOffset += spec.axisOffset * spec.unitCount;
            totalUnits += spec.unitCount;
        }

        if (totalUnits > 0) {
            double centerShift = weightedOffset / totalUnits;
            for (SubFormationSpec spec : specs) {
                spec.axisOffset -= centerShift;
            }
        }

        // The offsets lie along the yaw's horizontal forward vector and are rounded to whole
        // blocks, so a negative offset puts a group behind the center. Each generator applies the
        // yaw rotation to its own group.
        Vec3 forward = getFormationForwardDirection(yaw);
        List<BlockPos> positions = new ArrayList<>(entities.size());
        for (SubFormationSpec spec : specs) {
            Vec3 offset = forward.scale(spec.axisOffset);
            BlockPos subCenter = center.offset((int) Math.round(offset.x), 0, (int) Math.round(offset.z));
            positions.addAll(getFormationPositionsBySpacing(subCenter, spec.unitCount, surfaceContext, sanitizedFormationType, yaw, spec.actualSpacing));
        }
        return positions;
    }

    /**
     * Builds the formation in world space around the floored world center without a reference
     * entity, then maps each block's center into the target coordinate space through
     * SableEntityRotationCompat and floors it back to a block. Each mapping is logged with its
     * index and the formation id.
     */
    private static List<BlockPos> getFormationPositionsAnchoredInWorld(Vec3 worldCenter,
                                                                       Object targetCoordinateSpace,
                                                                       UUID formationId,
                                                                       List<BaseCombatEntity> entities,
                                                                       Level level,
                                                                       String formationType,
                                                                       float worldYaw) {
        BlockPos worldCenterPos = BlockPos.containing(worldCenter);
        List<BlockPos> worldPositions = getFormationPositions(worldCenterPos, entities, level, formationType, worldYaw, null);
        List<BlockPos> mappedPositions = new ArrayList<>(worldPositions.size());

        for (int i = 0; i < worldPositions.size(); i++) {
            BlockPos worldPosition = worldPositions.get(i);
            Vec3 mapped = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(targetCoordinateSpace, Vec3.atCenterOf(worldPosition));
            BlockPos mappedPosition = BlockPos.containing(mapped);
            mappedPositions.add(mappedPosition);
            logFormMoveFirstStageMapping(formationId, i, level, worldCenter, targetCoordinateSpace, worldPosition, mappedPosition);
        }

        return mappedPositions;
    }

    /**
     * Chooses the shape generator for one spacing group. Its result is concatenated with the other
     * groups' results, so a group's position count follows its generator.
     */
    private static List<BlockPos> getFormationPositionsBySpacing(BlockPos center,
                                                                 int numUnits,
                                                                 FormationSurfaceContext surfaceContext,
                                                                 String formationType,
                                                                 float yaw,
                                                                 int actualSpacing) {
        List<BlockPos> positions = new ArrayList<>();
        // Raises spacing to at least 1 so that rows, rings and columns never collapse onto one
        // block.
        int spacing = Math.max(1, actualSpacing);
        switch (formationType) {
            case "tight" -> {
                int[] dimensions = calculateRectangularDimensions(numUnits, "tight");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
            case "line" -> {
                int[] dimensions = calculateRectangularDimensions(numUnits, "line");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
            case "line_loose" -> {
                // "line_loose" shares the line dimensions; it differs from "line" only through the
                // +1 spacing offset applied earlier in getActualFormationSpacing.
                int[] dimensions = calculateRectangularDimensions(numUnits, "line");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
            case "circle" -> {
                // Leaves about 30% of the rings needed for the unit count empty in the middle,
                // matching the estimate in estimateSubFormationDepth.
                int emptyRings = computeEmptyRings(numUnits, 0.30);
                positions.addAll(generateSmartHollowCircularFormation(center, numUnits, surfaceContext, spacing, emptyRings, yaw));
                // The generator fills rings from the inside out, so reversing the list puts the
                // outermost ring's positions first.
                Collections.reverse(positions);
            }
            case "wedge" -> {
                int lateralSpacing = spacing;
                // Rows are one block deeper than the lateral spacing, which
                // estimateSubFormationDepth also assumes when it sizes a wedge group.
                int depthSpacing = spacing + 1;
                positions.addAll(generateWedgeFormation(center, numUnits, surfaceContext, lateralSpacing, depthSpacing, yaw));
            }
            // "loose" 及其他类型
            default -> {
                int[] dimensions = calculateRectangularDimensions(numUnits, "loose");
                positions.addAll(generateRectangularFormation(center, numUnits, surfaceContext, spacing, yaw, dimensions[0], dimensions[1]));
            }
        }
        return positions;
    }

    /**
     * Uses pitch 0 and drops the vertical part, falling back to +Z if the horizontal vector is
     * near zero, so callers always get a unit-length flat vector.
     */
    private static Vec3 getFormationForwardDirection(float yaw) {
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 horizontalForward = new Vec3(forward.x, 0.0D, forward.z);
        if (horizontalForward.lengthSqr() < 1.0E-6D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return horizontalForward.normalize();
    }

    /**
     * Effective spacing is (base spacing + formation offset) * multiplier, with a floor of 1. For
     * example, base 2 in "loose" (+2) with multiplier 2 gives 8; a null entity counts as base 1
     * and multiplier 1.
     */
    private static int getActualFormationSpacing(BaseCombatEntity entity, String formationType) {
        int unitSpacing = getUnitSpacing(entity);
        int formationSpacing = getFormationSpacingOffset(formationType);
        int spacingMultiplier = entity == null ? 1 : entity.getFormationSpacingMultiplier();
        return Math.max(1, (unitSpacing + formationSpacing) * spacingMultiplier);
    }

    private static int getUnitSpacing(BaseCombatEntity entity) {
        if (entity == null) {
            return 1;
        }
        // Takes the per-unit base spacing from DraggedFormationLayout, so dragged and non-dragged
        // formations space the same unit alike.
        return DraggedFormationLayout.resolveBaseSpacing(entity);
    }

    /**
     * Extra blocks added to a unit's base spacing for each formation type; loose shapes spread
     * units further apart and tight shapes add nothing.
     */
    private static int getFormationSpacingOffset(String formationType) {
        switch (formationType) {
            case "loose" -> {
                return 2;
            }
            case "line_loose" -> {
                return 1;
            }
            case "circle" -> {
                return 1;
            }
            case "tight", "line", "wedge" -> {
                return 0;
            }
            default -> {
                return 0;
            }
        }
    }

    /**
     * Estimates a group's extent in blocks along the forward axis, used only to space stacked
     * groups. It returns 1 for an empty group and mirrors the geometry each generator produces.
     */
    private static int estimateSubFormationDepth(String formationType, int unitCount, int actualSpacing) {
        if (unitCount <= 0) {
            return 1;
        }

        int spacing = Math.max(1, actualSpacing);
        switch (formationType) {
            case "circle" -> {
                // For a circle the estimate is the ring count from the area plus the empty rings,
                // times spacing, doubled for the diameter. For example, 20 units at spacing 1 give
                // ceil(sqrt(20 / π)) = 3, plus 1 empty ring, so radius 4 and depth 9.
                int ringEstimate = (int) Math.ceil(Math.sqrt(unitCount / Math.PI));
                int emptyRings = computeEmptyRings(unitCount, 0.30);
                int radius = Math.max(1, (ringEstimate + emptyRings) * spacing);
                return radius * 2 + 1;
            }
            case "wedge" -> {
                // Finds the smallest row count n with n(n + 1) / 2 >= unitCount. For example, 10
                // units give (sqrt(81) - 1) / 2 = 4 rows; at spacing 1 the row step is 2, so the
                // depth is 3 * 2 + 1 = 7.
                int rows = (int) Math.ceil((Math.sqrt(8.0D * unitCount + 1.0D) - 1.0D) / 2.0D);
                int depthSpacing = spacing + 1;
                return Math.max(1, (rows - 1) * depthSpacing + 1);
            }
            case "line", "line_loose" -> {
                // For a line the depth is its row count, the first element of the dimensions
                // array, spread at the group spacing.
                int[] lineDimensions = calculateRectangularDimensions(unitCount, "line");
                int lineHeight = Math.max(1, lineDimensions[0]);
                return Math.max(1, (lineHeight - 1) * spacing + 1);
            }
            default -> {
                int[] dimensions = calculateRectangularDimensions(unitCount, formationType);
                int height = Math.max(1, dimensions[0]);
                return Math.max(1, (height - 1) * spacing + 1);
            }
        }
    }

    /**
     * One spacing group's layout data; axisOffset is the only mutable field and is written by the
     * stacking loop and then by the re-centering loop.
     */
    private static class SubFormationSpec {
        private final int actualSpacing;
        private final int unitCount;
        private final int depth;
        private double axisOffset;

        private SubFormationSpec(int actualSpacing, int unitCount, int depth) {
            this.actualSpacing = actualSpacing;
            this.unitCount = unitCount;
            this.depth = depth;
            this.axisOffset = 0.0D;
        }
    }

    /**
     * Holds, for one formation call, the world, the reference unit and the center that unreachable
     * positions fall back toward.
     *
     * Bundles what a ground check needs: the level to read blocks from and, optionally, a
     * reference entity whose sub-level bounds the accepted positions.
     */
    private static class FormationSurfaceContext {
        /**
         * Number of interpolation steps from an unusable position back toward the center; the last
         * step lands on the center itself.
         */
        private static final int SUBLEVEL_FALLBACK_STEPS = 12;

        private final Level level;
        private final BaseCombatEntity referenceEntity;
        private final BlockPos center;
        private final boolean constrainToReferenceSubLevel;

        private FormationSurfaceContext(Level level, BaseCombatEntity referenceEntity, BlockPos center) {
            this.level = level;
            this.referenceEntity = referenceEntity;
            this.center = center;
            // Worked out once, at construction, so every later position test reuses the same
            // answer instead of querying the entity again.
            this.constrainToReferenceSubLevel = SableEntityRotationCompat.isInSableSubLevel(referenceEntity);
        }

        /**
         * Without a sub-level constraint every position passes; with one, a position must map into
         * the reference unit's coordinate space.
         *
         * Returns true for every position when the reference entity is not in a sub-level.
         * Otherwise it accepts only positions whose block center shares that entity's coordinate
         * space, so ground found in another space is rejected.
         */
        private boolean isInReferenceSubLevel(BlockPos pos) {
            return !constrainToReferenceSubLevel
                    || SableEntityRotationCompat.isInSameCoordinateSpace(referenceEntity, Vec3.atCenterOf(pos));
        }
    }

    /**
     * 生成矩形编队
     */
    private static List<BlockPos> generateRectangularFormation(BlockPos center, int numUnits, FormationSurfaceContext surfaceContext,
                                                               int spacing, float yaw, int formationHeight, int formationWidth) {
        // The start corner sits half the width and half the height of the grid before the center,
        // using integer division. For example, width 5 at spacing 2 gives columns -4 to 4, while
        // width 4 at spacing 1 gives -2 to 1, one block off toward negative.
        List<BlockPos> generatedPositions = new ArrayList<>();
        if (numUnits <= 0) {
            return generatedPositions;
        }

        BlockPos start = center.offset(
                -(formationWidth / 2 * spacing),
                0,
                -(formationHeight / 2 * spacing)
        );
        int counter = 0;
        // Filling runs from the last row and last column backward, so an incomplete row is row 0
        // and is filled from its high-column end. Each cell is rotated about the center before its
        // height is resolved.
        for (int i = formationHeight - 1; i >= 0; i--) {
            for (int j = formationWidth - 1; j >= 0 && counter < numUnits; j--) {
                BlockPos pos = start.offset(j * spacing, 0, i * spacing);
                BlockPos rotatedPos = rotatePosition(center, pos, yaw);
                BlockPos adjustedPos = resolveFormationSurfacePosition(rotatedPos, surfaceContext, 10);
                generatedPositions.add(adjustedPos);
                counter++;
            }
            if (counter >= numUnits) break;
        }
        return generatedPositions;
    }

    /**
     * 根据单位数量和编队类型计算矩形编队的维度 (高度/深度, 宽度/列数).
     * 对于 "tight", "loose" 等类型, 它会尝试逼近一个较紧凑、偏宽的形状.
     * 对于 "line" 类型, 它会尝试创建一个有限深度的长队列.
     *
     * @param numUnits 单位总数.
     * @param formationType 用于选择布局策略 ("line" 单独处理).
     * @return 一个长度为2的数组 [formationHeight, formationWidth].
     */
    public static int[] calculateRectangularDimensions(int numUnits, String formationType) {
        // Width is derived from height by rounding up, so height * width always covers numUnits. A
        // count of zero or less returns 0 x 0.
        int formationHeight;
        int formationWidth;

        if (numUnits <= 0) {
            return new int[]{0,0};
        }

        switch (formationType) {
            case "line":
                // 目标是创建一个相对较浅的线性阵型。
                // 行数 (深度) 会被限制在一个较小的、合理的范围内。
                // 使用 Math.sqrt(numUnits / 10.0) 作为基础，这样小规模部队也能形成更均衡的线。
                formationHeight = (int) Math.ceil(Math.sqrt(numUnits / 10.0));
                if (formationHeight == 0) formationHeight = 1; // 确保至少有一行
                // 根据行数和总单位数计算列数
                formationWidth = (int) Math.ceil((double) numUnits / formationHeight);
                break;
            case "loose":
            case "tight":
            default:
                // 通用策略：逼近一个较方正的阵列，略微偏向更宽。
                formationHeight = (int) Math.ceil(Math.sqrt(numUnits * 1.5 / 5.0));
                if (formationHeight == 0) formationHeight = 1;
                formationWidth = (int) Math.ceil((double) numUnits / formationHeight);

                // Ensure reasonable aspect ratio, prefer wider than taller for tight/loose
                if (formationWidth < formationHeight && numUnits > 1) { // if it became taller than wide
                    int temp = formationHeight;
                    formationHeight = formationWidth;
                    formationWidth = temp;
                }
                break;
        }
        //确保行数乘以列数不小于单位数，以防向上取整导致的微小不匹配
        if (formationHeight * formationWidth < numUnits) {
            if (formationWidth >= formationHeight) { // if wider or square-ish
                formationWidth = (int) Math.ceil((double) numUnits / formationHeight);
            } else { // if taller, recalculate height
                formationHeight = (int) Math.ceil((double) numUnits / formationWidth);
            }
        }
        if (numUnits == 1) { // 特殊情况，单人计为1x1
            formationHeight = 1;
            formationWidth = 1;
        }
        return new int[]{formationHeight, formationWidth};
    }

    /**
     * 计算空心圆阵应空出的中心环数.
     * 向上取整并确保至少保留1环空心。
     */
    private static int computeEmptyRings(int numUnits, double ratio) {
        // With more than three units, rings are counted until cumulative capacity (6, 12, 18, 25,
        // 31, 37, ...) covers the count. For example, 20 units need 3 rings and ceil(0.9) = 1 ring
        // is left empty; 100 units need 6 rings, leaving ceil(1.8) = 2.
        if (numUnits <= 3) {
            return 0; // 单位太少, 不做空心
        }
        // 根据单位总数计算需要多少环
        int unitsPlaced = 0;
        int ring = 0;
        // 逐环累加, 计算可容纳的单位数
        while (unitsPlaced < numUnits) {
            // 对于下一环的容量: 周长/spacing = 2π*(ring+1)
            int capacity = (int) Math.floor(2.0 * Math.PI * (ring + 1));
            unitsPlaced += capacity;
            ring++;
        }
        int totalRings = ring;
        // 空心环数 = 向上取整(总环数 * ratio) => 确保至少留出1环
        int emptyRings = (int) Math.ceil(totalRings * ratio);
        return Math.max(1, emptyRings);
    }

    /**
     * 生成基础环状编队(填满每一环),不带空心逻辑
     */
    private static List<BlockPos> generateCircularFormation(BlockPos center, int numUnits, FormationSurfaceContext surfaceContext,
                                                            int spacing, float yaw) {
        // Places rings at radius spacing * (k + 1) with capacities 6, 12, 18 and so on. The final,
        // partly filled ring spreads its units evenly over the full circle, and every ring starts
        // at the yaw angle.
        List<BlockPos> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }
        // 特殊情况: 就一个单位, 直接居中
        if (numUnits == 1) {
            positions.add(resolveFormationSurfacePosition(center, surfaceContext, 10));
            return positions;
        }
        // 转换yaw为弧度
        double yawRad = Math.toRadians(yaw);

        int unitsRemaining = numUnits;
        int ringIndex = 0;
        // 循环填满每一环
        while (unitsRemaining > 0) {
            // 该环半径 = spacing*(ringIndex+1)
            double r = spacing * (ringIndex + 1);
            // 计算当前环最多可容纳数 = floor(2πr / spacing)
            int maxInRing = (int) Math.floor((2.0 * Math.PI * r) / spacing);
            maxInRing = Math.max(1, maxInRing);

            // 实际放置数量 = min(maxInRing, unitsRemaining)
            int unitsThisRing = Math.min(maxInRing, unitsRemaining);
            // 该环角度步长
            double angleStep = 2.0 * Math.PI / unitsThisRing;
            for (int i = 0; i < unitsThisRing; i++) {
                // 当前角度，加上初始 yaw旋转
                double theta = i * angleStep + yawRad;
                // 坐标
                int dx = (int) Math.round(r * Math.cos(theta));
                int dz = (int) Math.round(r * Math.sin(theta));
                BlockPos rawPos = center.offset(dx, 0, dz);
                positions.add(resolveFormationSurfacePosition(rawPos, surfaceContext, 10));
            }
            unitsRemaining -= unitsThisRing;
            ringIndex++;
        }
        return positions;
    }

    /**
     * 智能空心圆阵,按 emptyRings 留中心空心,并实现两种环间处理:
     * 若下一环放不全,就把剩余单位平铺到上一环;
     * 否则正常铺满下一环.
     *
     * @param center      中心点
     * @param numUnits    单位总数
     * @param spacing     环间距
     * @param emptyRings  中心留空的环数
     * @param yaw         初始旋转角度(度)
     * @return 生成的BlockPos列表
     */
    private static List<BlockPos> generateSmartHollowCircularFormation(BlockPos center, int numUnits, FormationSurfaceContext surfaceContext,
                                                                       int spacing, int emptyRings, float yaw) {
        // Unlike generateCircularFormation, the first ring is at radius spacing * (emptyRings +
        // 1), leaving the middle hollow.
        List<BlockPos> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }

        // 边界检查:单位很少或无需空心
        if (numUnits <= 3 || emptyRings == 0) {
            return generateCircularFormation(center, numUnits, surfaceContext, spacing, yaw);
        }

        double yawRad = Math.toRadians(yaw);
        int unitsRemaining = numUnits;
        int ringIdx = emptyRings;        // 从第 emptyRings 圈开始

        // lastRingStart 记录上一环的 positions 索引, 并且初始为 -1 表示"还没铺过任何环"
        int lastRingStart = -1;

        while (unitsRemaining > 0) {
            double r = spacing * (ringIdx + 1);
            // 本圈最大容量（至少 1）
            int cap = (int) Math.floor(2 * Math.PI * r / spacing);
            cap = Math.max(1, cap);

            // --- 第一圈容量降级 ---
            if (unitsRemaining < cap && lastRingStart < 0) {
                // 第一圈就放不满时,用剩余单位数作为实际容量 cap
                cap = unitsRemaining;
            }

            if (unitsRemaining >= cap) {
                // 这一圈能全放
                lastRingStart = positions.size();
                double angleStep = 2 * Math.PI / cap;
                for (int i = 0; i < cap; i++) {
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(r * Math.cos(theta));
                    int dz = (int) Math.round(r * Math.sin(theta));
                    BlockPos raw = center.offset(dx, 0, dz);
                    positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));
                }
                unitsRemaining -= cap;
                ringIdx++;

            } else {
                // 能进入这里,说明前面已铺出至少一环,把剩余单位重铺到上一环
                List<BlockPos> lastRing = positions.subList(lastRingStart, positions.size());
                int newCount = lastRing.size() + unitsRemaining;
                lastRing.clear();

                // ringIdx was already incremented, so spacing * ringIdx is the radius of the ring
                // being rebuilt.
                double rLast = spacing * ringIdx;
                double angleStep = 2 * Math.PI / newCount;
                for (int i = 0; i < newCount; i++) {
                    double theta = i * angleStep + yawRad;
                    int dx = (int) Math.round(rLast * Math.cos(theta));
                    int dz = (int) Math.round(rLast * Math.sin(theta));
                    BlockPos raw = center.offset(dx, 0, dz);
                    lastRing.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));
                }

                // 本轮就此打住
                unitsRemaining = 0;
            }
        }

        return positions;
    }

    /**
     * 生成楔形编队（前排人数按递增排列，整体向后偏移以对齐中心）
     */
    private static List<BlockPos> generateWedgeFormation(
            BlockPos center,
            int numUnits,
            FormationSurfaceContext surfaceContext,
            int lateralSpacing,
            int depthSpacing,
            float yaw
    ) {
        List<BlockPos> positions = new ArrayList<>(numUnits);
        if (numUnits <= 0) {
            return positions;
        }

        double yawRad = Math.toRadians(yaw);
        // Uses its own forward vector (sin, 0, -cos) from the yaw, with right perpendicular to it
        // in the horizontal plane.
        Vec3 forward = new Vec3(Math.sin(yawRad), 0.0D, -Math.cos(yawRad)).normalize();
        Vec3 right = new Vec3(forward.z, 0.0D, -forward.x);

        // 1. 按顺序填充每一行，行人数递增
        List<Integer> rowSizes = new ArrayList<>();
        // Row sizes grow by one per row until units run out, so 7 units give rows of 1, 2, 3 and
        // 1.
        int unitsLeft = numUnits;
        int row = 1;
        while (unitsLeft > 0) {
            int take = Math.min(row, unitsLeft);
            rowSizes.add(take);
            unitsLeft -= take;
            row++;
        }

        // 2. 计算整体偏移（将整个编队整体向后移动，让中心不变）
        int totalRows = rowSizes.size();
        // Row 0 sits rowsAhead * depthSpacing behind the center along this forward vector, and
        // each later row steps depthSpacing forward, so the rows' midpoint falls on the center.
        // For example, 4 rows with depthSpacing 2 sit at -3, -1, 1 and 3.
        double rowsAhead = (totalRows - 1) / 2.0;
        Vec3 tipOffset = forward.scale(-depthSpacing * rowsAhead);
        BlockPos tipPos = center.offset((int) Math.round(tipOffset.x), 0, (int) Math.round(tipOffset.z));

        // 3. 生成每一排的位置（中间对齐）
        for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
            int rowCount = rowSizes.get(rowIdx);

            Vec3 centerOffset = forward.scale(depthSpacing * rowIdx);
            BlockPos rowCenter = tipPos.offset((int) Math.round(centerOffset.x), 0, (int) Math.round(centerOffset.z));

            // 对称横向偏移：0, +1, -1, +2, -2...
            int offsetStep = 0;
            for (int i = 0; i < rowCount; i++) {
                int lateral = offsetStep * lateralSpacing;
                Vec3 sideOffset = right.scale(lateral);
                BlockPos raw = rowCenter.offset((int) Math.round(sideOffset.x), 0, (int) Math.round(sideOffset.z));
                positions.add(resolveFormationSurfacePosition(raw, surfaceContext, 10));

                // Turns the step sequence into 0, +1, -1, +2, -2, ..., so each row fills from its
                // middle outward, alternating sides.
                offsetStep = (offsetStep > 0) ? -offsetStep : -offsetStep + 1;
            }
        }
        return positions;
    }

    /**
     * 垂直调整坐标 (寻找最近的合适地面)
     */
    public static BlockPos adjustYCoordinate(BlockPos pos, Level level, int maxOffset) {
        // Standalone height adjustment that uses the position itself as the fallback center and
        // passes no reference unit.
        return adjustYCoordinate(pos, new FormationSurfaceContext(level, null, pos), maxOffset);
    }

    /**
     * Without a context or center the position is returned as is. Otherwise the height is
     * adjusted, and the result is accepted when it is suitable ground within maxOffset of the
     * center's Y.
     */
    private static BlockPos resolveFormationSurfacePosition(BlockPos pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        if (pos == null || surfaceContext == null || surfaceContext.center == null) {
            return pos;
        }

        BlockPos adjusted = adjustYCoordinate(pos, surfaceContext, maxOffset);
        if (isResolvedFormationSurface(adjusted, surfaceContext, maxOffset)) {
            return adjusted;
        }

        // Outside a sub-level, the first adjustment is returned even when it is unsuitable, and no
        // search toward the center is made.
        if (!surfaceContext.constrainToReferenceSubLevel) {
            return adjusted;
        }

        // 逐步向中心插值，寻找可用的地面
        for (int step = 1; step <= FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS; step++) {
            double t = step / (double) FormationSurfaceContext.SUBLEVEL_FALLBACK_STEPS;
            BlockPos candidate = new BlockPos(
                    (int) Math.round(lerp(pos.getX(), surfaceContext.center.getX(), t)),
                    (int) Math.round(lerp(pos.getY(), surfaceContext.center.getY(), t)),
                    (int) Math.round(lerp(pos.getZ(), surfaceContext.center.getZ(), t))
            );
            adjusted = adjustYCoordinate(candidate, surfaceContext, maxOffset);
            if (isResolvedFormationSurface(adjusted, surfaceContext, maxOffset)) {
                return adjusted;
            }
        }

        return adjustYCoordinate(surfaceContext.center, surfaceContext, maxOffset);
    }

    private static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    /**
     * The height check is against the context center's Y, not the original position's. For
     * example, with center Y 64 and maxOffset 10, ground resolved at Y 75 is rejected.
     */
    private static boolean isResolvedFormationSurface(BlockPos pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        return pos != null
                && surfaceContext != null
                && surfaceContext.center != null
                && isGroundSuitable(pos, surfaceContext)
                && Math.abs(pos.getY() - surfaceContext.center.getY()) <= maxOffset;
    }

    /*
     * Places combat entities into formation slots and sends them there. moveEntitiesToFormation copies
     * and sorts the entity list. It may shift every slot so the status's center anchor lands on the
     * stage-one center, then lets assignFormationSlots permute entities to cut horizontal travel
     * within groups of like entities, and issues one move per entity–slot pair before the status
     * measures first-stage distances. The surface helpers pick a standable Y for a column, either by
     * block-face checks through FormationSurfaceContext, which can hold results to the reference
     * entity's sub-level, or by collision-box tests for dragged layouts. The log methods do work only
     * when their debug flags are on.
     */

    /**
     * Scans one column for the nearest suitable spot within maxOffset blocks. Upward offsets,
     * including the start block itself, are all tried before any downward one, so a match above
     * wins even when a closer one lies below. With maxOffset 0 only pos itself is tested.
     */
    private static BlockPos adjustYCoordinate(BlockPos pos, FormationSurfaceContext surfaceContext, int maxOffset) {
        // 先尝试向上找
        for (int dy = 0; dy <= maxOffset; dy++) {
            BlockPos newPos = pos.above(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        // 再尝试向下找
        for (int dy = 1; dy <= maxOffset; dy++) {
            BlockPos newPos = pos.below(dy);
            if (isGroundSuitable(newPos, surfaceContext)) {
                return newPos;
            }
        }
        return pos; // 如果找不到合适的高度，返回原始位置
    }

    /**
     * Builds one surface position per layout slot, in slot order, so the result lines up index for
     * index with layout.slots(). Each slot's X and Z come from the layout, and baseY is the
     * starting height for the vertical search.
     */
    private static List<BlockPos> resolveDraggedLayoutPositions(DraggedFormationLayout.Layout layout,
                                                                List<BaseCombatEntity> entities,
                                                                Level level,
                                                                int baseY) {
        if (layout == null || layout.isEmpty()) {
            return Collections.emptyList();
        }
        // Indexes entities by UUID so each slot can find its own entity; null entries are skipped.
        // A slot whose entity is absent gets a null entity and falls back to the plain box search.
        Map<UUID, BaseCombatEntity> entitiesById = new HashMap<>();
        for (BaseCombatEntity entity : entities) {
            if (entity != null) {
                entitiesById.put(entity.getUUID(), entity);
            }
        }
        List<BlockPos> positions = new ArrayList<>(layout.slots().size());
        for (DraggedFormationLayout.Slot slot : layout.slots()) {
            BaseCombatEntity entity = entitiesById.get(slot.entityId());
            BlockPos raw = BlockPos.containing(slot.x(), baseY, slot.z());
            positions.add(findDraggedFormationSurface(level, entity, slot, raw));
        }
        return positions;
    }

    /**
     * Ship-navigated entities delegate to their navigation's command-target resolution. Otherwise
     * the search alternates outward from raw: 0, +1, -1, +2, -2 and so on up to ±10. The first
     * collision-box fit wins, and raw is returned unchanged if nothing fits or there is no level.
     */
    private static BlockPos findDraggedFormationSurface(Level level,
                                                        BaseCombatEntity entity,
                                                        DraggedFormationLayout.Slot slot,
                                                        BlockPos raw) {
        if (entity != null && entity.getNavigation() instanceof SurfaceShipNavigation navigation) {
            return navigation.resolveCommandTarget(raw);
        }
        if (level == null) {
            return raw;
        }
        for (int offset = 0; offset <= 10; offset++) {
            BlockPos above = raw.above(offset);
            if (isDraggedFormationPositionSafe(level, entity, slot, above)) {
                return above;
            }
            // Offset 0 has no separate below position, so only the above test runs for it and the
            // start block is not checked twice.
            if (offset > 0) {
                BlockPos below = raw.below(offset);
                if (isDraggedFormationPositionSafe(level, entity, slot, below)) {
                    return below;
                }
            }
        }
        return raw;
    }

    /**
     * Builds a box the size of the slot, centered on the block column and resting on the block's
     * bottom face. For width 0.6 the half width is 0.3, so the box spans x+0.2 to x+0.8. Width and
     * height are floored at 0.1 so a zero-sized slot still gets a testable box.
     */
    private static boolean isDraggedFormationPositionSafe(Level level,
                                                          BaseCombatEntity entity,
                                                          DraggedFormationLayout.Slot slot,
                                                          BlockPos position) {
        double centerX = position.getX() + 0.5D;
        double centerZ = position.getZ() + 0.5D;
        double halfWidth = Math.max(0.1D, slot.width() / 2.0D);
        AABB box = new AABB(
                centerX - halfWidth, position.getY(), centerZ - halfWidth,
                centerX + halfWidth, position.getY() + Math.max(0.1D, slot.height()), centerZ + halfWidth
        );
        // A riding entity is tested with its vehicle as the collision entity, since the vehicle is
        // what occupies the ground. Otherwise the entity itself is used, which may be null.
        Entity collisionEntity = entity == null || entity.getVehicle() == null ? entity : entity.getVehicle();
        // A position fits when the box itself is free of blocks but the same box lowered by 0.2
        // hits one. That means there is open space with something solid just underneath to stand
        // on.
        return !hasDraggedFormationBlockCollision(level, collisionEntity, box)
                && hasDraggedFormationBlockCollision(level, collisionEntity, box.move(0.0D, -0.2D, 0.0D));
    }

    /**
     * Reports whether any non-empty block collision shape overlaps the box, stopping at the first
     * hit.
     */
    private static boolean hasDraggedFormationBlockCollision(Level level, Entity entity, AABB box) {
        for (VoxelShape shape : level.getBlockCollisions(entity, box)) {
            if (!shape.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // 检查位置是否合适，水不合适
    public static boolean isGroundSuitable(BlockPos pos, Level level) {
        // Wraps the level in a context centered on pos with no reference entity, so callers
        // outside this class can run the same block checks.
        return isGroundSuitable(pos, new FormationSurfaceContext(level, null, pos));
    }

    private static boolean isGroundSuitable(BlockPos pos, FormationSurfaceContext surfaceContext) {
        // Null inputs, or a position outside the reference entity's sub-level, count as unsuitable
        // rather than throwing.
        if (pos == null || surfaceContext == null || surfaceContext.level == null || !surfaceContext.isInReferenceSubLevel(pos)) {
            return false;
        }

        // pos is the block the entity's feet occupy; the block under it is the one that must carry
        // the entity.
        BlockState blockAbove = surfaceContext.level.getBlockState(pos);
        BlockState blockBelow = surfaceContext.level.getBlockState(pos.below());

        // 检查上方是否为空气或可穿过的方块（特别处理雪地）
        boolean canPassThroughAbove = blockAbove.isAir() || canPassThroughBlock(blockAbove);

        // 检查下方是否为可站立的固体方块
        boolean canStandOn = blockBelow.isFaceSturdy(surfaceContext.level, pos.below(), Direction.UP);

        // Both conditions must hold. For example, an air block over stone passes, while air over
        // water fails because water has no sturdy upward face.
        return canPassThroughAbove && canStandOn;
    }

    // 是否可以穿过
    private static boolean canPassThroughBlock(BlockState blockState) {
        // 可穿过的方块：雪（但不包括雪块）
        return blockState.getBlock().toString().contains("snow") && !blockState.isSolid();
    }

    /**
     * Rotates pos about center in the horizontal plane by yaw degrees and keeps the center's Y.
     * For yaw 90 and an offset of (2, 0), cos is 0 and sin is 1, so the new offset is (0, 2).
     * Results are rounded to whole blocks, so repeated rotations can drift by a block.
     */
    private static BlockPos rotatePosition(BlockPos center, BlockPos pos, float yaw) {
        double radians = Math.toRadians(yaw);
        int x = pos.getX() - center.getX();
        int z = pos.getZ() - center.getZ();
        int rotatedX = (int)Math.round(x * Math.cos(radians) - z * Math.sin(radians));
        int rotatedZ = (int)Math.round(x * Math.sin(radians) + z * Math.cos(radians));
        return center.offset(rotatedX, 0, rotatedZ);
    }

    // 移动
    public static void moveEntitiesToFormation(List<BaseCombatEntity> entities, List<BlockPos> positions,
            int priority, UUID formationUUID, String formationType) {
        // Entities and slots are paired by index, so a size mismatch would leave someone without a
        // slot; the whole move is skipped instead.
        if (entities.size() != positions.size()) {
            return;
        }
        boolean ignoreCombatEntities = shouldIgnoreCombatEntitiesForPriority(priority);
        // The speed computed over all entities, with combat entities not ignored, is handed to the
        // second computation, which applies the priority-dependent setting.
        double rigidMinSpeed = calculateFormationMinSpeed(entities, ignoreCombatEntities,
                calculateFormationMinSpeed(entities, false, 0.01));
        // Copied so that the sorting and slot reassignment below reorder only this local list, not
        // the caller's.
        entities = new ArrayList<>(entities);
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        sortEntitiesForFormationAssignment(entities, sanitizedFormationType);
        FormationStatus status = getFormationStatus(formationUUID);
        int navyCenterAnchorIndex = -1;
        // Slots are shifted before slot assignment so that distances are measured to the positions
        // the entities will actually be sent to.
        if (status != null && status.shouldAlignSlotsToCenterAnchor()) {
            positions = alignPositionsToCenterAnchor(entities, positions, status);
            // The anchor's index is noted before reassignment. The slot at that index stays the
            // anchor slot even if a different entity ends up there.
            for (int i = 0; i < entities.size(); i++) {
                if (entities.get(i).getUUID().equals(status.getCenterAnchorEntityId())) {
                    navyCenterAnchorIndex = i;
                    break;
                }
            }
        }
        boolean reassignedSlots = assignFormationSlots(entities, positions, sanitizedFormationType,
                status != null && status.allowSlotReassignment);
        if (status != null) {
            status.allowSlotReassignment = false;
        }
        // After a permutation, the entity now occupying the anchor slot becomes the new center
        // anchor, and every member is told so that they share one anchor id.
        if (reassignedSlots && navyCenterAnchorIndex >= 0) {
            UUID closestAnchorId = entities.get(navyCenterAnchorIndex).getUUID();
            status.setCenterAnchorEntityId(closestAnchorId);
            for (BaseCombatEntity entity : entities) {
                entity.setFormationCenterAnchorId(closestAnchorId);
            }
        }
        // Positions keep their order, while entities may have been permuted, so index i pairs each
        // entity with its assigned slot.
        for (int i = 0; i < entities.size(); i++) {
            logFormMoveSlot(formationUUID, entities.get(i), positions.get(i), priority, sanitizedFormationType);
            formMoveEntity(entities.get(i), positions.get(i), priority, formationUUID, rigidMinSpeed);
        }
        // 开始形成检查（评估阵型行进距离）
        if (status != null) {
            for (BaseCombatEntity entity : entities) {
            // Queue-mode entities are left out of the first-stage distance evaluation.
            if (entity != null && !entity.getQueueMode()) {
                status.evaluateFirstStageDistance(entity);
            }
            }
        }
    }

    /**
     * Moves the whole slot pattern rigidly so the anchor entity's slot lands on the stage-one
     * center's X and Z. For an anchor slot at (10, 64, 5) and a center at (12, 70, 5), every slot
     * gets x+2; Y is never touched. Any missing piece or an anchor not in the list returns the
     * positions unchanged.
     */
    private static List<BlockPos> alignPositionsToCenterAnchor(List<BaseCombatEntity> entities,
                                                              List<BlockPos> positions,
                                                              FormationStatus status) {
        if (entities == null || positions == null || entities.size() != positions.size() || status == null) {
            return positions;
        }
        UUID anchorId = status.resolveCenterAnchorEntityId(entities);
        if (anchorId == null) {
            return positions;
        }
        int anchorIndex = -1;
        for (int i = 0; i < entities.size(); i++) {
            BaseCombatEntity entity = entities.get(i);
            if (entity != null && anchorId.equals(entity.getUUID())) {
                anchorIndex = i;
                break;
            }
        }
        if (anchorIndex < 0) {
            return positions;
        }
        BlockPos anchorSlot = positions.get(anchorIndex);
        BlockPos desiredAnchorSlot = status.getStageOneCenter();
        int offsetX = desiredAnchorSlot.getX() - anchorSlot.getX();
        int offsetZ = desiredAnchorSlot.getZ() - anchorSlot.getZ();
        // No shift is needed, so the original list is returned as is rather than a copy.
        if (offsetX == 0 && offsetZ == 0) {
            return positions;
        }
        List<BlockPos> aligned = new ArrayList<>(positions.size());
        for (BlockPos position : positions) {
            aligned.add(position.offset(offsetX, 0, offsetZ));
        }
        return aligned;
    }

    /**
     * Dragged formations use the layout's own ordering. All others sort by actual spacing, then
     * role priority, then stored slot order, then UUID. The UUID tiebreak makes the order the same
     * on every call for the same set of entities.
     */
    private static void sortEntitiesForFormationAssignment(List<BaseCombatEntity> entities, String formationType) {
        if (entities == null) {
            return;
        }
        String sanitizedFormationType = FormationTypes.sanitizeNonNone(formationType);
        if ("dragged".equals(sanitizedFormationType)) {
            entities.sort(DraggedFormationLayout::compareEntities);
            return;
        }
        entities.sort((e1, e2) -> {
            int spacingCompare = Integer.compare(
                    getActualFormationSpacing(e1, sanitizedFormationType),
                    getActualFormationSpacing(e2, sanitizedFormationType)
            );
            if (spacingCompare != 0) {
                return spacingCompare;
            }

            int roleCompare = Integer.compare(getFormationRolePriority(e1), getFormationRolePriority(e2));
            if (roleCompare != 0) {
                return roleCompare;
            }

            // A negative slot order means never assigned. It is treated as Integer.MAX_VALUE so
            // those entities sort after ones that already hold a slot.
            int orderCompare = Integer.compare(
                    e1.getFormationSlotOrder() < 0 ? Integer.MAX_VALUE : e1.getFormationSlotOrder(),
                    e2.getFormationSlotOrder() < 0 ? Integer.MAX_VALUE : e2.getFormationSlotOrder()
            );
            if (orderCompare != 0) {
                return orderCompare;
            }

            return e1.getUUID().compareTo(e2.getUUID());
        });
    }

    /**
     * Runs the assignment with reassignment disallowed, so it only acts on a group where no entity
     * holds a slot yet.
     */
    private static boolean assignInitialFormationSlots(List<BaseCombatEntity> entities,
                                                      List<BlockPos> positions,
                                                      String formationType) {
        return assignFormationSlots(entities, positions, formationType, false);
    }

    /**
     * Permutes entities within groups so the total horizontal distance to their slots is smallest,
     * then writes the result back into entities and records each entity's slot order. It returns
     * false, leaving everything untouched, when the list is empty, sizes differ, any entity has a
     * combined formation, any coordinate is not finite, or slots exist and the gain is too small.
     * When no entity holds a slot, the computed permutation is always applied.
     */
    private static boolean assignFormationSlots(List<BaseCombatEntity> entities,
                                                      List<BlockPos> positions,
                                                      String formationType,
                                                      boolean allowReassignment) {
        boolean hasBeenAssigned = entities.stream()
                .anyMatch(entity -> entity.getFormationSlotOrder() >= 0);
        if (entities.isEmpty()
                || entities.size() != positions.size()
                || entities.stream().anyMatch(BaseCombatEntity::hasCombinedFormation)
                || (hasBeenAssigned && !allowReassignment)) {
            return false;
        }

        List<Vec3> sourcePositions = new ArrayList<>(entities.size());
        List<Vec3> targetPositions = new ArrayList<>(entities.size());
        Map<Object, List<Integer>> assignmentGroups = new LinkedHashMap<>();
        boolean dragged = "dragged".equals(formationType);
        for (int index = 0; index < entities.size(); index++) {
            BaseCombatEntity entity = entities.get(index);
            // Distances run from each entity's world-space pathing position to the slot projected
            // into world space. For ship navigation the slot is first turned into the navigation's
            // command target instead of the block center.
            Vec3 source = SableEntityRotationCompat.getEntityWorldPosition(entity.getPathingPositionTarget());
            Vec3 target = SableEntityRotationCompat.projectCommandPositionToWorld(
                    entity.level(),
                    entity.getNavigation() instanceof SurfaceShipNavigation navigation
                            ? navigation.commandTargetPosition(positions.get(index))
                            : Vec3.atCenterOf(positions.get(index))
            );
            if (!Double.isFinite(source.x)
                    || !Double.isFinite(source.z)
                    || !Double.isFinite(target.x)
                    || !Double.isFinite(target.z)) {
                return false;
            }
            sourcePositions.add(source);
            targetPositions.add(target);
            // Only entities with an equal group key may swap slots, so spacing, role and naval
            // profile stay matched to the slot pattern. FormationAssignmentGroup is a record, so
            // equal component values give equal map keys.
            Object group = dragged
                    ? DraggedFormationLayout.assignmentGroup(entity)
                    : new FormationAssignmentGroup(
                    getActualFormationSpacing(entity, formationType),
                    getFormationRolePriority(entity),
                    NavyFormationGeometry.assignmentKey(entity));
            // LinkedHashMap keeps groups in first-seen order, so groups are processed in the
            // sorted entity order.
            assignmentGroups.computeIfAbsent(group, key -> new ArrayList<>()).add(index);
        }

        List<BaseCombatEntity> reordered = new ArrayList<>(entities);
        double currentDistance = 0.0;
        double optimalDistance = 0.0;
        for (List<Integer> indices : assignmentGroups.values()) {
            int groupSize = indices.size();
            // A one-entity group has nothing to swap; its distance is added to both totals equally
            // so the comparison stays fair.
            if (groupSize < 2) {
                Vec3 source = sourcePositions.get(indices.get(0));
                Vec3 target = targetPositions.get(indices.get(0));
                double distance = Math.hypot(source.x - target.x, source.z - target.z);
                currentDistance += distance;
                optimalDistance += distance;
                continue;
            }
            // costs[s][t] is the horizontal distance from source entity s to target slot t, both
            // local to this group.
            double[][] costs = new double[groupSize][groupSize];
            for (int sourceIndex = 0; sourceIndex < groupSize; sourceIndex++) {
                Vec3 source = sourcePositions.get(indices.get(sourceIndex));
                for (int targetIndex = 0; targetIndex < groupSize; targetIndex++) {
                    Vec3 target = targetPositions.get(indices.get(targetIndex));
                    costs[sourceIndex][targetIndex] = Math.hypot(source.x - target.x, source.z - target.z);
                }
            }
            int[] assignment = FormationSlotAssignment.assign(costs);
            for (int sourceIndex = 0; sourceIndex < groupSize; sourceIndex++) {
                int targetIndex = assignment[sourceIndex];
                // assignment[s] is read as the target slot chosen for source s, so that entity is
                // placed at the target's index in the full list.
                reordered.set(indices.get(targetIndex), entities.get(indices.get(sourceIndex)));
                // The diagonal is the cost of the current order, where each entity keeps the slot
                // at its own index; the chosen pairs give the new total.
                currentDistance += costs[sourceIndex][sourceIndex];
                optimalDistance += costs[sourceIndex][targetIndex];
            }
        }

        // An existing order is only replaced when FormationSlotAssignment judges the saving from
        // currentDistance to optimalDistance worthwhile for this many entities, which keeps
        // formations from reshuffling on small gains.
        if (hasBeenAssigned && !FormationSlotAssignment.isWorthReassigning(
                currentDistance, optimalDistance, entities.size())) {
            return false;
        }
        // Entities are written back in place and each entity's slot order is set to its new index,
        // which the sort uses on later calls.
        for (int index = 0; index < reordered.size(); index++) {
            BaseCombatEntity entity = reordered.get(index);
            entities.set(index, entity);
            entity.setFormationSlotOrder(index);
        }
        return true;
    }

    /**
     * Value key for grouping: entities with the same spacing, role priority and naval assignment
     * key land in one assignment group.
     */
    private record FormationAssignmentGroup(int spacing, int role, Object navalProfile) { }

    private static void logFormMovePlan(String source,
                                        UUID formationId,
                                        List<BaseCombatEntity> entities,
                                        BlockPos targetPos,
                                        BlockPos stageOneCenter,
                                        BlockPos firstStageTargetPos,
                                        BlockPos facingReferencePos,
                                        Vec3 formDirection,
                                        int priority,
                                        String formationType) {
        // Returns before any argument is built, so the sub-level lookups below cost nothing when
        // form-move debugging is off.
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG) {
            return;
        }
        // The first entity stands in for the whole formation when deciding whether the target and
        // stage-one center fall in a sub-level.
        BaseCombatEntity referenceEntity = entities == null || entities.isEmpty() ? null : entities.get(0);
        HywLogger.formMoveInfo(HywLogger.LOGGER,
                "FormMovePlan | source={} formation={} priority={} type={} size={} target={} targetInSable={} stageOneCenter={} stageOneInSable={} firstStageTarget={} facingReference={} formDirection={} referenceEntity={}",
                source,
                formationId,
                priority,
                formationType,
                entities == null ? 0 : entities.size(),
                targetPos,
                referenceEntity != null && targetPos != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), targetPos),
                stageOneCenter,
                referenceEntity != null && stageOneCenter != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), stageOneCenter),
                firstStageTargetPos,
                facingReferencePos,
                formDirection,
                referenceEntity == null ? null : referenceEntity.getUUID());
    }

    /**
     * Logs the world-space stage-one plan along with how many entities sit in the plain world
     * versus in a sub-level. A non-null coordinate space is reported as the stage-one target being
     * in a sub-level.
     */
    private static void logFormMoveStageOneWorldPlan(String source,
                                                     UUID formationId,
                                                     List<BaseCombatEntity> entities,
                                                     Vec3 facingReferenceWorld,
                                                     Vec3 firstStageTargetWorld,
                                                     Vec3 stageOneWorldCenter,
                                                     Object stageOneCoordinateSpace) {
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG) {
            return;
        }
        int worldEntityCount = 0;
        int sableEntityCount = 0;
        List<UUID> worldEntityIds = new ArrayList<>();
        List<UUID> sableEntityIds = new ArrayList<>();
        if (entities != null) {
            // Null entities are skipped, so the two counts can add up to less than the list size.
            for (BaseCombatEntity entity : entities) {
                if (entity == null) {
                    continue;
                }
                if (SableEntityRotationCompat.isInSableSubLevel(entity)) {
                    sableEntityCount++;
                    sableEntityIds.add(entity.getUUID());
                } else {
                    worldEntityCount++;
                    worldEntityIds.add(entity.getUUID());
                }
            }
        }
        HywLogger.formMoveInfo(HywLogger.LOGGER,
                "FormMoveStageOneWorldPlan | source={} formation={} facingReferenceWorld={} firstStageTargetWorld={} stageOneWorldCenter={} stageOneTargetSpaceInSable={} worldCount={} sableCount={} worldEntities={} sableEntities={}",
                source,
                formationId,
                facingReferenceWorld,
                firstStageTargetWorld,
                stageOneWorldCenter,
                stageOneCoordinateSpace != null,
                worldEntityCount,
                sableEntityCount,
                worldEntityIds,
                sableEntityIds);
    }

    /**
     * 记录 setFacing 阵型保持的调试信息：实体与槽位分别在世界和 Sable 子层级中的数量。
     */
    private static void logSetFacingFormationPlan(String source,
                                                  UUID formationId,
                                                  List<BaseCombatEntity> entities,
                                                  BlockPos centerPos,
                                                  List<BlockPos> positions,
                                                  String formationType,
                                                  float facingYaw,
                                                  Vec3 worldFacing,
                                                  boolean queueMode) {
        // Both the set-facing flag and the source filter must pass; other callers log nothing
        // here.
        if (!HywLogger.ENABLE_SET_FACING_FORMATION_DEBUG || !isSetFacingDebugSource(source)) {
            return;
        }

        BaseCombatEntity referenceEntity = entities == null || entities.isEmpty() ? null : entities.get(0);
        int entityWorldCount = 0;
        int entitySableCount = 0;
        int slotWorldCount = 0;
        int slotSableCount = 0;
        List<UUID> worldEntities = new ArrayList<>();
        List<UUID> sableEntities = new ArrayList<>();
        if (entities != null) {
            for (BaseCombatEntity entity : entities) {
                if (entity == null) {
                    continue;
                }
                if (SableEntityRotationCompat.isInSableSubLevel(entity)) {
                    entitySableCount++;
                    sableEntities.add(entity.getUUID());
                } else {
                    entityWorldCount++;
                    worldEntities.add(entity.getUUID());
                }
            }
        }
        // Slots are classified using the first entity's level. A null slot falls into the world
        // count.
        if (positions != null && referenceEntity != null) {
            for (BlockPos position : positions) {
                if (position != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), position)) {
                    slotSableCount++;
                } else {
                    slotWorldCount++;
                }
            }
        }

        // The center is logged both as stored and projected to world space, and the reference
        // entity both by its long-distance pathing position and its world position, so that
        // mismatched coordinate spaces can be spotted.
        HywLogger.setFacingFormationInfo(HywLogger.LOGGER,
                "SetFacingFormationPlan | source={} formation={} type={} size={} queueMode={} center={} centerInSable={} centerWorld={} facingYaw={} worldFacing={} slotWorldCount={} slotSableCount={} entityWorldCount={} entitySableCount={} worldEntities={} sableEntities={} referenceEntity={} referenceLogical={} referenceWorld={}",
                source,
                formationId,
                formationType,
                entities == null ? 0 : entities.size(),
                queueMode,
                centerPos,
                referenceEntity != null && centerPos != null && SableEntityRotationCompat.isInSableSubLevel(referenceEntity.level(), centerPos),
                referenceEntity != null && centerPos != null
                        ? SableEntityRotationCompat.projectCommandPositionToWorld(referenceEntity.level(), Vec3.atCenterOf(centerPos))
                        : null,
                facingYaw,
                worldFacing,
                slotWorldCount,
                slotSableCount,
                entityWorldCount,
                entitySableCount,
                worldEntities,
                sableEntities,
                referenceEntity == null ? null : referenceEntity.getUUID(),
                referenceEntity == null ? null : SableEntityRotationCompat.getLongDistancePathingPosition(referenceEntity),
                referenceEntity == null ? null : SableEntityRotationCompat.getEntityWorldPosition(referenceEntity));
    }

    /*
     * Static helpers plan and issue group moves for combat entities. They give each unit a role
     * priority, find the slowest usable member speed so a formation moves together, and adjust each
     * slot through GroupPathingManager. They then attach a MoveToBlockGoal or FormMoveGoal, clearing
     * earlier commanded goals unless the unit is in queue mode. Formation moves record each member's
     * first-stage slot on a FormationStatus. FormationMoveBatch holds the second stage back until
     * every formation issued with it reports completion, plus one tick.
     * CombinedFormationStageOneEnvelope measures the widest spread of first-stage slots, and
     * CombinedFormationMoveCompletion applies the combined state once every component arrives.
     */

    /**
     * Logs one slot assignment. It writes only when the general form-move debug flag is on, or
     * when the set-facing flag is on and this formation's status is marked as a set-facing debug
     * source; a null entity or a missing status with the general flag off logs nothing.
     */
    private static void logFormMoveSlot(UUID formationId, BaseCombatEntity entity,
                                        BlockPos slotPos, int priority, String formationType) {
        if (entity == null) {
            return;
        }
        FormationStatus status = getFormationStatus(formationId);
        boolean setFacingDebug = status != null && status.isSetFacingDebugSource();
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG
            && !(HywLogger.ENABLE_SET_FACING_FORMATION_DEBUG && setFacingDebug)) {
            return;
        }
        // The move target is resolved once and used by both log variants, so each reports the same
        // value; a null slot gives a null target and skips every slot-based lookup.
        net.minecraft.core.BlockPos entityMoveTarget =
            slotPos == null ? null : entity.resolveNavigationTarget(slotPos);
        if (setFacingDebug) {
            // merge stores 1 on the first call and adds 1 after that, so calls one to four are
            // logged and from the fifth call on this formation logs no more set-facing slots.
            int logCount = setFacingSlotLogCounts.merge(formationId, 1, Integer::sum);
            if (logCount > 4) {
                return;
            }
            HywLogger.setFacingFormationInfo(
                HywLogger.LOGGER,
                "SetFacingSlot | source={} formation={} entity={} priority={} type={} slot={} slotInSable={} slotWorld={} entityInSable={} entityCrossDomainTarget={} entityMoveTarget={} entityMoveTargetInSable={} entityLogical={} entityWorld={} oldHome={}",
                status.getDebugSource(),
                formationId,
                entity.getUUID(),
                priority,
                formationType,
                slotPos,
                slotPos != null
                    && SableEntityRotationCompat.isInSableSubLevel(entity.level(), slotPos),
                slotPos == null
                    ? null
                    : SableEntityRotationCompat.projectCommandPositionToWorld(
                        entity.level(),
                        net.minecraft.world.phys.Vec3.atCenterOf(slotPos)
                    ),
                SableEntityRotationCompat.isInSableSubLevel(entity),
                slotPos != null && entity.isCrossDomainTarget(slotPos),
                entityMoveTarget,
                entityMoveTarget != null
                    && SableEntityRotationCompat.isInSableSubLevel(entity.level(), entityMoveTarget),
                SableEntityRotationCompat.getLongDistancePathingPosition(entity),
                SableEntityRotationCompat.getEntityWorldPosition(entity),
                entity.getHomePosition()
            );
            // Returning here keeps a set-facing formation from also writing the general
            // FormMoveSlot line for the same slot.
            return;
        }
        HywLogger.formMoveInfo(
            HywLogger.LOGGER,
            "FormMoveSlot | formation={} entity={} priority={} type={} slot={} slotInSable={} slotWorld={} entityInSable={} entityCrossDomainTarget={} entityMoveTarget={} entityMoveTargetInSable={} entityLogical={} entityWorld={} oldHome={}",
            formationId,
            entity.getUUID(),
            priority,
            formationType,
            slotPos,
            slotPos != null
                && SableEntityRotationCompat.isInSableSubLevel(entity.level(), slotPos),
            slotPos == null
                ? null
                : SableEntityRotationCompat.projectCommandPositionToWorld(
                    entity.level(),
                    net.minecraft.world.phys.Vec3.atCenterOf(slotPos)
                ),
            SableEntityRotationCompat.isInSableSubLevel(entity),
            slotPos != null && entity.isCrossDomainTarget(slotPos),
            entityMoveTarget,
            entityMoveTarget != null
                && SableEntityRotationCompat.isInSableSubLevel(entity.level(), entityMoveTarget),
            SableEntityRotationCompat.getLongDistancePathingPosition(entity),
            SableEntityRotationCompat.getEntityWorldPosition(entity),
            entity.getHomePosition()
        );
    }

    /**
     * Logs how one world-space slot was mapped into the target coordinate space during the first
     * stage. targetSpaceInSable only reports whether a coordinate-space object was given, and the
     * world projection is computed only for a non-null mapped slot.
     */
    private static void logFormMoveFirstStageMapping(UUID formationId, int index, Level level,
                                                     Vec3 worldCenter, Object targetCoordinateSpace,
                                                     BlockPos worldSlot, BlockPos mappedSlot) {
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG) {
            return;
        }
        HywLogger.formMoveInfo(
            HywLogger.LOGGER,
            "FormMoveFirstStageMapping | formation={} index={} worldCenter={} targetSpaceInSable={} worldSlot={} mappedSlot={} mappedSlotInSable={} mappedSlotWorld={}",
            formationId,
            index,
            worldCenter,
            targetCoordinateSpace != null,
            worldSlot,
            mappedSlot,
            mappedSlot != null && SableEntityRotationCompat.isInSableSubLevel(level, mappedSlot),
            mappedSlot == null
                ? null
                : SableEntityRotationCompat.projectPositionToWorld(
                    level,
                    targetCoordinateSpace,
                    net.minecraft.world.phys.Vec3.atCenterOf(mappedSlot)
                )
        );
    }

    /**
     * A frontline shield unit uses a shield and is neither a ranged-attack mob, a ranged unit nor
     * a siege unit, so a shield carrier tagged as ranged or siege never counts as frontline.
     */
    static boolean isFormationFrontlineShield(BaseCombatEntity entity) {
        return entity instanceof UseShield
            && !(entity instanceof RangedAttackMob)
            && !(entity instanceof RangedUnit)
            && !(entity instanceof SiegeUnit);
    }

    /**
     * The checks run in order, so a siege unit gets 5 even if it also uses a shield. Example: a
     * UseShield entity tagged RangedUnit but not a RangedAttackMob fails the frontline test and
     * the RangedAttackMob test, and gets 0.
     */
    private static int getFormationRolePriority(BaseCombatEntity entity) {
        if (entity instanceof SiegeUnit) {
            return 5;
        }
        if (isFormationFrontlineShield(entity)) {
            return -1;
        }
        if (entity instanceof RangedAttackMob) {
            return 1;
        }
        return 0;
    }

    // 计算整个编队中存活单位的最小移动速度
    private static double calculateFormationMinSpeed(Collection<BaseCombatEntity> entities, boolean ignoreCombatEntities, double fallbackSpeed) {
        // With no entities the fallback is returned, floored at 0.01 so the formation speed is
        // never zero or negative.
        if (entities == null || entities.isEmpty()) {
            return Math.max(fallbackSpeed, 0.01);
        }
        
        // Double.MAX_VALUE means no usable speed found yet. Speeds of zero or below are skipped so
        // one stopped unit cannot pin the whole formation at zero.
        double minSpeed = Double.MAX_VALUE;
        
        for (BaseCombatEntity entity : entities) {
            if (entity != null && entity.isAlive()) {
                // 如果忽略战斗中的单位，检查实体是否在战斗中
                if (ignoreCombatEntities && isEntityInCombat(entity)) {
                    continue; // 跳过战斗中的单位
                }
                double entitySpeed = getEntityFormationSpeed(entity);
                if (entitySpeed > 0 && entitySpeed < minSpeed) {
                    minSpeed = entitySpeed;
                }
            }
        }
        
        // 如果没有找到有效速度，返回默认速度
        if (minSpeed == Double.MAX_VALUE) {
            // If every alive unit was skipped for being in combat, the method retries counting all
            // of them. The retry passes false, so the recursion is at most one level deep, and
            // only then does the floored fallback apply.
            if (ignoreCombatEntities) {
                // 如果所有单位都在战斗中，退化到考虑所有单位
                return calculateFormationMinSpeed(entities, false, fallbackSpeed);
            }
            return Math.max(fallbackSpeed, 0.01);
        }
        
        return minSpeed;
    }

    /**
     * Issues a plain group move. DispersedMoveTargets spreads the group around the target, each
     * unit falls back to the shared target when it got no spot, and the result is adjusted per
     * unit. The goal's requested command position stays the original shared target.
     */
    private static void moveEntitiesTo(int priority, List<BaseCombatEntity> entities, BlockPos targetPos, UUID formationUUID) {
        Map<UUID, BlockPos> destinations =
            DispersedMoveTargets.assign(entities, targetPos);
        for (BaseCombatEntity entity : entities) {
            BlockPos adjustedTargetPos = resolveCommandTarget(
                entity,
                destinations.getOrDefault(entity.getUUID(), targetPos)
            );
            MoveToBlockGoal moveToBlockGoal = new MoveToBlockGoal(entity, 1.0, formationUUID);
            moveToBlockGoal.setTargetPos(adjustedTargetPos);
            moveToBlockGoal.setRequestedCommandPosition(targetPos);
            // Outside queue mode, earlier commanded goals are cleared before the new goal is
            // added; galleys use their own clearing call. In queue mode the new goal is added
            // alongside existing ones.
            if (!entity.getQueueMode()) {
                if (entity instanceof AbstractGalleyEntity ship) {
                    ship.clearOwnCommandedGoals();
                } else {
                    entity.clearCommandedGoals();
                }
            }
            entity.addCustomGoal(priority, moveToBlockGoal);
        }
    }

    /**
     * Converts the target into the sub-level space of the first alive entity and takes the block
     * containing that point's centre. It returns the input unchanged for a null or empty list, a
     * null target, or no alive entity, and it treats that one unit's space as the space of the
     * whole group.
     */
    private static BlockPos resolveFirstStageTargetPos(List<BaseCombatEntity> entities, BlockPos targetPos) {
        if (entities == null || entities.isEmpty() || targetPos == null) {
            return targetPos;
        }

        BaseCombatEntity reference = entities.stream()
            .filter(entity -> entity != null && entity.isAlive())
            .findFirst()
            .orElse(null);
        if (reference == null) {
            return targetPos;
        }

        Vec3 targetInStartSpace =
            SableEntityRotationCompat.getPositionInEntitySubLevel(
                reference, Vec3.atCenterOf(targetPos)
            );
        return BlockPos.containing(targetInStartSpace);
    }

    /**
     * Gives the horizontal unit direction from start to target after projecting both block centres
     * to world space; y is zeroed. Example with no reference: start (0,64,0) and target (3,70,4)
     * give (3,0,4), normalised to (0.6,0,0.8). A null position, or points under 0.001 blocks apart
     * horizontally, gives +Z.
     */
    private static Vec3 calculateDirectionVectorInWorld(BaseCombatEntity reference, BlockPos startPos, BlockPos targetPos) {
        if (startPos == null || targetPos == null) {
            return new Vec3(0, 0, 1);
        }

        Vec3 startWorld = reference == null
            ? Vec3.atCenterOf(startPos)
            : SableEntityRotationCompat.projectCommandPositionToWorld(
                reference.level(), Vec3.atCenterOf(startPos)
            );
        Vec3 targetWorld = reference == null
            ? Vec3.atCenterOf(targetPos)
            : SableEntityRotationCompat.projectCommandPositionToWorld(
                reference.level(), Vec3.atCenterOf(targetPos)
            );
        Vec3 direction = new Vec3(
            targetWorld.x - startWorld.x,
            0,
            targetWorld.z - startWorld.z
        );
        if (direction.lengthSqr() < 1.0E-6) {
            return new Vec3(0, 0, 1);
        }
        return direction.normalize();
    }

    /**
     * Places one member for the first stage. The adjusted slot is recorded on the status, where
     * the stage-one envelope counts it towards readiness, and the goal gets the shared minimum
     * speed so members keep pace. Without a status the requested command position is the raw slot;
     * otherwise it is the stage-two centre.
     */
    private static void formMoveEntity(BaseCombatEntity entity, BlockPos pos, int priority, UUID formationId, double minSpeed) {
        FormationStatus status = getFormationStatus(formationId);
        BlockPos adjustedPos = resolveCommandTarget(entity, pos);
        if (status != null) {
            status.registerFirstStageTarget(entity, adjustedPos);
        }
        FormMoveGoal formMoveGoal = new FormMoveGoal(entity, 1.0, formationId, minSpeed, priority);
        formMoveGoal.setTargetPos(adjustedPos);
        formMoveGoal.setRequestedCommandPosition(status == null
            ? pos : status.getStageTwoCenter());
        // Home position and goal clearing both depend on queue mode, so a queued move leaves home
        // and earlier orders untouched.
        if (!entity.getQueueMode()) {
            entity.setHomePosition(adjustedPos);
        }
        if (!entity.getQueueMode()) {
            if (entity instanceof AbstractGalleyEntity ship) {
                ship.clearOwnCommandedGoals();
            } else {
                entity.clearCommandedGoals();
            }
        }
        entity.addCustomGoal(priority, formMoveGoal);
    }

    /**
     * Adjusts a command target through GroupPathingManager only on a server level. On any other
     * level, or with a null entity or target, the target comes back unchanged.
     */
    private static BlockPos resolveCommandTarget(BaseCombatEntity entity, BlockPos targetPos) {
        if (entity == null || targetPos == null) {
            return targetPos;
        }
        if (entity.level() instanceof ServerLevel serverLevel) {
            return GroupPathingManager.resolveAdjustedCommandTarget(
                serverLevel,
                entity,
                targetPos
            );
        }
        return targetPos;
    }

    /**
     * Coordinates formations issued together. The second stage is released only after the expected
     * number of statuses have registered and all report completion, and the batch-wide minimum
     * speed is cached per game tick.
     */
    private static final class FormationMoveBatch {
        private final int expectedFormationCount;
        /**
         * A concurrent set, so statuses can register from different threads and registering the
         * same status twice has no effect.
         */
        private final Set<FormationStatus> statuses =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Long.MIN_VALUE marks a cache never filled; the combat-filtered and unfiltered speeds are
         * cached separately because they can differ.
         */
        private long cachedMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
        private double cachedMinSpeedIgnoreCombat = 0.01;
        private long cachedMinSpeedGameTimeAll = Long.MIN_VALUE;
        private double cachedMinSpeedAll = 0.01;
        private long secondStageReleaseGameTime = Long.MIN_VALUE;

        private FormationMoveBatch(int expectedFormationCount) {
            // Floored at 1, so even a zero or negative count waits for at least one registered
            // status.
            this.expectedFormationCount = Math.max(1, expectedFormationCount);
        }

        private void register(FormationStatus status) {
            if (status != null) {
                this.statuses.add(status);
            }
        }

        private boolean isSecondStageReleased() {
            if (this.statuses.size() < this.expectedFormationCount) {
                return false;
            }
            for (FormationStatus status : this.statuses) {
                if (status != null && !status.isFormationCompleted()) {
                    return false;
                }
            }

            // The current tick is the latest game time among alive members of all statuses; with
            // no alive member the batch is never released.
            long gameTime = this.statuses.stream()
                .flatMap(status -> status.entities.stream())
                .filter(Objects::nonNull)
                .filter(LivingEntity::isAlive)
                .mapToLong(entity -> entity.level().getGameTime())
                .max()
                .orElse(Long.MIN_VALUE);
            if (gameTime == Long.MIN_VALUE) {
                return false;
            }
            // The release tick is fixed the first time everything is complete. Example: completion
            // first seen at tick 100 sets release to 101, so this returns false at 100 and true
            // from 101 on.
            if (this.secondStageReleaseGameTime == Long.MIN_VALUE) {
                // Delay one game tick after the final first-stage report before second-stage commands execute.
                this.secondStageReleaseGameTime = gameTime + 1L;
            }
            return gameTime >= this.secondStageReleaseGameTime;
        }

        /**
         * Synchronized so calls in the same tick compute the speed once and then reuse it; the
         * value is recomputed when the game time changes and is floored at 0.01.
         */
        private synchronized double getOrComputeMinSpeed(long gameTime, double fallbackSpeed, boolean ignoreCombatEntities) {
            double safeFallback = Math.max(fallbackSpeed, 0.01);
            if (ignoreCombatEntities) {
                if (this.cachedMinSpeedGameTimeIgnoreCombat != gameTime) {
                    this.cachedMinSpeedIgnoreCombat = calculateMinSpeed(true, safeFallback);
                    this.cachedMinSpeedGameTimeIgnoreCombat = gameTime;
                }
                return Math.max(this.cachedMinSpeedIgnoreCombat, 0.01);
            }

            if (this.cachedMinSpeedGameTimeAll != gameTime) {
                this.cachedMinSpeedAll = calculateMinSpeed(false, safeFallback);
                this.cachedMinSpeedGameTimeAll = gameTime;
            }
            return Math.max(this.cachedMinSpeedAll, 0.01);
        }

        /**
         * Scans all members of every status, skipping dead units, units their status marks as
         * ignored for first-stage distance and, if asked, units in combat. If combat filtering
         * leaves nothing it retries without it; only when that also finds nothing is the fallback
         * returned.
         */
        private double calculateMinSpeed(boolean ignoreCombatEntities, double fallbackSpeed) {
            double minSpeed = Double.MAX_VALUE;
            for (FormationStatus status : this.statuses) {
                if (status == null) {
                    continue;
                }
                for (BaseCombatEntity entity : status.entities) {
                    if (entity == null || !entity.isAlive()) {
                        continue;
                    }
                    if (status.isFirstStageDistanceIgnored(entity)) {
                        continue;
                    }
                    if (ignoreCombatEntities && isEntityInCombat(entity)) {
                        continue;
                    }
                    double entitySpeed = getEntityFormationSpeed(entity);
                    if (entitySpeed > 0.0 && entitySpeed < minSpeed) {
                        minSpeed = entitySpeed;
                    }
                }
            }

            if (minSpeed != Double.MAX_VALUE) {
                return minSpeed;
            }
            return ignoreCombatEntities ? calculateMinSpeed(false, fallbackSpeed) : fallbackSpeed;
        }
    }

    /**
     * Completes a combined move once. When every expected component formation has registered and
     * reached its target, it applies the combined formation state with the stored centre and
     * facing to the entity list, logging a snapshot before and after.
     */
    private static final class CombinedFormationMoveCompletion {
        private final List<BaseCombatEntity> entities;
        private final int expectedComponentCount;
        private final Vec3 targetWorldCenter;
        private final float targetFacingYaw;

        private final Set<FormationStatus> statuses =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
        private boolean completed;

        private CombinedFormationMoveCompletion(
            Collection<BaseCombatEntity> entities,
            int expectedComponentCount,
            Vec3 targetWorldCenter,
            float targetFacingYaw
        ) {
            // The entity list is sanitised once at construction, so completion acts on the members
            // captured when the move was issued.
            this.entities = sanitizeActiveEntities(entities);
            this.expectedComponentCount = Math.max(1, expectedComponentCount);
            this.targetWorldCenter = targetWorldCenter;
            this.targetFacingYaw = targetFacingYaw;
        }

        private void register(FormationStatus status) {
            if (status != null) {
                this.statuses.add(status);
            }
        }

        /**
         * Synchronized, with the completed flag, so the combined state is applied only once even
         * if several components report arrival together; until all expected statuses have
         * registered it returns early.
         */
        private synchronized void onStatusTargetReached() {
            if (this.completed
                || this.statuses.size() < this.expectedComponentCount
            ) {
                return;
            }

            for (FormationStatus status : this.statuses) {
                if (status != null && !status.isTargetReached()) {
                    return;
                }
            }

            this.completed = true;
            logCombinedFormationDebugSnapshot(
                "server_combined_completion_before center="
                    + this.targetWorldCenter
                    + " facing="
                    + this.targetFacingYaw,
                this.entities
            );
            setCurrentCombinedFormationState(
                this.entities,
                this.targetWorldCenter,
                this.targetFacingYaw
            );
            logCombinedFormationDebugSnapshot(
                "server_combined_completion_after center="
                    + this.targetWorldCenter
                    + " facing="
                    + this.targetFacingYaw,
                this.entities
            );
        }
    }

    /**
     * Measures the diagonal of a combined first stage, meaning the largest horizontal distance
     * between any two first-stage slots across all its formations. It is measured only after every
     * formation has recorded a slot for each member.
     */
    private static final class CombinedFormationStageOneEnvelope {
        private final int expectedFormationCount;
        private final Set<FormationStatus> statuses = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * A negative value means not yet measured; once measured the value is kept and later slot
         * changes do not update it.
         */
        private double cachedDiagonalBlocks = -1.0;

        private CombinedFormationStageOneEnvelope(int expectedFormationCount) {
            this.expectedFormationCount = Math.max(1, expectedFormationCount);
        }

        private synchronized void register(FormationStatus status) {
            if (status != null) {
                this.statuses.add(status);
            }
        }

        private synchronized boolean isReady() {
            if (this.statuses.size() < this.expectedFormationCount) {
                return false;
            }
            for (FormationStatus status : this.statuses) {
                // Each status needs at least formationSize recorded first-stage slots; a null
                // status counts as not ready.
                if (status == null || status.firstStageTargets.size() < status.formationSize) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns -1 until ready. It then projects each alive member's slot to world space, drops
         * non-finite points and checks every pair. Example: slots at x,z (0,0) and (3,4) give 5;
         * zero or one usable slot gives 0.
         */
        private synchronized double getDiagonalBlocks() {
            if (this.cachedDiagonalBlocks >= 0.0) {
                return this.cachedDiagonalBlocks;
            }
            if (!isReady()) {
                return -1.0;
            }

            List<Vec3> targetWorldPositions = new ArrayList<>();
            for (FormationStatus status : this.statuses) {
                for (BaseCombatEntity entity : status.entities) {
                    if (entity == null || !entity.isAlive()) {
                        continue;
                    }
                    BlockPos target = status.firstStageTargets.get(entity.getUUID());
                    if (target == null) {
                        continue;
                    }
                    Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
                        entity.level(),
                        Vec3.atCenterOf(target)
                    );
                    if (Double.isFinite(targetWorld.x) && Double.isFinite(targetWorld.z)) {
                        targetWorldPositions.add(targetWorld);
                    }
                }
            }

            double maxDistanceSqr = 0.0;
            for (int i = 0; i < targetWorldPositions.size(); i++) {
                Vec3 first = targetWorldPositions.get(i);
                for (int j = i + 1; j < targetWorldPositions.size(); j++) {
                    Vec3 second = targetWorldPositions.get(j);
                    double dx = first.x - second.x;
                    double dz = first.z - second.z;
                    maxDistanceSqr = Math.max(maxDistanceSqr, dx * dx + dz * dz);
                }
            }

            this.cachedDiagonalBlocks = Math.sqrt(maxDistanceSqr);
            return this.cachedDiagonalBlocks;
        }
    }

    //阵地
    /**
     * Mutable state of one formation move, shared by its member goals and the coordinators it
     * registers with. It holds membership, per-stage progress sets, stage centres and coordinate
     * spaces, per-unit targets for both stages, speed caches, timeout bookkeeping and move-attack
     * flags.
     *
     * Tracks the readiness, stuck state, targets and timeouts of one formation's entities.
     */
    public static class FormationStatus {

        //阵位上的单位
        /**
         * Members of the formation, copied into a concurrent key set by the constructor;
         * adjustFormationSizeToAliveEntities removes dead or null entries, and every other entity
         * set is trimmed to it.
         */
        private Set<BaseCombatEntity> entities;
        /**
         * Concurrent sets, so membership and progress can be added to and checked from different
         * threads without outside locking.
         *
         * Members counted as done with stage one; when its size equals formationSize the formation
         * is complete.
         */
        private Set<BaseCombatEntity> formationReadyEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());

        /**
         * These sets are backed by ConcurrentHashMap, so they can be read and changed outside the
         * object lock without ConcurrentModificationException. setEntities clears all of them when
         * membership changes.
         */
        private Set<BaseCombatEntity> firstStageStuckEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // 第一阶段进入战斗后临时排除等待的单位
        /**
         * Members made ready only because they were in combat while ignoreCombatEntitiesInStageOne
         * was set; wasCombatIgnoredInStageOne reads it.
         */
        private Set<BaseCombatEntity> combatIgnoredStageOneEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // 记录第一阶段已经触发过“脱离阵位距离”检查的单位。
        /**
         * Each member is checked for excessive first-stage distance at most once; this set records
         * who has been checked, even when the check passed.
         */
        private Set<BaseCombatEntity> firstStageDistanceEvaluatedEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // 第一阶段被判定忽略距离的单位；计算垫底速度时跳过。
        /**
         * Members whose estimated first-stage travel exceeded the allowance; they count as ready
         * and are skipped for anchor choice and the timeout estimate.
         */
        private Set<BaseCombatEntity> firstStageDistanceIgnoredEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());

        //到达阵位
        private Set<BaseCombatEntity> targetReachEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());

        /**
         * formationSize is compared against the number of recorded first-stage slots when a
         * combined stage-one envelope checks readiness.
         *
         * Expected member count; completion and target arrival compare set sizes to it with ==, so
         * it must track the live member count.
         */
        private int formationSize = 0;
        private boolean formationCompleted = false;
        //阵位是否到达
        private boolean targetReached = false;

        private Vec3 formDirection;
        private double formDistance;
        /**
         * Both flags are final and fixed when the status is built.
         */
        private final boolean ignoreCombatEntitiesInStageOne;
        private final boolean twoStageMovement;

        // 按游戏时间缓存编队最小速度
        // 阵中垫底速度的单 tick 缓存，分为忽略战斗单位与全部单位两份。
        private long cachedActiveMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
        /**
         * Per-tick cache of this formation's own minimum speed, using the same scheme as
         * FormationMoveBatch; a game time of Long.MIN_VALUE means never computed.
         *
         * 0.01 matches the floor applied in getOrComputeActiveMinSpeed. A game time of
         * Long.MIN_VALUE means no real tick can match, so the first request always computes.
         */
        private double cachedActiveMinSpeedIgnoreCombat = 0.01;
        private long cachedActiveMinSpeedGameTimeAll = Long.MIN_VALUE;
        private double cachedActiveMinSpeedAll = 0.01;

        // 第一阶段阵地中心。
        /**
         * The stage centres start at BlockPos.ZERO instead of null, so reading them before they
         * are set gives the origin.
         */
        private BlockPos stageOneCenter = BlockPos.ZERO;

        // 第二阶段阵地中心。
        private BlockPos stageTwoCenter = BlockPos.ZERO;

        // 两个阵地中心所在的坐标系。
        private Object stageOneCoordinateSpace;
        /**
         * These are opaque values from SableEntityRotationCompat.getCoordinateSpace. They stay
         * null until refreshStageWorldMapping runs, and setStageCenters nulls them again.
         */
        private Object stageTwoCoordinateSpace;
        // 两个阵地中心的当前世界坐标。
        private Vec3 stageOneWorldCenter;
        /**
         * Null means not yet mapped. The stage center getters fill these lazily from a reference
         * entity's level.
         */
        private Vec3 stageTwoWorldCenter;
        private Vec3 persistentFormationCenterTarget;
        // 第一阶段各单位的站位，生成第二阶段目标时优先使用。
        /**
         * First-stage slots keyed by entity UUID, filled through registerFirstStageTarget when
         * each member's goal is issued and read when the stage-one envelope is measured.
         */
        private final Map<UUID, BlockPos> firstStageTargets = new ConcurrentHashMap<>();
        /**
         * A value of -1 marks the diagonal as not yet computed.
         *
         * Negative means not yet computed; reset whenever membership or first-stage slots change.
         *
         * -1.0 marks the diagonal cache as invalid. It is reset whenever the first-stage targets
         * or the member set change.
         */
        private double cachedFirstStageFormationDiagonalBlocks = -1.0;

        // 第二阶段临时目标：第一阶段站位相对阵地中心的水平偏移平移到第二阶段阵地中心。
        private final Map<UUID, BlockPos> secondStagePreliminaryTargets = new ConcurrentHashMap<>();
        // 第二阶段最终目标。
        private final Map<UUID, BlockPos> secondStageFinalTargets = new ConcurrentHashMap<>();
        /**
         * Exact reserved centers for recovery slots. isRecoverySlotFree prefers these over the
         * bottom center of the slot block.
         */
        private final Map<UUID, Vec3> recoveredSlotCenters = new ConcurrentHashMap<>();
        // 临时目标是否已经生成。
        private boolean secondStagePreliminaryPrepared = false;
        // 全部存活单位都已有最终目标时置为 true。
        private boolean secondStageFinalTargetsReadyForApply = false;
        /**
         * Recomputed as the live member count on every prune. Final targets count as ready once
         * the number of final targets reaches this value.
         */
        private int secondStageExpectedEntityCount = 0;
        /**
         * Together with secondStageComputedThisTick, records which game tick the second-stage
         * computation count refers to; Long.MIN_VALUE means none yet.
         *
         * Per-tick throttle state for tryAcquireSecondStageComputeSlot. The counter restarts
         * whenever a new game time is seen.
         */
        private long secondStageComputeGameTime = Long.MIN_VALUE;
        private int secondStageComputedThisTick = 0;

        /**
         * Long.MIN_VALUE means the first stage has no recorded start, and -1 timeout ticks means
         * no timeout has been set.
         *
         * Long.MIN_VALUE means the timeout clock has not started; the first
         * tryFinishFirstStageOnTimeout call sets it.
         *
         * First-stage timeout bookkeeping. resetFirstStageTimeoutState returns all of it to the
         * unset state, and registerFirstStageTarget clears the tick count.
         */
        private long firstStageStartGameTime = Long.MIN_VALUE;
        private long firstStageTimeoutLastGameTime = Long.MIN_VALUE;
        private boolean firstStageTimeoutWasWaiting;
        private boolean firstStageTimeoutHandled = false;
        /**
         * Cached timeout length, -1 until getFirstStageTimeoutTicks computes it; removing a member
         * resets it so it is estimated again.
         */
        private int firstStageTimeoutTicks = -1;

        private final boolean moveAttackFormation;
        /**
         * Volatile, so a change to this flag becomes visible across threads without locking.
         *
         * Volatile because isMoveAttackPursuitUnlocked and unlockMoveAttackPursuit read and write
         * it without holding the lock.
         */
        private volatile boolean moveAttackPursuitUnlocked;

        /**
         * Empty by default; it is reported as the source in set-facing debug logs.
         */
        private String debugSource = "";

        private final long creationSequence;

        // 存在时由它计算垫底速度。
        /**
         * Links to shared coordinators; several statuses can refer to the same batch, envelope or
         * completion object, which aggregate state across them.
         */
        private FormationMoveBatch movementBatch;
        private CombinedFormationStageOneEnvelope combinedStageOneEnvelope;
        private CombinedFormationMoveCompletion combinedMoveCompletion;

        private UUID centerAnchorEntityId;
        private boolean alignSlotsToCenterAnchor;

        private boolean allowSlotReassignment;

        private boolean holdAfterArrival;

        /*
         * Tracks one formation's two-stage group move. FormationStatus holds the members and records which
         * reached their first-stage slot, which are stuck, which were excused for combat or for being too
         * far away, and which reached the final target. Readiness arrives through markEntityReady,
         * evaluateFirstStageDistance and tryFinishFirstStageOnTimeout, and each ends with
         * formationCompleted set once the ready set covers every living member. Arrivals then fill a
         * second set until checkTargetReached latches targetReached and pushes the persistent center to
         * the members. Call setFormationSize or clearFormation before a new move to reset stage state,
         * caches and the timeout.
         */

        /**
         * The combat-ignore flag also marks a move-attack formation, so pursuit starts locked only
         * for those; slot alignment defaults to on for two-stage moves.
         */
        public FormationStatus(List<BaseCombatEntity> entities,
                               boolean ignoreCombatEntitiesInStageOne,
                               boolean twoStageMovement,
                               long creationSequence) {
            this.entities = ConcurrentHashMap.newKeySet();
            this.entities.addAll(entities);
            this.ignoreCombatEntitiesInStageOne = ignoreCombatEntitiesInStageOne;
            this.twoStageMovement = twoStageMovement;
            this.moveAttackFormation = ignoreCombatEntitiesInStageOne;
            this.moveAttackPursuitUnlocked = !this.moveAttackFormation;
            this.creationSequence = creationSequence;
            this.alignSlotsToCenterAnchor = twoStageMovement;
            // Reuses the anchor id of the first member that already carries one, or null if none
            // does.
            this.centerAnchorEntityId = entities.stream()
                    .filter(Objects::nonNull)
                    .map(BaseCombatEntity::getFormationCenterAnchorId)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
        }

        /**
         * Links both ways: the status keeps the batch and the batch registers the status, so
         * isSecondStageReleased can defer to it.
         */
        private void attachMovementBatch(FormationMoveBatch movementBatch) {
            this.movementBatch = movementBatch;
            movementBatch.register(this);
        }

        private void attachCombinedStageOneEnvelope(CombinedFormationStageOneEnvelope stageOneEnvelope) {
            this.combinedStageOneEnvelope = stageOneEnvelope;
            stageOneEnvelope.register(this);
        }

        private void attachCombinedMoveCompletion(CombinedFormationMoveCompletion completion) {
            this.combinedMoveCompletion = completion;
            completion.register(this);
        }

        public synchronized UUID getCenterAnchorEntityId() {
            return centerAnchorEntityId;
        }

        public synchronized void setCenterAnchorEntityId(UUID centerAnchorEntityId) {
            this.centerAnchorEntityId = centerAnchorEntityId;
        }

        public synchronized void setAlignSlotsToCenterAnchor(boolean alignSlotsToCenterAnchor) {
            this.alignSlotsToCenterAnchor = alignSlotsToCenterAnchor;
        }

        /**
         * Keeps the current anchor if it is alive, in the command set and not distance-ignored.
         * Otherwise it picks the living, non-ignored entity horizontally closest to the point
         * getStageOneWorldCenter gives for the first living entity, or to the origin if none is
         * alive.
         */
        private synchronized UUID resolveCenterAnchorEntityId(Collection<BaseCombatEntity> commandEntities) {
            BaseCombatEntity currentAnchor = commandEntities.stream()
                    .filter(Objects::nonNull)
                    .filter(LivingEntity::isAlive)
                    .filter(candidate -> candidate.getUUID().equals(centerAnchorEntityId))
                    .filter(candidate -> !isFirstStageDistanceIgnored(candidate))
                    .findFirst()
                    .orElse(null);
            if (currentAnchor == null) {
                Vec3 nominalCenter = commandEntities.stream()
                        .filter(Objects::nonNull)
                        .filter(LivingEntity::isAlive)
                        .findFirst()
                        .map(this::getStageOneWorldCenter)
                        .orElse(Vec3.ZERO);
                currentAnchor = commandEntities.stream()
                        .filter(Objects::nonNull)
                        .filter(LivingEntity::isAlive)
                        .filter(candidate -> !isFirstStageDistanceIgnored(candidate))
                        .min(Comparator.comparingDouble(candidate ->
                                FormationManager.horizontalDistanceSqr(SableEntityRotationCompat.getEntityWorldPosition(candidate), nominalCenter)))
                        .orElse(null);
            }
            // The result, possibly null when no candidate qualifies, is written to every command
            // entity so they all share one anchor id.
            centerAnchorEntityId = currentAnchor == null ? null : currentAnchor.getUUID();
            for (BaseCombatEntity entity : commandEntities) {
                if (entity != null) {
                    entity.setFormationCenterAnchorId(centerAnchorEntityId);
                }
            }
            return centerAnchorEntityId;
        }

        private synchronized boolean shouldAlignSlotsToCenterAnchor() {
            return alignSlotsToCenterAnchor;
        }

        /**
         * Without a movement batch, the second stage is released as soon as this formation alone
         * completes stage one.
         */
        private boolean isSecondStageReleased() {
            if (movementBatch != null) {
                return movementBatch.isSecondStageReleased();
            }
            return isFormationCompleted();
        }

        private long getCreationSequence() {
            return creationSequence;
        }

        /**
         * Prunable when nothing is left to track: size zero, target already reached, no members,
         * or no living member.
         */
        private boolean isPrunable() {
            if (formationSize <= 0 || targetReached || entities.isEmpty()) {
                return true;
            }
            return entities.stream().noneMatch(entity -> entity != null && entity.isAlive());
        }

        public Set<BaseCombatEntity> getFormationReadyEntities() {
            return formationReadyEntities;
        }

        public synchronized void setDebugSource(String debugSource) {
            this.debugSource = debugSource == null ? "" : debugSource;
            // Slot alignment is turned off only for the "draggedFormation" source; any other
            // value, including null stored as "", turns it back on.
            this.alignSlotsToCenterAnchor = !"draggedFormation".equals(this.debugSource);
        }

        public synchronized String getDebugSource() {
            return debugSource;
        }

        public synchronized void setHoldAfterArrival(boolean holdAfterArrival) {
            this.holdAfterArrival = holdAfterArrival;
        }

        public synchronized boolean shouldHoldAfterArrival() {
            return holdAfterArrival;
        }

        public synchronized boolean isSetFacingDebugSource() {
            return debugSource != null && debugSource.startsWith("setFacing");
        }

        public boolean wasCombatIgnoredInStageOne(BaseCombatEntity entity) {
            return entity != null && combatIgnoredStageOneEntities.contains(entity);
        }

        public boolean isEntityReady(BaseCombatEntity entity) {
            return entity != null && formationReadyEntities.contains(entity);
        }

        public boolean isMoveAttackPursuitUnlocked() {
            return moveAttackPursuitUnlocked;
        }

        /**
         * Only two-stage moves speed up the first stage, and never for members already excused for
         * distance.
         */
        public boolean shouldAccelerateFirstStage(BaseCombatEntity entity) {
            return twoStageMovement && !isFirstStageDistanceIgnored(entity);
        }

        public boolean isFirstStageDistanceIgnored(BaseCombatEntity entity) {
            return entity != null && firstStageDistanceIgnoredEntities.contains(entity);
        }

        /**
         * Returns early without recording the entity while the combined stage-one envelope is not
         * ready, so a later call can still evaluate it.
         */
        public synchronized void evaluateFirstStageDistance(BaseCombatEntity entity) {
            if (!twoStageMovement || entity == null || !entity.isAlive()
                    || firstStageDistanceEvaluatedEntities.contains(entity)) {
                return;
            }
            BlockPos target = firstStageTargets.get(entity.getUUID());
            if (target == null) {
                return;
            }
            if (combinedStageOneEnvelope != null && !combinedStageOneEnvelope.isReady()) {
                return;
            }
            // The entity is recorded before the travel check, so a member that passes is never
            // rechecked even if it later falls behind.
            if (!firstStageDistanceEvaluatedEntities.add(entity)) {
                return;
            }
            if (!isFirstStageTravelTimeExceeded(entity, target)) {
                return;
            }
            // An excused member is made ready so it no longer holds back completion, and any stuck
            // mark is dropped.
            firstStageDistanceIgnoredEntities.add(entity);
            firstStageStuckEntities.remove(entity);
            formationReadyEntities.add(entity);
            invalidateActiveMinSpeedCache();
            checkFormationReady();
        }

        /**
         * Compares estimated ticks to the slot against an allowance of 1.5 times the ticks needed
         * to cross the formation's diagonal, never below 40. Example: speed 0.25 becomes 0.3 in
         * two-stage mode; 30 blocks gives 100 ticks; a 10-block diagonal gives 33.3 × 1.5 = 50;
         * 100 > 50, so the limit is exceeded.
         */
        private boolean isFirstStageTravelTimeExceeded(BaseCombatEntity entity, BlockPos target) {
            if (entity == null || target == null || !entity.isAlive()) {
                return false;
            }
            Vec3 currentWorld = SableEntityRotationCompat.getEntityWorldPosition(entity.getPathingPositionTarget());
            Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entity.level(), Vec3.atCenterOf(target));
            // A floor of 0.01 keeps the division finite when the reported speed is zero or
            // negative.
            double movementSpeed = Math.max(FormationManager.getEntityFormationSpeed(entity), 0.01D);
            if (twoStageMovement) {
                movementSpeed *= FIRST_STAGE_SPEED_MULTIPLIER;
            }
            double estimatedTravelTicks = FormationManager.horizontalDistance(currentWorld, targetWorld) / movementSpeed;
            double diagonalTravelTicks = getFirstStageFormationDiagonalBlocks() / movementSpeed;
            double allowedTravelTicks = Math.max(FIRST_STAGE_MIN_ESTIMATED_TRAVEL_TICKS, diagonalTravelTicks * FIRST_STAGE_FORMATION_DIAGONAL_BUFFER_MULTIPLIER);
            return estimatedTravelTicks > allowedTravelTicks;
        }

        /**
         * Returns the largest horizontal distance between any two first-stage slots, checking
         * every pair. A non-negative value from the combined envelope takes precedence; otherwise
         * the result is cached.
         */
        private double getFirstStageFormationDiagonalBlocks() {
            if (combinedStageOneEnvelope != null) {
                double combinedDiagonal = combinedStageOneEnvelope.getDiagonalBlocks();
                if (combinedDiagonal >= 0.0D) {
                    return combinedDiagonal;
                }
            }
            if (cachedFirstStageFormationDiagonalBlocks >= 0.0D) {
                return cachedFirstStageFormationDiagonalBlocks;
            }
            List<Vec3> targetWorldPositions = new ArrayList<>();
            for (BaseCombatEntity formationEntity : entities) {
                if (formationEntity == null || !formationEntity.isAlive()) {
                    continue;
                }
                BlockPos formationTarget = firstStageTargets.get(formationEntity.getUUID());
                if (formationTarget == null) {
                    continue;
                }
                Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(formationEntity.level(), Vec3.atCenterOf(formationTarget));
                // Projections with non-finite coordinates are dropped so they cannot poison the
                // maximum.
                if (Double.isFinite(targetWorld.x) && Double.isFinite(targetWorld.z)) {
                    targetWorldPositions.add(targetWorld);
                }
            }
            double maxDistanceSqr = 0.0D;
            for (int i = 0; i < targetWorldPositions.size(); i++) {
                Vec3 first = targetWorldPositions.get(i);
                for (int j = i + 1; j < targetWorldPositions.size(); j++) {
                    Vec3 second = targetWorldPositions.get(j);
                    double dx = first.x - second.x;
                    double dz = first.z - second.z;
                    maxDistanceSqr = Math.max(maxDistanceSqr, dx * dx + dz * dz);
                }
            }
            // With fewer than two usable slots the maximum stays 0, so the diagonal is 0.
            cachedFirstStageFormationDiagonalBlocks = Math.sqrt(maxDistanceSqr);
            return cachedFirstStageFormationDiagonalBlocks;
        }

        /**
         * Already-excused members are always excluded. Others are excluded when their travel time
         * is exceeded, except in two-stage moves where they are already ready.
         */
        private boolean shouldExcludeFromFormationCenter(BaseCombatEntity entity, BlockPos slot) {
            if (isFirstStageDistanceIgnored(entity)) {
                return true;
            }
            boolean travelTimeExceeded = isFirstStageTravelTimeExceeded(entity, slot);
            return travelTimeExceeded && (!twoStageMovement || !formationReadyEntities.contains(entity));
        }

        public boolean hasTargetReached() {
            return targetReached;
        }

        public synchronized void setPersistentFormationCenterTarget(Vec3 target) {
            this.persistentFormationCenterTarget = target;
        }

        public void unlockMoveAttackPursuit() {
            if (!moveAttackFormation) {
                return;
            }
            this.moveAttackPursuitUnlocked = true;
        }

        public Set<BaseCombatEntity> getTargetReachedEntities() {
            return targetReachEntities;
        }

        /**
         * The set removes duplicates, so a member reporting arrival twice is counted once.
         */
        public void markTargetReached(BaseCombatEntity entity) {
            targetReachEntities.add(entity);
            checkTargetReached();
        }

        /**
         * Recomputes from the live set, unlike hasTargetReached, which returns the flag latched by
         * checkTargetReached.
         */
        public boolean isTargetReached() {
            return targetReachEntities.size() == formationSize;
        }

        /**
         * Runs only when a member reports arrival, so a later drop in formationSize does not latch
         * the flag by itself.
         */
        private void checkTargetReached() {
            if (targetReachEntities.size() == formationSize) {
                targetReached = true;
                // Only members still in a formation group get the persistent center; without a
                // persistent target nothing is pushed.
                if (persistentFormationCenterTarget != null) {
                    for (BaseCombatEntity entity : entities) {
                        if (entity != null && entity.hasFormationGroup()) {
                            entity.setFormationCenter(persistentFormationCenterTarget);
                        }
                    }
                }
                if (combinedMoveCompletion != null) {
                    combinedMoveCompletion.onStatusTargetReached();
                }
            }
        }

        public void clearTargetReached() {
            targetReachEntities.clear();
            targetReached = false;
        }

        /**
         * Resets all first-stage and second-stage planning state for a new move of the given size;
         * arrival state stays until clearTargetReached.
         */
        public void setFormationSize(int size) {
            this.formationSize = size;
            formationReadyEntities.clear();
            firstStageStuckEntities.clear();
            combatIgnoredStageOneEntities.clear();
            firstStageDistanceEvaluatedEntities.clear();
            firstStageDistanceIgnoredEntities.clear();
            firstStageTargets.clear();
            cachedFirstStageFormationDiagonalBlocks = -1.0;
            formationCompleted = false;
            resetFirstStageTimeoutState();
            resetSecondStagePlanningState();
            invalidateActiveMinSpeedCache();
        }

        /**
         * Removes the entity from every set and per-UUID map. The diagonal and timeout caches are
         * dropped because both depend on the member set. formationSize falls by one, never below
         * zero.
         */
        public void removeEntityFromFormation(BaseCombatEntity entity) {
            entities.remove(entity);
            formationReadyEntities.remove(entity);
            targetReachEntities.remove(entity);
            firstStageStuckEntities.remove(entity);
            combatIgnoredStageOneEntities.remove(entity);
            firstStageDistanceEvaluatedEntities.remove(entity);
            firstStageDistanceIgnoredEntities.remove(entity);
            if (entity != null) {
                firstStageTargets.remove(entity.getUUID());
                secondStagePreliminaryTargets.remove(entity.getUUID());
                secondStageFinalTargets.remove(entity.getUUID());
                recoveredSlotCenters.remove(entity.getUUID());
            }
            cachedFirstStageFormationDiagonalBlocks = -1.0;
            firstStageTimeoutTicks = -1;
            formationSize = Math.max(0, formationSize - 1);
            invalidateActiveMinSpeedCache();
        }

        /**
         * Clears any stuck mark first so a member is never both ready and stuck, then rechecks
         * completion.
         */
        public void markEntityReady(BaseCombatEntity entity) {
            firstStageStuckEntities.remove(entity);
            formationReadyEntities.add(entity);
            checkFormationReady();
        }

        /**
         * Returns true if the entity is already ready (clearing its stuck mark). Otherwise it
         * records the entity as stuck and normally returns false. It refuses outright once the
         * stage is completed or has timed out.
         */
        public synchronized boolean markEntityStuckInFirstStage(BaseCombatEntity entity) {
            if (entity == null || !entity.isAlive() || formationCompleted || firstStageTimeoutHandled) {
                return false;
            }
            if (formationReadyEntities.contains(entity)) {
                firstStageStuckEntities.remove(entity);
                return true;
            }
            firstStageStuckEntities.add(entity);
            return formationReadyEntities.contains(entity);
        }

        public synchronized void clearEntityStuckInFirstStage(BaseCombatEntity entity) {
            firstStageStuckEntities.remove(entity);
        }

        /**
         * Prunes dead members first, so a dead member cannot block completion. Since the ready set
         * is trimmed to living members and formationSize equals their count, equal sizes mean
         * every living member is ready.
         */
        private void checkFormationReady() {
            adjustFormationSizeToAliveEntities();
            if (ignoreCombatEntitiesInStageOne) {
                markCombatEntitiesAsReadyForStageOne();
            }
            if (formationReadyEntities.size() == formationSize) {
                formationCompleted = true;
            }
        }

        /**
         * Adds every living in-combat member to both the ready set and the combat-ignored set, so
         * fighting units do not hold the move-attack formation back.
         */
        private void markCombatEntitiesAsReadyForStageOne() {
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.isAlive() && isEntityInCombat(entity)) {
                    formationReadyEntities.add(entity);
                    combatIgnoredStageOneEntities.add(entity);
                }
            }
        }

        /**
         * Uses the iterator's remove so the concurrent member set is pruned during the walk, then
         * trims every tracking set to the survivors.
         */
        private void adjustFormationSizeToAliveEntities() {
            Iterator<BaseCombatEntity> iterator = entities.iterator();
            int aliveEntitiesCount = 0;
            while (iterator.hasNext()) {
                BaseCombatEntity entity = iterator.next();
                if (entity == null || !entity.isAlive()) {
                    iterator.remove();
                } else {
                    aliveEntitiesCount++;
                }
            }
            formationReadyEntities.retainAll(entities);
            targetReachEntities.retainAll(entities);
            firstStageStuckEntities.retainAll(entities);
            combatIgnoredStageOneEntities.retainAll(entities);
            firstStageDistanceEvaluatedEntities.retainAll(entities);
            firstStageDistanceIgnoredEntities.retainAll(entities);
            formationSize = aliveEntitiesCount;
        }

        /**
         * The first call only starts the clock. Later calls push the start forward by time spent
         * waiting on march-follow constraints. When the remaining time runs out, every living
         * member is forced ready and the stage completes.
         */
        public synchronized void tryFinishFirstStageOnTimeout(long gameTime) {
            if (formationCompleted || firstStageTimeoutHandled) {
                return;
            }
            if (firstStageStartGameTime == Long.MIN_VALUE) {
                firstStageStartGameTime = gameTime;
                firstStageTimeoutLastGameTime = gameTime;
                return;
            }
            // Time spent waiting on march-follow constraints does not count towards the timeout
            boolean waiting = entities.stream().anyMatch(MarchFollowConstraint::isWaiting);
            // Including the previous tick's waiting state also excludes the interval that ends a
            // wait. Example: start 100, last check 150, now 160 while waiting gives start 110.
            if ((waiting || firstStageTimeoutWasWaiting) && firstStageTimeoutLastGameTime != Long.MIN_VALUE) {
                firstStageStartGameTime += Math.max(0L, gameTime - firstStageTimeoutLastGameTime);
            }
            firstStageTimeoutLastGameTime = gameTime;
            firstStageTimeoutWasWaiting = waiting;
            if (waiting) {
                return;
            }
            adjustFormationSizeToAliveEntities();
            if (ignoreCombatEntitiesInStageOne) {
                markCombatEntitiesAsReadyForStageOne();
            }
            // Computed on the first non-waiting check after the clock starts, from member
            // positions at that moment, then cached.
            int dynamicTimeoutTicks = getFirstStageTimeoutTicks();
            if (gameTime - firstStageStartGameTime < dynamicTimeoutTicks) {
                return;
            }

            // Latched so later calls and markEntityStuckInFirstStage stop acting on this stage.
            firstStageTimeoutHandled = true;
            for (BaseCombatEntity entity : entities) {
                if (entity != null && entity.isAlive() && !formationReadyEntities.contains(entity)) {
                    formationReadyEntities.add(entity);
                }
            }
            firstStageStuckEntities.clear();
            formationCompleted = true;
        }

        public synchronized boolean isFirstStageTimeoutHandled() {
            return firstStageTimeoutHandled;
        }

        /**
         * Takes the slowest living member's estimated ticks to its slot, skipping in-combat
         * members of move-attack formations and distance-excused members, adds 50% and rounds up,
         * with a floor of 20. Example: 24 blocks at speed 0.2 becomes 0.24 in two-stage mode,
         * giving 100 ticks and a 150-tick timeout.
         */
        private int getFirstStageTimeoutTicks() {
            if (firstStageTimeoutTicks >= 0) {
                return firstStageTimeoutTicks;
            }
            double maxEstimatedTravelTicks = 0.0;
            for (BaseCombatEntity entity : entities) {
                if (entity == null || !entity.isAlive()
                        || ignoreCombatEntitiesInStageOne && isEntityInCombat(entity)
                        || isFirstStageDistanceIgnored(entity)) {
                    continue;
                }
                BlockPos target = firstStageTargets.get(entity.getUUID());
                if (target == null) {
                    continue;
                }
                Vec3 currentWorld = SableEntityRotationCompat.getEntityWorldPosition(entity.getPathingPositionTarget());
                Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entity.level(), Vec3.atCenterOf(target));
                double distance = FormationManager.horizontalDistance(currentWorld, targetWorld);
                double movementSpeed = Math.max(FormationManager.getEntityFormationSpeed(entity), 0.01D);
                if (twoStageMovement) {
                    movementSpeed *= FIRST_STAGE_SPEED_MULTIPLIER;
                }
                maxEstimatedTravelTicks = Math.max(maxEstimatedTravelTicks, distance / movementSpeed);
            }
            double bufferedTicks = Math.ceil(maxEstimatedTravelTicks * FIRST_STAGE_TIMEOUT_BUFFER_MULTIPLIER);
            // The cast is bounded by Integer.MAX_VALUE so a huge estimate cannot overflow.
            firstStageTimeoutTicks = (int)Math.min(Integer.MAX_VALUE, Math.max(FIRST_STAGE_MIN_TIMEOUT_TICKS, bufferedTicks));
            return firstStageTimeoutTicks;
        }

        /**
         * Not a plain getter: it runs checkFormationReady, which removes dead members and resizes
         * the formation before answering.
         */
        public boolean isFormationCompleted() {
            checkFormationReady();
            return formationCompleted;
        }

        /**
         * Same stage reset as setFormationSize, but the expected size and arrival state are left
         * as they are.
         */
        public void clearFormation() {
            formationReadyEntities.clear();
            firstStageStuckEntities.clear();
            combatIgnoredStageOneEntities.clear();
            firstStageDistanceEvaluatedEntities.clear();
            firstStageDistanceIgnoredEntities.clear();
            firstStageTargets.clear();
            cachedFirstStageFormationDiagonalBlocks = -1.0;
            formationCompleted = false;
            resetFirstStageTimeoutState();
            resetSecondStagePlanningState();
            invalidateActiveMinSpeedCache();
        }

        public int getFormationSize() {
            return formationSize;
        }

        /**
         * Sets the flag directly without the alive-member recount; the next isFormationCompleted
         * call can still turn it on.
         */
        public void setFormationCompleted(boolean completed) {
            this.formationCompleted = completed;
        }

        public void setFormDirection(Vec3 formDirection) {
            this.formDirection = formDirection;
        }

        public Vec3 getFormDirection(){
            return formDirection;
        }
        public double getFormDistance(){
            return formDistance;
        }

        public void setFormDistance(double formDistance){
            this.formDistance = formDistance;
        }

        /*
         * Tracks one formation's members through a two-stage move. The first stage assigns each unit a
         * slot around a first center. The second stage shifts each slot's horizontal offset onto a second
         * center to get a preliminary target. Callers then register final targets a few per tick until
         * every living member has one. Stage centers are mapped to world positions through
         * SableEntityRotationCompat coordinate spaces, so slots can be planned inside or across Sable
         * sub-levels. The class also caches the slowest member's speed once per game tick, so the
         * formation can move at that pace.
         */
        /*
         * Wrapper for the nested FormationStatus, which holds the per-formation state. The static helpers
         * it calls for combat state and speed are reached through this class.
         */

        /**
         * A null first center becomes BlockPos.ZERO. A null second center reuses the first, so the
         * second stage keeps every slot in place. Cached world mappings, first-stage targets and
         * the whole second-stage plan are dropped because they were derived from the old centers.
         */
        public synchronized void setStageCenters(BlockPos stageOneCenter, BlockPos stageTwoCenter) {
            this.stageOneCenter = stageOneCenter == null ? BlockPos.ZERO : stageOneCenter;
            this.stageTwoCenter = stageTwoCenter == null ? this.stageOneCenter : stageTwoCenter;
            this.stageOneCoordinateSpace = null;
            this.stageTwoCoordinateSpace = null;
            this.stageOneWorldCenter = null;
            this.stageTwoWorldCenter = null;
            this.firstStageTargets.clear();
            this.cachedFirstStageFormationDiagonalBlocks = -1.0;
            this.resetSecondStagePlanningState();
        }

        /**
         * Not synchronized; it relies on the concurrent map. A repeated call for the same unit
         * replaces its slot. Each call invalidates the diagonal cache and the timeout tick count,
         * because those depend on the slot layout.
         */
        public void registerFirstStageTarget(BaseCombatEntity entity, BlockPos target) {
            if (entity == null || target == null) {
                return;
            }
            this.firstStageTargets.put(entity.getUUID(), target);
            this.cachedFirstStageFormationDiagonalBlocks = -1.0;
            this.firstStageTimeoutTicks = -1;
        }

        /**
         * Returns true as soon as either stage center, any registered first-stage slot, or any
         * living member lies in a Sable sub-level. setEntities must have given a non-null set
         * first, since the member loop iterates it directly.
         */
        public synchronized boolean hasSableFirstStageContext(Level level) {
            if (level == null) {
                return false;
            }
            if (SableEntityRotationCompat.isInSableSubLevel(level, this.stageOneCenter)
                    || SableEntityRotationCompat.isInSableSubLevel(level, this.stageTwoCenter)) {
                return true;
            }
            for (BlockPos target : this.firstStageTargets.values()) {
                if (SableEntityRotationCompat.isInSableSubLevel(level, target)) {
                    return true;
                }
            }
            for (BaseCombatEntity entity : this.entities) {
                if (entity != null
                        && entity.isAlive()
                        && SableEntityRotationCompat.isInSableSubLevel(entity)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns null once the target is reached or when no command entities are given. Otherwise
         * it uses the world position of the living anchor entity (its mount's for a rider). If that entity is absent or
         * dead, it falls back to the stage-one world center, mapped through the first living
         * entity. It returns null when none are alive.
         */
        public synchronized Vec3 estimateCurrentFormationWorldCenter(Collection<BaseCombatEntity> commandEntities) {
            // 已到达阵位时不再估算。
            if (this.targetReached || commandEntities == null || commandEntities.isEmpty()) {
                return null;
            }
            UUID anchorId = this.resolveCenterAnchorEntityId(commandEntities);
            Vec3 anchorWorld = commandEntities.stream()
                    .filter(Objects::nonNull)
                    .filter(LivingEntity::isAlive)
                    .filter(entity -> entity.getUUID().equals(anchorId))
                    .findFirst()
                    .map(entity -> SableEntityRotationCompat.getEntityWorldPosition(entity.getPathingPositionTarget()))
                    .orElse(null);
            if (anchorWorld != null) {
                return anchorWorld;
            }
            return commandEntities.stream()
                    .filter(Objects::nonNull)
                    .filter(LivingEntity::isAlive)
                    .findFirst()
                    .map(this::getStageOneWorldCenter)
                    .orElse(null);
        }

        public BlockPos getStageOneCenter() {
            return this.stageOneCenter;
        }

        public BlockPos getStageTwoCenter() {
            return this.stageTwoCenter;
        }

        /**
         * Runs once per plan and does nothing until resetSecondStagePlanningState or
         * setStageCenters clears the flag. Each living member's stage-one slot comes from its
         * registered target, else its home position, else its long-distance pathing block.
         * Starting a new plan also clears old final targets, recovery centers, readiness and the
         * per-tick throttle.
         */
        public synchronized void prepareSecondStagePreliminaryTargets() {
            // 每次规划只生成一次。
            if (this.secondStagePreliminaryPrepared) {
                return;
            }
            this.secondStagePreliminaryTargets.clear();
            this.secondStageFinalTargets.clear();
            this.recoveredSlotCenters.clear();
            this.secondStageFinalTargetsReadyForApply = false;
            int expectedCount = 0;
            for (BaseCombatEntity entity : this.entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                BlockPos stageOnePos = this.firstStageTargets.get(entity.getUUID());
                if (stageOnePos == null) {
                    stageOnePos = entity.getHomePosition();
                }
                if (stageOnePos == null) {
                    stageOnePos = SableEntityRotationCompat.getLongDistancePathingBlockPos(entity);
                }
                BlockPos preliminaryPos = this.resolveSecondStagePreliminaryTarget(entity, stageOnePos);
                // The offset is computed again here only to feed the debug log line.
                Vec3 offset = this.resolveSecondStageWorldOffset(entity, stageOnePos);
                this.logSecondStagePreliminaryTarget(entity, stageOnePos, offset, preliminaryPos);
                this.secondStagePreliminaryTargets.put(entity.getUUID(), preliminaryPos);
                expectedCount++;
            }
            this.secondStageExpectedEntityCount = expectedCount;
            this.secondStageComputeGameTime = Long.MIN_VALUE;
            this.secondStageComputedThisTick = 0;
            this.secondStagePreliminaryPrepared = true;
        }

        /**
         * Keeps the stage-two center's height and adds the slot's horizontal offset from the
         * stage-one center. The result is mapped into the stage-two coordinate space and floored
         * to a block. Example: when both spaces leave positions unchanged, center (10,64,10) and
         * slot (12,64,9) give the offset (2,0,-1). Stage-two center (30,70,30) then gives
         * (32.5,70.5,29.5), which becomes block (32,70,29). A null entity or slot returns the slot
         * unchanged.
         */
        public synchronized BlockPos resolveSecondStagePreliminaryTarget(
                BaseCombatEntity entity,
                BlockPos stageOnePos
        ) {
            if (entity == null || stageOnePos == null) {
                return stageOnePos;
            }
            // Both centers are re-mapped on every call, so the result follows the current mapping
            // rather than a value cached earlier.
            this.refreshStageWorldMapping(entity);
            Vec3 offset = this.resolveSecondStageWorldOffset(entity, stageOnePos);
            Vec3 stageTwoWorld = this.getStageTwoWorldCenter(entity);
            Vec3 preliminaryWorld = new Vec3(
                    stageTwoWorld.x + offset.x,
                    stageTwoWorld.y,
                    stageTwoWorld.z + offset.z
            );
            Vec3 preliminaryInTargetSpace = SableEntityRotationCompat.mapWorldPositionToCoordinateSpace(
                    this.stageTwoCoordinateSpace,
                    preliminaryWorld
            );
            return BlockPos.containing(preliminaryInTargetSpace);
        }

        /**
         * The entity must be non-null. With a registered slot this returns the same horizontal
         * offset used for second-stage planning. Otherwise it returns the entity's world position
         * minus its projected formation center; that difference keeps its vertical part. It
         * returns a zero offset when there is no formation center.
         */
        public Vec3 getFollowSlotOffset(BaseCombatEntity entity) {
            BlockPos first = this.firstStageTargets.get(entity.getUUID());
            if (first != null) {
                return this.resolveSecondStageWorldOffset(entity, first);
            }
            Vec3 center = entity.getFormationCenter();
            return center == null
                    ? Vec3.ZERO
                    : SableEntityRotationCompat.getEntityWorldPosition(entity).subtract(
                            SableEntityRotationCompat.projectCommandPositionToWorld(entity.level(), center));
        }

        /**
         * The vertical component is forced to 0 so that preliminary targets take their height from
         * the stage-two center alone. A null entity or slot yields a zero offset.
         */
        private Vec3 resolveSecondStageWorldOffset(BaseCombatEntity entity, BlockPos stageOnePos) {
            if (entity == null || stageOnePos == null) {
                return Vec3.ZERO;
            }
            this.refreshStageWorldMapping(entity);
            Vec3 stageOneWorld = this.getStageOneWorldCenter(entity);
            Vec3 stageOneSlotWorld = SableEntityRotationCompat.projectPositionToWorld(
                    entity.level(),
                    this.stageOneCoordinateSpace,
                    Vec3.atCenterOf(stageOnePos)
            );
            return new Vec3(
                    stageOneSlotWorld.x - stageOneWorld.x,
                    0.0D,
                    stageOneSlotWorld.z - stageOneWorld.z
            );
        }

        /**
         * Resolves the coordinate space of each stage center in the reference entity's level, then
         * projects each block center to world coordinates. With a null reference, the previous
         * values are kept.
         */
        private void refreshStageWorldMapping(BaseCombatEntity reference) {
            if (reference == null) {
                return;
            }
            this.stageOneCoordinateSpace =
                    SableEntityRotationCompat.getCoordinateSpace(reference.level(), this.stageOneCenter);
            this.stageTwoCoordinateSpace =
                    SableEntityRotationCompat.getCoordinateSpace(reference.level(), this.stageTwoCenter);
            this.stageOneWorldCenter = SableEntityRotationCompat.projectPositionToWorld(
                    reference.level(),
                    this.stageOneCoordinateSpace,
                    Vec3.atCenterOf(this.stageOneCenter)
            );
            this.stageTwoWorldCenter = SableEntityRotationCompat.projectPositionToWorld(
                    reference.level(),
                    this.stageTwoCoordinateSpace,
                    Vec3.atCenterOf(this.stageTwoCenter)
            );
        }

        /**
         * Refreshes lazily when no mapping exists yet. If the mapping is still null, for example
         * because the reference was null, it falls back to the plain block center of the stage
         * position.
         */
        private Vec3 getStageOneWorldCenter(BaseCombatEntity reference) {
            if (this.stageOneWorldCenter == null) {
                this.refreshStageWorldMapping(reference);
            }
            return this.stageOneWorldCenter == null ? Vec3.atCenterOf(this.stageOneCenter) : this.stageOneWorldCenter;
        }

        private Vec3 getStageTwoWorldCenter(BaseCombatEntity reference) {
            if (this.stageTwoWorldCenter == null) {
                this.refreshStageWorldMapping(reference);
            }
            return this.stageTwoWorldCenter == null ? Vec3.atCenterOf(this.stageTwoCenter) : this.stageTwoWorldCenter;
        }

        /**
         * Returns null for a null entity, or until prepareSecondStagePreliminaryTargets has run
         * for that unit.
         */
        public BlockPos getSecondStagePreliminaryTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return null;
            }
            return this.secondStagePreliminaryTargets.get(entity.getUUID());
        }

        public boolean hasSecondStageFinalTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return false;
            }
            return this.secondStageFinalTargets.containsKey(entity.getUUID());
        }

        /**
         * Gives out at most max(1, maxPerTick) compute slots per game tick. It refuses before
         * preparation and once every final target is in. Example: with maxPerTick 3, four calls in
         * one tick return true, true, true, false, and the next tick starts again at zero. The
         * prune runs first because a death can complete the plan and end planning.
         */
        public synchronized boolean tryAcquireSecondStageComputeSlot(
                long gameTime,
                int maxPerTick
        ) {
            if (!this.secondStagePreliminaryPrepared || this.secondStageFinalTargetsReadyForApply) {
                return false;
            }
            this.pruneDeadEntitiesFromSecondStagePlanning();
            if (this.secondStageFinalTargetsReadyForApply) {
                return false;
            }
            int safeLimit = Math.max(1, maxPerTick);
            if (this.secondStageComputeGameTime != gameTime) {
                this.secondStageComputeGameTime = gameTime;
                this.secondStageComputedThisTick = 0;
            }
            // 每个 tick 最多放行 safeLimit 个计算名额。
            if (this.secondStageComputedThisTick >= safeLimit) {
                return false;
            }
            this.secondStageComputedThisTick++;
            return true;
        }

        /**
         * Stores or replaces the unit's final target, then prunes. The prune marks the plan ready
         * once every living member has a final target. Null arguments are ignored.
         */
        public synchronized void registerSecondStageFinalTarget(BaseCombatEntity entity, BlockPos finalPos) {
            if (entity == null || finalPos == null) {
                return;
            }
            this.logSecondStageFinalTarget(entity, finalPos);
            this.secondStageFinalTargets.put(entity.getUUID(), finalPos);
            this.pruneDeadEntitiesFromSecondStagePlanning();
        }

        public BlockPos getSecondStageFinalTarget(BaseCombatEntity entity) {
            if (entity == null) {
                return null;
            }
            return this.secondStageFinalTargets.get(entity.getUUID());
        }

        /**
         * The prune runs before reading the flag, so members that died since the last registration
         * can still complete readiness.
         */
        public synchronized boolean areSecondStageFinalTargetsReadyForApply() {
            this.pruneDeadEntitiesFromSecondStagePlanning();
            return this.secondStageFinalTargetsReadyForApply;
        }

        /**
         * The entity and center must be non-null, since both are used as map key and value after
         * registration. The slot becomes the unit's final target, and the exact center is kept for
         * later overlap checks.
         */
        public synchronized void registerRecoverySlot(BaseCombatEntity entity, BlockPos slot, Vec3 center) {
            this.registerSecondStageFinalTarget(entity, slot);
            this.recoveredSlotCenters.put(entity.getUUID(), center);
        }

        /**
         * A unit's radius is half the larger of its collision body's width and depth. A reserved
         * point blocks the center when the two are within the taller body's height vertically and
         * closer horizontally than max(1, r1 + r2 + 0.15). Example: two bodies 0.6 wide give 0.75,
         * which is raised to 1.0, so a reserved point 0.8 blocks away makes the slot busy.
         */
        public boolean isRecoverySlotFree(BaseCombatEntity unit, Vec3 center) {
            Entity body = unit.getCollisionSizeTarget();
            double radius = Math.max(body.getBbWidth(), body.getBoundingBox().getZsize()) * 0.5D;
            for (BaseCombatEntity other : this.entities) {
                if (other == null || other == unit || !other.isAlive()) {
                    continue;
                }
                // Uses a final target where one exists, else the preliminary one. Members with
                // neither reserve nothing.
                BlockPos slot = this.secondStageFinalTargets.get(other.getUUID());
                if (slot == null) {
                    slot = this.secondStagePreliminaryTargets.get(other.getUUID());
                }
                if (slot == null) {
                    continue;
                }
                Vec3 reserved = this.recoveredSlotCenters.getOrDefault(other.getUUID(), Vec3.atBottomCenterOf(slot));
                Entity otherBody = other.getCollisionSizeTarget();
                if (Math.abs(center.y - reserved.y) > Math.max(body.getBbHeight(), otherBody.getBbHeight())) {
                    continue;
                }
                double otherRadius = Math.max(otherBody.getBbWidth(), otherBody.getBoundingBox().getZsize()) * 0.5D;
                double separation = Math.max(1.0D, radius + otherRadius + 0.15D);
                double dx = center.x - reserved.x;
                double dz = center.z - reserved.z;
                if (dx * dx + dz * dz < separation * separation) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Collects the long-distance pathing positions of the pathing targets of the other living
         * members that reached their slots. The list from Stream.toList cannot be modified.
         */
        public List<Vec3> reachedSlotPositions(BaseCombatEntity requester) {
            return this.targetReachEntities.stream()
                    .filter(entity -> entity != requester && entity.isAlive())
                    .map(entity -> SableEntityRotationCompat.getLongDistancePathingPosition(
                            entity.getPathingPositionTarget()
                    ))
                    .toList();
        }

        public Set<BaseCombatEntity> getEntities() {
            return entities;
        }

        /**
         * Keeps the caller's set object itself, so later changes to that set are seen here. Every
         * per-member cache, the timeout state and the second-stage plan start over.
         */
        public void setEntities(Set<BaseCombatEntity> entities) {
            this.entities = entities;
            // 成员变化后重置缓存与各阶段状态。
            this.firstStageStuckEntities.clear();
            this.firstStageDistanceEvaluatedEntities.clear();
            this.firstStageDistanceIgnoredEntities.clear();
            this.cachedFirstStageFormationDiagonalBlocks = -1.0;
            this.resetFirstStageTimeoutState();
            this.resetSecondStagePlanningState();
            this.invalidateActiveMinSpeedCache();
        }

        /**
         * When a movement batch is attached, it answers instead and this object's caches are not
         * touched. Otherwise each mode (combatants ignored or counted) keeps its own one-tick
         * cache. Every result is floored at 0.01, so a fallback of 0 becomes 0.01.
         */
        public double getOrComputeActiveMinSpeed(long gameTime, double fallbackSpeed, boolean ignoreCombatEntities) {
            if (this.movementBatch != null) {
                return this.movementBatch.getOrComputeMinSpeed(gameTime, fallbackSpeed, ignoreCombatEntities);
            }
            double safeFallbackSpeed = Math.max(fallbackSpeed, 0.01D);
            if (ignoreCombatEntities) {
                if (this.cachedActiveMinSpeedGameTimeIgnoreCombat == gameTime) {
                    return Math.max(this.cachedActiveMinSpeedIgnoreCombat, 0.01D);
                }
                this.cachedActiveMinSpeedIgnoreCombat = this.calculateActiveMinSpeed(true, safeFallbackSpeed);
                this.cachedActiveMinSpeedGameTimeIgnoreCombat = gameTime;
                return Math.max(this.cachedActiveMinSpeedIgnoreCombat, 0.01D);
            }

            if (this.cachedActiveMinSpeedGameTimeAll == gameTime) {
                return Math.max(this.cachedActiveMinSpeedAll, 0.01D);
            }
            this.cachedActiveMinSpeedAll = this.calculateActiveMinSpeed(false, safeFallbackSpeed);
            this.cachedActiveMinSpeedGameTimeAll = gameTime;
            return Math.max(this.cachedActiveMinSpeedAll, 0.01D);
        }

        /**
         * Takes the lowest positive speed among living members that are not distance-ignored,
         * optionally skipping those in combat. Example: speeds 0.25 and 0.3, plus a fighter at
         * 0.2, give 0.25 when combatants are ignored and 0.2 when they are counted. If ignoring
         * combatants leaves no one, it retries with them counted before using the fallback.
         */
        private double calculateActiveMinSpeed(boolean ignoreCombatEntities, double fallbackSpeed) {
            double minSpeed = Double.MAX_VALUE;
            for (BaseCombatEntity entity : this.entities) {
                if (entity == null || !entity.isAlive()) {
                    continue;
                }
                if (this.isFirstStageDistanceIgnored(entity)) {
                    continue;
                }
                if (ignoreCombatEntities && FormationManager.isEntityInCombat(entity)) {
                    continue;
                }
                double entitySpeed = FormationManager.getEntityFormationSpeed(entity);
                // Speeds of zero or below never count, so a stalled unit cannot pin the formation
                // at zero.
                if (entitySpeed > 0.0D && entitySpeed < minSpeed) {
                    minSpeed = entitySpeed;
                }
            }

            if (minSpeed != Double.MAX_VALUE) {
                return minSpeed;
            }
            if (ignoreCombatEntities) {
                return this.calculateActiveMinSpeed(false, fallbackSpeed);
            }
            return Math.max(fallbackSpeed, 0.01D);
        }

        /**
         * Returns the second stage to the unprepared state, so the next prepare call builds a
         * fresh plan.
         */
        private void resetSecondStagePlanningState() {
            this.secondStagePreliminaryTargets.clear();
            this.secondStageFinalTargets.clear();
            this.recoveredSlotCenters.clear();
            this.secondStagePreliminaryPrepared = false;
            this.secondStageFinalTargetsReadyForApply = false;
            this.secondStageExpectedEntityCount = 0;
            this.secondStageComputeGameTime = Long.MIN_VALUE;
            this.secondStageComputedThisTick = 0;
        }

        private void resetFirstStageTimeoutState() {
            this.firstStageStartGameTime = Long.MIN_VALUE;
            this.firstStageTimeoutLastGameTime = Long.MIN_VALUE;
            this.firstStageTimeoutWasWaiting = false;
            this.firstStageTimeoutHandled = false;
            this.firstStageTimeoutTicks = -1;
        }

        /**
         * Keys of dead or removed members are dropped from every second-stage map, and the
         * expected count becomes the live count. Example: five members with four finals, and one
         * of the others dies, gives an expected count of 4, so the plan is ready. Readiness is
         * only ever set here, never cleared; only a reset clears it.
         */
        private void pruneDeadEntitiesFromSecondStagePlanning() {
            Set<UUID> aliveEntityIds = new HashSet<>();
            for (BaseCombatEntity entity : this.entities) {
                if (entity != null && entity.isAlive()) {
                    aliveEntityIds.add(entity.getUUID());
                }
            }
            this.secondStagePreliminaryTargets.keySet().retainAll(aliveEntityIds);
            this.secondStageFinalTargets.keySet().retainAll(aliveEntityIds);
            this.recoveredSlotCenters.keySet().retainAll(aliveEntityIds);
            // 期望人数随存活人数更新。
            this.secondStageExpectedEntityCount = aliveEntityIds.size();
            // An empty or fully dead formation counts as ready, so callers waiting on readiness do
            // not wait forever.
            if (this.secondStageExpectedEntityCount == 0
                    || this.secondStageFinalTargets.size() >= this.secondStageExpectedEntityCount) {
                this.secondStageFinalTargetsReadyForApply = true;
            }
        }

        /**
         * Puts both cache slots back to the unset tick and the 0.01 floor, so the next request
         * computes again.
         */
        private void invalidateActiveMinSpeedCache() {
            this.cachedActiveMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
            this.cachedActiveMinSpeedIgnoreCombat = 0.01D;
            this.cachedActiveMinSpeedGameTimeAll = Long.MIN_VALUE;
            this.cachedActiveMinSpeedAll = 0.01D;
        }

        /**
         * Logs only when the form-move debug flag is on. Reading the stage centers here can fill
         * an empty world mapping as a side effect. Null slots are logged as null instead of being
         * projected.
         */
        private void logSecondStagePreliminaryTarget(
                BaseCombatEntity entity,
                BlockPos stageOnePos,
                Vec3 offset,
                BlockPos preliminaryPos
        ) {
            if (!HywLogger.ENABLE_FORM_MOVE_DEBUG || entity == null) {
                return;
            }
            Vec3 stageOneWorld = this.getStageOneWorldCenter(entity);
            Vec3 stageTwoWorld = this.getStageTwoWorldCenter(entity);
            Vec3 stageOneSlotWorld = stageOnePos == null
                    ? null
                    : SableEntityRotationCompat.projectPositionToWorld(
                            entity.level(),
                            this.stageOneCoordinateSpace,
                            Vec3.atCenterOf(stageOnePos)
                    );
            Vec3 preliminaryWorld = preliminaryPos == null
                    ? null
                    : SableEntityRotationCompat.projectPositionToWorld(
                            entity.level(),
                            this.stageTwoCoordinateSpace,
                            Vec3.atCenterOf(preliminaryPos)
                    );
            HywLogger.formMoveInfo(
                    HywLogger.LOGGER,
                    "FormMoveSecondStagePreliminary | entity={} stageOneCenter={} stageTwoCenter={} stageOnePos={} stageOnePosInSable={} stageTwoInSable={} offset={} preliminary={} preliminaryInSable={} stageOneWorld={} stageTwoWorld={} stageOneSlotWorld={} preliminaryWorld={} entityLogical={} entityWorld={} currentHome={}",
                    entity.getUUID(),
                    this.stageOneCenter,
                    this.stageTwoCenter,
                    stageOnePos,
                    stageOnePos != null && SableEntityRotationCompat.isInSableSubLevel(entity.level(), stageOnePos),
                    SableEntityRotationCompat.isInSableSubLevel(entity.level(), this.stageTwoCenter),
                    offset,
                    preliminaryPos,
                    preliminaryPos != null && SableEntityRotationCompat.isInSableSubLevel(entity.level(), preliminaryPos),
                    stageOneWorld,
                    stageTwoWorld,
                    stageOneSlotWorld,
                    preliminaryWorld,
                    SableEntityRotationCompat.getLongDistancePathingPosition(entity),
                    SableEntityRotationCompat.getEntityWorldPosition(entity),
                    entity.getHomePosition()
            );
        }

        /**
         * Logs only when the debug flag is on. It shows the preliminary target next to the final
         * one, so a drift between the two can be seen. The final target is projected as a command
         * position rather than through a stage coordinate space.
         */
        private void logSecondStageFinalTarget(BaseCombatEntity entity, BlockPos finalPos) {
            if (!HywLogger.ENABLE_FORM_MOVE_DEBUG || entity == null) {
                return;
            }
            BlockPos preliminaryPos = this.secondStagePreliminaryTargets.get(entity.getUUID());
            Vec3 finalWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
                    entity.level(),
                    Vec3.atCenterOf(finalPos)
            );
            HywLogger.formMoveInfo(
                    HywLogger.LOGGER,
                    "FormMoveSecondStageFinal | entity={} preliminary={} final={} finalInSable={} finalWorld={} entityLogical={} entityWorld={} currentHome={}",
                    entity.getUUID(),
                    preliminaryPos,
                    finalPos,
                    SableEntityRotationCompat.isInSableSubLevel(entity.level(), finalPos),
                    finalWorld,
                    SableEntityRotationCompat.getLongDistancePathingPosition(entity),
                    SableEntityRotationCompat.getEntityWorldPosition(entity),
                    entity.getHomePosition()
            );
        }

    }
}
