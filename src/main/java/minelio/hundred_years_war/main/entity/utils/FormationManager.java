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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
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
     */
    private static BlockPos lastPos;

    /**
     * Only reset here, by clearAllFormations.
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
}
