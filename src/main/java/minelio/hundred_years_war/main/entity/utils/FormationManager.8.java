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
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.UseShield;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.tags.RangedUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.pathing.DispersedMoveTargets;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {
    /**
     * Counts set-facing slot log lines per formation UUID; merge on a ConcurrentHashMap keeps the
     * count atomic when several threads log for the same formation.
     */
    private static final Map<UUID, Integer> setFacingSlotLogCounts =
        new ConcurrentHashMap<>();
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
     * Plan of a combined move: all members, members grouped by formation UUID, the target block
     * and its world point, the stage-one world centre and the facing yaw.
     */
    private record CombinedFormationMovePlan(
        List<BaseCombatEntity> entities,
        Map<UUID, List<BaseCombatEntity>> components,
        BlockPos targetPos,
        Vec3 targetWorld,
        Vec3 stageOneWorldCenter,
        float facingYaw
    ) {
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

    /**
     * Mutable state of one formation move, shared by its member goals and the coordinators it
     * registers with. It holds membership, per-stage progress sets, stage centres and coordinate
     * spaces, per-unit targets for both stages, speed caches, timeout bookkeeping and move-attack
     * flags.
     */
    public static class FormationStatus {

        private Set<BaseCombatEntity> entities;
        /**
         * Concurrent sets, so membership and progress can be added to and checked from different
         * threads without outside locking.
         */
        private Set<BaseCombatEntity> formationReadyEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());

        private Set<BaseCombatEntity> firstStageStuckEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // 第一阶段进入战斗后临时排除等待的单位
        private Set<BaseCombatEntity> combatIgnoredStageOneEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> firstStageDistanceEvaluatedEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> firstStageDistanceIgnoredEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());

        private Set<BaseCombatEntity> targetReachEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());

        /**
         * formationSize is compared against the number of recorded first-stage slots when a
         * combined stage-one envelope checks readiness.
         */
        private int formationSize = 0;
        private boolean formationCompleted = false;
        private boolean targetReached = false;

        private Vec3 formDirection;
        private double formDistance;
        /**
         * Both flags are final and fixed when the status is built.
         */
        private final boolean ignoreCombatEntitiesInStageOne;
        private final boolean twoStageMovement;

        // 按游戏时间缓存编队最小速度
        private long cachedActiveMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
        /**
         * Per-tick cache of this formation's own minimum speed, using the same scheme as
         * FormationMoveBatch; a game time of Long.MIN_VALUE means never computed.
         */
        private double cachedActiveMinSpeedIgnoreCombat = 0.01;
        private long cachedActiveMinSpeedGameTimeAll = Long.MIN_VALUE;
        private double cachedActiveMinSpeedAll = 0.01;

        /**
         * The stage centres start at BlockPos.ZERO instead of null, so reading them before they
         * are set gives the origin.
         */
        private BlockPos stageOneCenter = BlockPos.ZERO;

        private BlockPos stageTwoCenter = BlockPos.ZERO;

        private Object stageOneCoordinateSpace;
        private Object stageTwoCoordinateSpace;
        private Vec3 stageOneWorldCenter;
        private Vec3 stageTwoWorldCenter;
        private Vec3 persistentFormationCenterTarget;
        /**
         * First-stage slots keyed by entity UUID, filled through registerFirstStageTarget when
         * each member's goal is issued and read when the stage-one envelope is measured.
         */
        private final Map<UUID, BlockPos> firstStageTargets = new ConcurrentHashMap<>();
        /**
         * A value of -1 marks the diagonal as not yet computed.
         */
        private double cachedFirstStageFormationDiagonalBlocks = -1.0;

        private final Map<UUID, BlockPos> secondStagePreliminaryTargets = new ConcurrentHashMap<>();
        private final Map<UUID, BlockPos> secondStageFinalTargets = new ConcurrentHashMap<>();
        private final Map<UUID, Vec3> recoveredSlotCenters = new ConcurrentHashMap<>();
        private boolean secondStagePreliminaryPrepared = false;
        private boolean secondStageFinalTargetsReadyForApply = false;
        private int secondStageExpectedEntityCount = 0;
        /**
         * Together with secondStageComputedThisTick, records which game tick the second-stage
         * computation count refers to; Long.MIN_VALUE means none yet.
         */
        private long secondStageComputeGameTime = Long.MIN_VALUE;
        private int secondStageComputedThisTick = 0;

        /**
         * Long.MIN_VALUE means the first stage has no recorded start, and -1 timeout ticks means
         * no timeout has been set.
         */
        private long firstStageStartGameTime = Long.MIN_VALUE;
        private long firstStageTimeoutLastGameTime = Long.MIN_VALUE;
        private boolean firstStageTimeoutWasWaiting;
        private boolean firstStageTimeoutHandled = false;
        private int firstStageTimeoutTicks = -1;

        private final boolean moveAttackFormation;
        /**
         * Volatile, so a change to this flag becomes visible across threads without locking.
         */
        private volatile boolean moveAttackPursuitUnlocked;

        /**
         * Empty by default; it is reported as the source in set-facing debug logs.
         */
        private String debugSource = "";

        private final long creationSequence;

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

    }

}
