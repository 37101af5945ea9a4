/*
 * Tracks one formation's members through a two-stage move. The first stage assigns each unit a
 * slot around a first center. The second stage shifts each slot's horizontal offset onto a second
 * center to get a preliminary target. Callers then register final targets a few per tick until
 * every living member has one. Stage centers are mapped to world positions through
 * SableEntityRotationCompat coordinate spaces, so slots can be planned inside or across Sable
 * sub-levels. The class also caches the slowest member's speed once per game tick, so the
 * formation can move at that pace.
 */
package minelio.hundred_years_war.main.entity.utils;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Wrapper for the nested FormationStatus, which holds the per-formation state. The static helpers
 * it calls for combat state and speed are reached through this class.
 */
public class FormationManager {

    //阵地
    public static class FormationStatus {
        //阵位上的单位
        private Set<BaseCombatEntity> entities;
        /**
         * These sets are backed by ConcurrentHashMap, so they can be read and changed outside the
         * object lock without ConcurrentModificationException. setEntities clears all of them when
         * membership changes.
         */
        private Set<BaseCombatEntity> firstStageStuckEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // 记录第一阶段已经触发过“脱离阵位距离”检查的单位。
        private Set<BaseCombatEntity> firstStageDistanceEvaluatedEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // 第一阶段被判定忽略距离的单位；计算垫底速度时跳过。
        private Set<BaseCombatEntity> firstStageDistanceIgnoredEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        //到达阵位
        private Set<BaseCombatEntity> targetReachEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        //阵位是否到达
        private boolean targetReached = false;
        // 阵中垫底速度的单 tick 缓存，分为忽略战斗单位与全部单位两份。
        private long cachedActiveMinSpeedGameTimeIgnoreCombat = Long.MIN_VALUE;
        /**
         * 0.01 matches the floor applied in getOrComputeActiveMinSpeed. A game time of
         * Long.MIN_VALUE means no real tick can match, so the first request always computes.
         */
        private double cachedActiveMinSpeedIgnoreCombat = 0.01;
        private long cachedActiveMinSpeedGameTimeAll = Long.MIN_VALUE;
        private double cachedActiveMinSpeedAll = 0.01;
        // 第一阶段阵地中心。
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
        // 第一阶段各单位的站位，生成第二阶段目标时优先使用。
        private final Map<UUID, BlockPos> firstStageTargets = new ConcurrentHashMap<>();
        /**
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
         * Per-tick throttle state for tryAcquireSecondStageComputeSlot. The counter restarts
         * whenever a new game time is seen.
         */
        private long secondStageComputeGameTime = Long.MIN_VALUE;
        private int secondStageComputedThisTick = 0;
        /**
         * First-stage timeout bookkeeping. resetFirstStageTimeoutState returns all of it to the
         * unset state, and registerFirstStageTarget clears the tick count.
         */
        private long firstStageStartGameTime = Long.MIN_VALUE;
        private long firstStageTimeoutLastGameTime = Long.MIN_VALUE;
        private boolean firstStageTimeoutWasWaiting;
        private boolean firstStageTimeoutHandled = false;
        private int firstStageTimeoutTicks = -1;
        // 存在时由它计算垫底速度。
        private FormationMoveBatch movementBatch;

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
         * it uses the world position of the living anchor entity. If that entity is absent or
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
                    .map(SableEntityRotationCompat::getEntityWorldPosition)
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
