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
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FormationManager {

    /**
     * Tracks the readiness, stuck state, targets and timeouts of one formation's entities.
     */
    public static class FormationStatus {
        /**
         * Members of the formation, copied into a concurrent key set by the constructor;
         * adjustFormationSizeToAliveEntities removes dead or null entries, and every other entity
         * set is trimmed to it.
         */
        private Set<BaseCombatEntity> entities;
        /**
         * Members counted as done with stage one; when its size equals formationSize the formation
         * is complete.
         */
        private Set<BaseCombatEntity> formationReadyEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> firstStageStuckEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Members made ready only because they were in combat while ignoreCombatEntitiesInStageOne
         * was set; wasCombatIgnoredInStageOne reads it.
         */
        private Set<BaseCombatEntity> combatIgnoredStageOneEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Each member is checked for excessive first-stage distance at most once; this set records
         * who has been checked, even when the check passed.
         */
        private Set<BaseCombatEntity> firstStageDistanceEvaluatedEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Members whose estimated first-stage travel exceeded the allowance; they count as ready
         * and are skipped for anchor choice and the timeout estimate.
         */
        private Set<BaseCombatEntity> firstStageDistanceIgnoredEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        private Set<BaseCombatEntity> targetReachEntities = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Expected member count; completion and target arrival compare set sizes to it with ==, so
         * it must track the live member count.
         */
        private int formationSize = 0;
        private boolean formationCompleted = false;
        private boolean targetReached = false;

        private Vec3 formDirection;
        private double formDistance;
        private final boolean ignoreCombatEntitiesInStageOne;
        private final boolean twoStageMovement;

        private Vec3 persistentFormationCenterTarget;
        private final Map<UUID, BlockPos> firstStageTargets = new ConcurrentHashMap<>();
        /**
         * Negative means not yet computed; reset whenever membership or first-stage slots change.
         */
        private double cachedFirstStageFormationDiagonalBlocks = -1.0;
        private final Map<UUID, BlockPos> secondStagePreliminaryTargets = new ConcurrentHashMap<>();
        private final Map<UUID, BlockPos> secondStageFinalTargets = new ConcurrentHashMap<>();
        private final Map<UUID, Vec3> recoveredSlotCenters = new ConcurrentHashMap<>();

        /**
         * Long.MIN_VALUE means the timeout clock has not started; the first
         * tryFinishFirstStageOnTimeout call sets it.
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
         * Volatile because isMoveAttackPursuitUnlocked and unlockMoveAttackPursuit read and write
         * it without holding the lock.
         */
        private volatile boolean moveAttackPursuitUnlocked;
        private String debugSource = "";
        private final long creationSequence;
        private FormationMoveBatch movementBatch;
        private CombinedFormationStageOneEnvelope combinedStageOneEnvelope;
        private CombinedFormationMoveCompletion combinedMoveCompletion;
        private UUID centerAnchorEntityId;
        private boolean alignSlotsToCenterAnchor;
        private boolean holdAfterArrival;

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
                movementSpeed *= 1.2D;
            }
            double estimatedTravelTicks = FormationManager.horizontalDistance(currentWorld, targetWorld) / movementSpeed;
            double diagonalTravelTicks = getFirstStageFormationDiagonalBlocks() / movementSpeed;
            double allowedTravelTicks = Math.max(40.0D, diagonalTravelTicks * 1.5D);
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
                    movementSpeed *= 1.2D;
                }
                maxEstimatedTravelTicks = Math.max(maxEstimatedTravelTicks, distance / movementSpeed);
            }
            double bufferedTicks = Math.ceil(maxEstimatedTravelTicks * 1.5D);
            // The cast is bounded by Integer.MAX_VALUE so a huge estimate cannot overflow.
            firstStageTimeoutTicks = (int)Math.min(Integer.MAX_VALUE, Math.max(20.0D, bufferedTicks));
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
    }

}
