/*
 * Moves a combat entity to a commanded block, then marks the command as arrived and hands off to
 * the entity's next queued goal. start registers the entity with the formation's group pathing
 * manager and tries to join a shared group path, falling back to direct pathfinding when there is
 * none. tick repeats that choice every tick, after it has handled combat yielding, crew checks,
 * march waiting and manual surface steering. If the target lies in a different coordinate space
 * from the entity, a fresh path is held back until the entity stands on stable ground inside that
 * space. Direct and group pathing share pathRequestId, pathGenerated and pathRequestPending, and
 * each reset bumps the id so the connect callback can spot a stale request.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Claims only the MOVE flag, so goals that use other flags can run alongside it.
 */
public class MoveToBlockGoal extends Goal
        implements CommandedGoal,
        MoveGoal,
        CombatAlertMovement,
        CombatSurfaceGroundOrder {
    /**
     * The position the command originally asked for, kept apart from targetPos, because targetPos
     * can be moved by resolveSafeTargetPos or by surface mapping.
     */
    private BlockPos requestedCommandPosition;
    private boolean manualSurfaceDirection;
    /**
     * Ground-order flag set from outside; isAutomaticGroundOrder also reports true for every
     * combat alert movement, whatever this flag holds.
     */
    private boolean automaticGroundOrder;

    public BlockPos getCommandMarkerPosition() {
        // The marker shows the requested position only while surface mapping is on and a request
        // was recorded; otherwise it shows the resolved targetPos.
        return mapSurfaceTarget && requestedCommandPosition != null ? requestedCommandPosition : this.targetPos;
    }

    /**
     * Owned by this goal alone; tick consults it only while manualSurfaceDirection is true, and
     * stop always notifies it.
     */
    private final ManualSurfaceMovement manualSurfaceMovement = new ManualSurfaceMovement();
    private boolean mapSurfaceTarget;

    public void setManualSurfaceDirection(boolean enabled) {
        this.manualSurfaceDirection = enabled;
    }

    public boolean isManualSurfaceDirection() {
        return manualSurfaceDirection;
    }

    public void setAutomaticGroundOrder(boolean enabled) {
        this.automaticGroundOrder = enabled;
    }

    @Override
    public boolean isAutomaticGroundOrder() {
        return this.combatAlertMovement || this.automaticGroundOrder;
    }

    /**
     * Long.MIN_VALUE makes the next refreshMapSurfaceTarget call check at once;
     * setMapSurfaceTarget resets it to that value.
     */
    private long nextMapSurfaceCheckTick = Long.MIN_VALUE;

    public void setMapSurfaceTarget(boolean enabled) {
        // When mapping is switched on, the current target is captured as the anchor column, so
        // later surface lookups keep using the same X and Z even after targetPos has been moved.
        if (enabled && requestedCommandPosition == null && targetPos != null) requestedCommandPosition = targetPos.immutable();
        this.mapSurfaceTarget = enabled;
        this.nextMapSurfaceCheckTick = Long.MIN_VALUE;
    }

    public void setRequestedCommandPosition(BlockPos position) {
        this.requestedCommandPosition = position == null ? null : position.immutable();
    }

    public BlockPos getRequestedCommandPosition() {
        // With no recorded request this falls through to the marker position, which in that case
        // is targetPos.
        return requestedCommandPosition == null ? getCommandMarkerPosition() : requestedCommandPosition;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MoveToBlockGoal.class);
    /** Reach range for group connect requests. */
    private static final int CONNECT_REACH_RANGE = 0;
    /** Minimum interval for fixed-position arrival diagnostics. */
    private static final int ARRIVAL_DEBUG_INTERVAL_TICKS = 20;
    /**
     * Stays true until the first start that gets past the combat-yield check; while it is true,
     * refreshMapSurfaceTarget only moves the target and leaves paths and registration to start.
     */
    private boolean init = true;
    /**
     * May be null; in that case formation registration and group paths are skipped and only direct
     * pathfinding is used.
     */
    private final UUID FormationUUID;
    /**
     * Set on arrival, on replacement or after an unreachable combat alert; it makes canUse and
     * canContinueToUse false, so the goal is not resumed.
     */
    private boolean shouldRemove = false;
    private BaseCombatEntity mob;
    /**
     * Passed unchanged to every navigation, connect and direct-steering call.
     */
    private final double speed;
    /** BlockPos associated with the target. */
    private BlockPos targetPos;
    /** Whether a pathfinding request has been launched. */
    private boolean pathGenerated = false;
    /** Whether the asynchronous pathfinding task is still in flight. */
    private boolean pathRequestPending = false;
    /** Incrementing identifier to ignore stale callbacks. */
    private int pathRequestId = 0;
    /**
     * Opaque value from SableEntityRotationCompat for the target block, compared with the entity's
     * own space; null when there is no mob or no target.
     */
    private Object targetCoordinateSpace = null;
    /**
     * False means the entity began outside the target's coordinate space, and
     * requestTargetSpacePathIfReady still owes one fresh path once the entity is inside it.
     */
    private boolean targetSpacePathRequested = true;
    /**
     * Starting at Integer.MIN_VALUE lets the first debug line log at once.
     */
    private int lastArrivalDebugTick = Integer.MIN_VALUE;
    private int lastTargetSpacePathWaitDebugTick = Integer.MIN_VALUE;
    /**
     * Ensures the unexpected-stop trace is logged at most once per goal instance.
     */
    private boolean loggedUnexpectedStop = false;
    private final boolean combatAlertMovement;
    /**
     * Can only be true together with combatAlertMovement, because the constructor ANDs the two.
     */
    private final boolean combatAlertReturnMovement;

    static boolean debugIntervalElapsed(int tick, int lastTick) {
        // Widening to long stops int overflow: with lastTick at Integer.MIN_VALUE and tick 100 the
        // difference is 2147483748, which passes the 20-tick check instead of wrapping to a
        // negative number.
        return (long) tick - lastTick >= ARRIVAL_DEBUG_INTERVAL_TICKS;
    }

    public MoveToBlockGoal(BaseCombatEntity mob, double speed, UUID formationUUID) {
        // A plain move command, neither a combat alert nor a return from one.
        this(mob, speed, formationUUID, false, false);
    }

    public MoveToBlockGoal(BaseCombatEntity mob, double speed, UUID formationUUID, boolean combatAlertMovement,
                           boolean combatAlertReturnMovement) {
        this.mob = mob;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
        this.FormationUUID = formationUUID;
        this.combatAlertMovement = combatAlertMovement;
        this.combatAlertReturnMovement = combatAlertMovement && combatAlertReturnMovement;
    }

    @Override
    public boolean isCombatAlertMovement() {
        return combatAlertMovement;
    }

    @Override
    public boolean isCombatAlertReturnMovement() {
        return combatAlertReturnMovement;
    }

    @Override
    public void markCombatAlertReplaced() {
        // Only flags removal; the goal actually ends when the selector next calls
        // canContinueToUse.
        shouldRemove = true;
    }

    /**
     * Update the movement target and refresh its coordinate space.
     */
    public void setTargetPos(BlockPos targetPos) {
        // Stores the adjusted target rather than the raw argument, so every later path and arrival
        // check uses the adjusted block.
        this.targetPos = resolveSafeTargetPos(targetPos);
        this.refreshTargetCoordinateSpace();
        // A target-space path is owed only when the entity is not already in the target's space; a
        // null mob or null target counts as nothing owed.
        this.targetSpacePathRequested = this.mob == null || targetPos == null || this.isEntityInTargetCoordinateSpace();
    }

    private BlockPos resolveSafeTargetPos(BlockPos targetPos) {
        if (targetPos == null) return null;
        // On a server level the group pathing manager decides the adjusted target, and the block
        // check below is not used.
        if (this.mob != null && mob.level() instanceof ServerLevel serverLevel) {
            return GroupPathingManager.resolveAdjustedCommandTarget(serverLevel, mob, targetPos);
        }
        try {
            // Outside a server level, step above a solid target block.
            BlockState blockState = ((EntityAccessor) this.mob).getLevel().getBlockState(targetPos);
            // A target that is air or not solid-rendering is kept; a solid block is replaced by
            // the block above it, so stone at y=64 becomes y=65 and the entity stands on top.
            if (!blockState.isSolidRender(((EntityAccessor) this.mob).getLevel(), targetPos) || blockState.isAir()) {
                return targetPos;
            }
            return targetPos.above();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("Failed to resolve move target for entity {} to {}",
                    this.mob == null ? null : this.mob.getUUID(), targetPos, e);
            return targetPos;
        }
    }

    /**
     * This goal runs only when a valid target is available.
     */
    @Override
    public boolean canUse() {
        // canContinueToUse does not repeat this null check; tick returns early instead when the
        // target is missing.
        if (targetPos == null) return false;
        return !shouldRemove && !shouldYieldToCombatTarget();
    }

    @Override
    public boolean canContinueToUse() {
        return !shouldRemove && !shouldYieldToCombatTarget();
    }

    private boolean shouldYieldToCombatTarget() {
        // Yields while the entity holds a siege attack-move position, or, for combat alert
        // movement, while the alert coordinator reports a current target.
        return this.mob.shouldHoldSiegeAttackMovePosition()
                || this.combatAlertMovement && CombatAlertCoordinator.hasCurrentTarget(this.mob);
    }

    /**
     * Start the goal by assigning the group uuid and computing a path request.
     */
    @Override
    public void start() {
        if (shouldYieldToCombatTarget()) {
            // Returning here leaves init true, so stage one runs again on a later start.
            return;
        }
        // Surface remapping runs first, so the home position and the registration below use the
        // mapped target; because init may still be true, the remap does not reset paths here.
        refreshMapSurfaceTarget();
        if (init) {
            mob.clearIdleFacingDirection();
            // Stage one: assign the drop-position and group uuid.
            mob.setCommandHomePosition(targetPos);
            mob.setFormationUUID(FormationUUID);
            mob.startMoveCommand(FormationUUID);
            mob.setCommandHold(false);

            // Registration gives the group pathing manager a chance to hand this entity a path
            // assignment, which updateGroupPath reads below.
            if (targetPos != null && FormationUUID != null && mob.level() instanceof ServerLevel serverLevel) {
                GroupPathingManager.get(serverLevel).registerEntity(FormationUUID, targetPos, this.mob);
            }

            refreshTargetCoordinateSpace();
            this.targetSpacePathRequested = this.isEntityInTargetCoordinateSpace();
            // Without crew the goal clears all movement but still finishes stage one, so a later
            // start goes to stage two, and tick keeps stopping navigation until the crew check
            // passes.
            if (!this.mob.canExecuteCrewDependentLogic()) {
                this.mob.getNavigation().stop();
                this.pathGenerated = false;
                this.pathRequestPending = false;
                PathfindingUtil.clearMovement(this.mob);
                init = false;
                return;
            }
            // Group pathing has priority; direct navigation is used only when updateGroupPath
            // returns false, meaning there is no formation, no assignment or the follow path was
            // abandoned.
            if (!updateGroupPath()) {
                moveToTarget();
            }

            init = false;
            return;
        }

        // Stage two: update the stored drop position and membership list.
        mob.setCommandHomePosition(targetPos);

        // Re-registers on a restart, because stop always unregisters the entity from the
        // formation.
        if (targetPos != null && FormationUUID != null && mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).registerEntity(FormationUUID, targetPos, this.mob);
        }

        // Unlike stage one, a failed crew check here issues no movement and clears nothing.
        if (mob.canExecuteCrewDependentLogic() && !updateGroupPath()) {
            moveToTarget();
        }
    }


    /**
     * Unregister on stop and cleanup the group reference.
     */
    @Override
    public void stop() {
        manualSurfaceMovement.stopped();
        logLifecycleDebug("stop");
        logUnexpectedStopDebug();
        // Bumping the id makes any connect callback still in flight ignore its result.
        ++pathRequestId;
        pathRequestPending = false;
        pathGenerated = false;

        mob.getNavigation().stop();
        mob.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(mob);

        // Unregisters on every stop, whether the goal finished or was interrupted; start registers
        // again if the goal resumes.
        if (FormationUUID != null && mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(FormationUUID, mob.getUUID());
        }
    }

    /**
     * Periodic update: finish if reached the destination, otherwise continue moving.
     */
    @Override
    public void tick() {
        refreshMapSurfaceTarget();
        // While the march follow constraint is waiting, nothing else runs, including the arrival
        // check.
        if (MarchFollowConstraint.isWaiting(this.mob)) {
            return;
        }
        if (shouldYieldToCombatTarget()) {
            return;
        }
        if (targetPos == null) return;
        if (!this.mob.canExecuteCrewDependentLogic()) {
            // Each tick without crew drops in-flight callbacks and clears movement, so the entity
            // stays still until crew returns.
            ++pathRequestId;
            this.mob.getNavigation().stop();
            this.pathGenerated = false;
            this.pathRequestPending = false;
            PathfindingUtil.clearMovement(this.mob);
            return;
        }
        // Manual steering aims at the requested position rather than the adjusted target; when it
        // reports that it handled the tick, pathing and the arrival check are both skipped.
        if (this.manualSurfaceDirection && this.manualSurfaceMovement.tick(this.mob, getRequestedCommandPosition(), this.speed)) {
            return;
        }
        // True means the entity is in the target's space but not yet on stable ground and is being
        // steered directly, so direct pathing below is skipped and does not override that
        // steering.
        boolean waitingForStableTargetSpaceStart = requestTargetSpacePathIfReady();
        boolean groupPathActive = updateGroupPath();
        // Runs after updateGroupPath so it sees the latest unreachable flag for this entity's
        // assignment.
        if (this.handleUnreachableCombatAlertMovement()) {
            return;
        }
        // Reached every tick in which neither the target-space wait nor a group path is active.
        if (!waitingForStableTargetSpaceStart && !groupPathActive) {
            moveToTarget();
        }

        // Floored at 0.1 so a zero or negative default still lets the entity arrive: a default of
        // 0 becomes 0.1, which means being within 0.1 blocks of the target column.
        double arrivalDistance = Math.max(this.mob.getDefaultArrivalDistance(), 0.1);
        boolean hasArrived = hasReachedTarget(arrivalDistance, groupPathActive);
        if (hasArrived) {
            this.mob.stopCrossDomainMovement();
            this.mob.markMoveCommandArrived();
            // A return trip clears the stored return position, while an outgoing alert records
            // that its objective was reached; both cases then finish the goal.
            if (this.combatAlertReturnMovement) {
                this.mob.clearCombatAlertReturnPosition();
            } else if (this.combatAlertMovement) {
                this.mob.markCombatAlertObjectiveArrived();
            }
            this.shouldRemove = true;
            logLifecycleDebug("arrived_finish");
            executeNext();
        }
    }

    private void refreshMapSurfaceTarget() {
        // Skipped in dimensions with a ceiling, where the top of the heightmap would be the roof
        // rather than open ground.
        if (!this.mapSurfaceTarget || this.targetPos == null || !(this.mob.level() instanceof ServerLevel level) || level.dimensionType().hasCeiling()) return;
        long now = level.getGameTime();
        if (now < this.nextMapSurfaceCheckTick) return;
        // Limits the surface lookup to once every 20 game ticks.
        this.nextMapSurfaceCheckTick = now + 20L;
        BlockPos requested = getRequestedCommandPosition();
        if (requested == null) return;
        // getChunkNow returns only a chunk that is already loaded, so unloaded columns are skipped
        // and checked again 20 ticks later; the shift by 4 turns block coordinates into chunk
        // coordinates.
        LevelChunk chunk = level.getChunkSource().getChunkNow(requested.getX() >> 4, requested.getZ() >> 4);
        if (chunk == null) return;
        // The chunk height is the top motion-blocking, non-leaf block, and +1 targets the space
        // above it: a top block at y=70 gives y=71. The & 15 picks the column inside the chunk.
        int surfaceY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, requested.getX() & 15, requested.getZ() & 15) + 1;
        BlockPos adjusted = resolveSafeTargetPos(new BlockPos(requested.getX(), surfaceY, requested.getZ()));
        // An unchanged result leaves the current path and registration alone.
        if (adjusted == null || adjusted.equals(this.targetPos)) return;
        this.targetPos = adjusted;
        this.refreshTargetCoordinateSpace();
        this.targetSpacePathRequested = this.isEntityInTargetCoordinateSpace();
        if (init) return;
        // A moved target makes every path on record stale, so the request id, navigation, queued
        // pathing tasks and the group registration are all rebuilt around the new block.
        ++pathRequestId;
        pathRequestPending = false;
        pathGenerated = false;
        this.mob.stopCrossDomainMovement();
        this.mob.getNavigation().stop();
        PathfindingUtil.clearMovement(this.mob);
        PathingTaskManagerRegistry.getInstance()
                .getTaskManager(this.mob.getOwnerUUID())
                .clearTasksForEntity(this.mob);
        this.mob.setCommandHomePosition(this.targetPos);
        if (FormationUUID != null) {
            GroupPathingManager.get(level).registerEntity(FormationUUID, this.targetPos, this.mob);
        }
    }

    private boolean handleUnreachableCombatAlertMovement() {
        // While a combat target exists the goal is already yielding, so path failure is left
        // unhandled.
        if (CombatAlertCoordinator.hasCurrentTarget(this.mob)) {
            return false;
        }
        if (!this.combatAlertMovement || this.FormationUUID == null || !(this.mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!GroupPathingManager.get(serverLevel).isPathingUnreachable(this.FormationUUID, this.mob.getUUID())) {
            return false;
        }
        // An outgoing alert first asks the coordinator to schedule a return trip; if it accepts,
        // this goal is simply removed, without advancing the queue here.
        if (!this.combatAlertReturnMovement && CombatAlertCoordinator.requestReturnAfterPathFailure(this.mob)) {
            this.shouldRemove = true;
            return true;
        }
        // Otherwise the return position is dropped and the entity moves on to its next queued
        // goal.
        this.mob.clearCombatAlertReturnPosition();
        this.shouldRemove = true;
        executeNext();
        return true;
    }


    /**
     * Fall back to direct navigation when no group path is available.
     */
    private void moveToTarget() {
        if (targetPos == null || this.mob == null || this.mob.isRemoved() || shouldYieldToCombatTarget()) return;
        // If no path exists yet, the request is marked pending before the call, and the state is
        // read back from PathfindingUtil right after it.
        if (!PathfindingUtil.hasInitialPath(this.mob)) {
            this.pathRequestPending = true;
            this.pathGenerated = false;
        }
        this.mob.logMoveAttackNavigationWrite("MoveToBlockGoal.moveToTarget", targetPos, speed);
        // The callback marks the path as ready once PathfindingUtil finishes the request.
        PathfindingUtil.moveTo(this.mob, targetPos, this.speed, () -> {
            this.pathGenerated = true;
            this.pathRequestPending = false;
        });
        // Read back at once, because the move can finish during the call or stay pending; the
        // flags then match PathfindingUtil's own state.
        this.pathGenerated = PathfindingUtil.hasInitialPath(this.mob);
        this.pathRequestPending = PathfindingUtil.isMovePending(this.mob);
    }

    private void refreshTargetCoordinateSpace() {
        this.targetCoordinateSpace = this.mob == null || this.targetPos == null ? null
                : SableEntityRotationCompat.getCoordinateSpace(this.mob.level(), this.targetPos);
    }

    private boolean isEntityInTargetCoordinateSpace() {
        return this.mob == null || this.targetPos == null || SableEntityRotationCompat.isInCoordinateSpace(this.mob, this.targetCoordinateSpace);
    }

    private boolean requestTargetSpacePathIfReady() {
        // Returns true only while it is waiting for stable ground; if it is not ready yet, or
        // after it has issued the path, it returns false so normal pathing runs.
        if (this.targetPos == null || this.mob == null || this.targetSpacePathRequested) {
            return false;
        }
        if (!this.isEntityInTargetCoordinateSpace()) {
            return false;
        }
        // Resolved again now that the entity shares the target's space; if that moves the target
        // into another space, the wait starts over.
        BlockPos adjustedTarget = resolveSafeTargetPos(this.targetPos);
        if (adjustedTarget != null && !adjustedTarget.equals(this.targetPos)) {
            this.targetPos = adjustedTarget;
            this.mob.setCommandHomePosition(this.targetPos);
            this.refreshTargetCoordinateSpace();
            if (!this.isEntityInTargetCoordinateSpace()) {
                return false;
            }
        }
        // Until the footing is stable, the entity is steered straight at the block centre instead
        // of being given a path.
        if (!hasStableTargetSpacePathStart()) {
            this.mob.updateDirectResolvedMovement(Vec3.atCenterOf(this.targetPos), this.speed);
            logTargetSpacePathWaitDebug();
            return true;
        }
        // Marked before the reset so this fresh path is issued only once.
        this.targetSpacePathRequested = true;
        ++pathRequestId;
        pathRequestPending = false;
        pathGenerated = false;
        this.mob.stopCrossDomainMovement();
        this.mob.getNavigation().stop();
        PathfindingUtil.clearMovement(this.mob);
        // Drops this entity's queued pathing tasks in its owner's task manager, so older requests
        // cannot override the new path.
        PathingTaskManagerRegistry.getInstance()
                .getTaskManager(this.mob.getOwnerUUID())
                .clearTasksForEntity(this.mob);
        if (this.FormationUUID != null && this.mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).registerEntity(this.FormationUUID, this.targetPos, this.mob);
        }
        logLifecycleDebug("target_space_path_request");
        moveToTarget();
        return false;
    }

    private boolean hasStableTargetSpacePathStart() {
        if (this.mob == null || this.targetPos == null) {
            return false;
        }
        // Checks the pathing position target, which can be another entity than the mob, at its
        // logical position as given by SableEntityRotationCompat.
        Entity pathingTarget = this.mob.getPathingPositionTarget();
        Vec3 pathingPosition = SableEntityRotationCompat.getEntityLogicalPosition(pathingTarget);
        BlockPos pathingBlock = BlockPos.containing(pathingPosition);
        double floorY = PathSurfaceSupport.getSupportedFloorLevel(((EntityAccessor) this.mob).getLevel(), pathingBlock);
        // NaN from the floor lookup means no supported floor under that block.
        if (Double.isNaN(floorY)) {
            return false;
        }
        // Width rounded up with a minimum of 1: a width of 0.6 checks 1 block and 1.4 checks 2.
        int footprintWidth = Math.max(1, (int) Math.ceil(pathingTarget.getBbWidth()));
        if (!PathSurfaceSupport.hasFootprintSupport(((EntityAccessor) this.mob).getLevel(), pathingBlock, footprintWidth)) {
            return false;
        }
        // Tolerance is height + 0.25 clamped to 0.35..1.0: a height of 1.95 gives 1.0, and 0.05
        // gives 0.35.
        double verticalTolerance = Math.max(0.35, Math.min(1.0, pathingTarget.getBbHeight() + 0.25));
        return Math.abs(pathingPosition.y - floorY) <= verticalTolerance;
    }

    private void logTargetSpacePathWaitDebug() {
        if (!HywLogger.ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG || this.mob == null || this.targetPos == null) {
            return;
        }
        int tick = this.mob.tickCount;
        // Logs at most once every 20 entity ticks while the wait lasts.
        if (!debugIntervalElapsed(tick, this.lastTargetSpacePathWaitDebugTick)) {
            return;
        }
        this.lastTargetSpacePathWaitDebugTick = tick;
        Entity pathingTarget = this.mob.getPathingPositionTarget();
        Vec3 pathingPosition = SableEntityRotationCompat.getEntityLogicalPosition(pathingTarget);
        BlockPos pathingBlock = BlockPos.containing(pathingPosition);
        double floorY = PathSurfaceSupport.getSupportedFloorLevel(((EntityAccessor) this.mob).getLevel(), pathingBlock);
        HywLogger.moveToBlockArrivalInfo(
                LOGGER,
                "MoveToBlockLifecycle | event=target_space_path_wait_support entity={} tick={} target={} formation={} pathingPosition={} pathingBlock={} floorY={} footprintWidth={} crossDomainActive={} nav[done={},inProgress={},target={}]",
                this.mob.getUUID(),
                tick,
                this.targetPos,
                this.FormationUUID,
                pathingPosition,
                pathingBlock,
                floorY,
                Math.max(1, (int) Math.ceil(pathingTarget.getBbWidth())),
                this.mob.isCrossDomainMovementActive(),
                this.mob.getNavigation().isDone(),
                this.mob.getNavigation().isInProgress(),
                this.mob.getNavigation().getTargetPos());
    }

    private boolean hasReachedTarget(double arrivalDistance, boolean groupPathActive) {
        // The march constraint can report arrival on its own; otherwise arrival is accepted in
        // either the target's space or world space.
        if (MarchFollowConstraint.reachedDestination(this.mob, this.targetPos, arrivalDistance)) {
            return true;
        }
        if (this.targetPos == null) {
            return false;
        }
        boolean crossDomainTarget = this.mob.isCrossDomainTarget(this.targetPos);
        // Both checks use the navigation target the entity resolves for targetPos, which can
        // differ from targetPos when the target is in another domain.
        BlockPos navigationTarget = this.mob.resolveNavigationTarget(this.targetPos);
        Entity pathingTarget = this.mob.getPathingPositionTarget();
        Vec3 targetSpacePos = SableEntityRotationCompat.getEntityPositionInTargetSpace(pathingTarget, navigationTarget);
        boolean targetSpaceReached = isPositionWithinTargetPosition(targetSpacePos, navigationTarget, arrivalDistance);
        boolean worldReached = hasReachedWorldTarget(pathingTarget, navigationTarget, arrivalDistance);
        boolean reached = targetSpaceReached || worldReached;

        // Called on every check; logArrivalDebug itself limits how often it writes.
        logArrivalDebug(arrivalDistance, groupPathActive, crossDomainTarget, targetSpacePos, targetSpaceReached, worldReached, reached);
        return reached;
    }

    /**
     * Checks arrival using the entity position in the navigation target's space.
     */
    private boolean hasReachedTargetPosition(double arrivalDistance) {
        if (this.targetPos == null) {
            return false;
        }

        BlockPos navigationTarget = this.mob.resolveNavigationTarget(this.targetPos);
        return isPositionWithinTargetPosition(
                SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob.getPathingPositionTarget(), navigationTarget),
                navigationTarget,
                arrivalDistance
        );
    }

    /**
     * Checks arrival in world space, accepting either the raw or the projected
     * entity position against the target projected to the world.
     */
    private boolean hasReachedWorldTarget(Entity pathingTarget, BlockPos navigationTarget, double arrivalDistance) {
        if (pathingTarget == null || navigationTarget == null) {
            return false;
        }

        // The target block centre is projected into world coordinates, and the entity counts as in
        // the column if either its raw or its projected position is inside.
        Vec3 navigationTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
                this.mob.level(),
                Vec3.atCenterOf(navigationTarget));
        BlockPos navigationTargetWorldPos = BlockPos.containing(navigationTargetWorld);
        Vec3 worldPos = pathingTarget.position();
        Vec3 projectedWorldPos = SableEntityRotationCompat.getEntityWorldPosition(pathingTarget);
        if (!isPositionWithinTargetColumn(worldPos, navigationTargetWorldPos, arrivalDistance)
                && !isPositionWithinTargetColumn(projectedWorldPos, navigationTargetWorldPos, arrivalDistance)) {
            return false;
        }

        double targetY = navigationTargetWorld.y;
        double verticalTolerance = 1.0;
        // Vertical slack is 1.0 around the projected centre; for a target block with collision,
        // standing one block higher is accepted as well.
        if (Math.abs(worldPos.y - targetY) <= verticalTolerance
                || Math.abs(projectedWorldPos.y - targetY) <= verticalTolerance) {
            return true;
        }

        BlockState targetState = ((EntityAccessor) this.mob).getLevel().getBlockState(navigationTarget);
        return !targetState.getCollisionShape(((EntityAccessor) this.mob).getLevel(), navigationTarget).isEmpty()
                && (Math.abs(worldPos.y - (targetY + 1.0)) <= verticalTolerance
                || Math.abs(projectedWorldPos.y - (targetY + 1.0)) <= verticalTolerance);
    }

    private boolean isPositionWithinTargetColumn(Vec3 position, double arrivalDistance) {
        return isPositionWithinTargetColumn(position, this.targetPos, arrivalDistance);
    }

    private boolean isPositionWithinTargetColumn(Vec3 position, BlockPos destination, double arrivalDistance) {
        if (position == null || destination == null) {
            return false;
        }

        // Horizontal distance from the point to the unit square of the block, zero inside it. With
        // the block at x 10..11 and the entity at x 11.3 and z inside, dx is 0.3, and 0.09 is
        // within 0.25 for an arrival distance of 0.5.
        double minX = destination.getX();
        double maxX = destination.getX() + 1.0;
        double minZ = destination.getZ();
        double maxZ = destination.getZ() + 1.0;
        double x = position.x;
        double z = position.z;
        double dx = x < minX ? minX - x : (x > maxX ? x - maxX : 0.0);
        double dz = z < minZ ? minZ - z : (z > maxZ ? z - maxZ : 0.0);
        return dx * dx + dz * dz <= arrivalDistance * arrivalDistance;
    }

    private boolean isPositionWithinTargetPosition(Vec3 position, BlockPos destination, double arrivalDistance) {
        if (!isPositionWithinTargetColumn(position, destination, arrivalDistance)) {
            return false;
        }
        // Compares with the block centre: y=64 gives 64.5, so an entity between y 63.5 and 65.5
        // passes.
        double targetY = destination.getY() + 0.5;
        double verticalTolerance = 1.0;
        if (Math.abs(position.y - targetY) <= verticalTolerance) {
            return true;
        }
        BlockState targetState = ((EntityAccessor) this.mob).getLevel().getBlockState(destination);
        // For a block with collision, an entity at y=66.0 fails the first test (1.5 away) but
        // passes this one, since 66.0 is 0.5 from 65.5.
        return !targetState.getCollisionShape(((EntityAccessor) this.mob).getLevel(), destination).isEmpty()
                && Math.abs(position.y - (targetY + 1.0)) <= verticalTolerance;
    }

    private double distanceSqrToTargetColumn(Vec3 position) {
        // Same column distance as isPositionWithinTargetColumn, measured against targetPos and
        // left squared with no threshold; logArrivalDebug is its only caller.
        double minX = this.targetPos.getX();
        double maxX = this.targetPos.getX() + 1.0;
        double minZ = this.targetPos.getZ();
        double maxZ = this.targetPos.getZ() + 1.0;
        double x = position.x;
        double z = position.z;
        double dx = x < minX ? minX - x : (x > maxX ? x - maxX : 0.0);
        double dz = z < minZ ? minZ - z : (z > maxZ ? z - maxZ : 0.0);
        return dx * dx + dz * dz;
    }

    private void logArrivalDebug(double arrivalDistance, boolean groupPathActive, boolean crossDomainTarget, Vec3 targetSpacePos, boolean targetSpaceReached, boolean worldReached, boolean reached) {
        if (!HywLogger.ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG || this.mob == null || this.targetPos == null) {
            return;
        }
        int tick = this.mob.tickCount;
        // A successful arrival is always logged; failed checks are logged at most once every 20
        // ticks.
        if (!reached && !debugIntervalElapsed(tick, this.lastArrivalDebugTick)) {
            return;
        }
        this.lastArrivalDebugTick = tick;
        Entity pathingTarget = this.mob.getPathingPositionTarget();
        Vec3 rawWorldPos = pathingTarget.position();
        Vec3 projectedWorldPos = SableEntityRotationCompat.getEntityWorldPosition(pathingTarget);
        boolean entityInSable = SableEntityRotationCompat.isInSableSubLevel(this.mob);
        boolean targetInSable = SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos);
        double targetSpaceDistanceSqr = distanceSqrToTargetColumn(targetSpacePos);
        double rawWorldDistanceSqr = distanceSqrToTargetColumn(rawWorldPos);
        double projectedWorldDistanceSqr = distanceSqrToTargetColumn(projectedWorldPos);
        // Uses the raw block Y rather than the centre used by the arrival tests, so the logged
        // vertical deltas run 0.5 higher than the values those tests compare.
        double targetY = this.targetPos.getY();
        boolean targetCollision = !((EntityAccessor) this.mob).getLevel().getBlockState(this.targetPos)
                .getCollisionShape(((EntityAccessor) this.mob).getLevel(), this.targetPos).isEmpty();
        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation.getPath();
        BlockPos pathEnd = path != null && path.getEndNode() != null ? path.getEndNode().asBlockPos() : null;
        GroupPathingManager.PathAssignment assignment = null;
        if (FormationUUID != null && this.mob.level() instanceof ServerLevel serverLevel) {
            assignment = GroupPathingManager.get(serverLevel).getAssignment(FormationUUID, this.mob.getUUID());
        }

        HywLogger.moveToBlockArrivalInfo(
                LOGGER,
                "MoveToBlockArrival | entity={} tick={} target={} formation={} reached={} targetSpaceReached={} worldReached={} arrival={} entityInSable={} targetInSable={} crossDomainTarget={} crossDomainActive={} groupPathActive={} assignment={} rawWorldPos={} projectedWorldPos={} targetSpacePos={} distSqr[targetSpace={},rawWorld={},projectedWorld={}] verticalDelta[raw={},projected={},targetSpace={}] targetCollision={} nav[done={},inProgress={},stuck={},target={},pathEnd={}] pathGenerated={} pathPending={} targetSpacePathRequested={}",
                this.mob.getUUID(),
                tick,
                this.targetPos,
                this.FormationUUID,
                reached,
                targetSpaceReached,
                worldReached,
                arrivalDistance,
                entityInSable,
                targetInSable,
                crossDomainTarget,
                this.mob.isCrossDomainMovementActive(),
                groupPathActive,
                describeAssignment(assignment),
                rawWorldPos,
                projectedWorldPos,
                targetSpacePos,
                targetSpaceDistanceSqr,
                rawWorldDistanceSqr,
                projectedWorldDistanceSqr,
                rawWorldPos.y - targetY,
                projectedWorldPos.y - targetY,
                targetSpacePos.y - targetY,
                targetCollision,
                navigation.isDone(),
                navigation.isInProgress(),
                navigation.isStuck(),
                navigation.getTargetPos(),
                pathEnd,
                this.pathGenerated,
                this.pathRequestPending,
                this.targetSpacePathRequested);
    }

    private String describeAssignment(GroupPathingManager.PathAssignment assignment) {
        // Connecting is checked before following, matching the branch order in updateGroupPath.
        if (assignment == null) {
            return "none";
        }
        if (assignment.isConnecting()) {
            return "connecting";
        }
        if (assignment.isFollowing()) {
            return "following";
        }
        return "idle";
    }

    private void logLifecycleDebug(String event) {
        if (!HywLogger.ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG || this.mob == null) {
            return;
        }
        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation.getPath();
        BlockPos pathEnd = path != null && path.getEndNode() != null ? path.getEndNode().asBlockPos() : null;
        HywLogger.moveToBlockArrivalInfo(
                LOGGER,
                "MoveToBlockLifecycle | event={} entity={} tick={} target={} formation={} shouldRemove={} entityInSable={} targetInSable={} crossDomainTarget={} crossDomainActive={} rawWorldPos={} projectedWorldPos={} nav[done={},inProgress={},stuck={},target={},pathEnd={}] pathGenerated={} pathPending={} targetSpacePathRequested={}",
                event,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.targetPos,
                this.FormationUUID,
                this.shouldRemove,
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                this.targetPos != null && this.mob.isCrossDomainTarget(this.targetPos),
                this.mob.isCrossDomainMovementActive(),
                this.mob.getPathingPositionTarget().position(),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob.getPathingPositionTarget()),
                navigation.isDone(),
                navigation.isInProgress(),
                navigation.isStuck(),
                navigation.getTargetPos(),
                pathEnd,
                this.pathGenerated,
                this.pathRequestPending,
                this.targetSpacePathRequested);
    }

    private void logUnexpectedStopDebug() {
        // Logs only a stop that comes before arrival or removal, and only once; the exception is
        // passed in to capture the stack trace.
        if (!HywLogger.ENABLE_MOVE_TO_BLOCK_ARRIVAL_DEBUG || this.mob == null || this.shouldRemove || this.loggedUnexpectedStop) {
            return;
        }
        this.loggedUnexpectedStop = true;
        HywLogger.moveToBlockArrivalInfo(
                LOGGER,
                "MoveToBlockUnexpectedStop | entity={} tick={} target={} formation={} currentCommandedGoal={} queueSize={} entityInSable={} targetInSable={} crossDomainTarget={} crossDomainActive={}",
                this.mob.getUUID(),
                this.mob.tickCount,
                this.targetPos,
                this.FormationUUID,
                this.mob.getCurrentCommandedGoal(),
                this.mob.getGoalQueue().size(),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                this.targetPos != null && this.mob.isCrossDomainTarget(this.targetPos),
                this.mob.isCrossDomainMovementActive(),
                new IllegalStateException("MoveToBlockGoal stopped before arrival"));
    }

    @Override
    public void executeNext() {
        // Flags the entity to advance its goal queue and reports this goal as finished.
        this.mob.setShouldExecuteNext(true);
        this.mob.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        // Rebinds the goal to a replacement entity, then recomputes the coordinate space and
        // whether a target-space path is still owed for it.
        this.mob = newEntity;
        this.mob.setFormationUUID(this.FormationUUID);
        this.refreshTargetCoordinateSpace();
        this.targetSpacePathRequested = this.targetPos == null || this.isEntityInTargetCoordinateSpace();
        if (targetPos != null && FormationUUID != null && newEntity.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).registerEntity(FormationUUID, targetPos, newEntity);
        }
        // Update formation status info for current and expected member counts.
        if (FormationUUID != null) {
            FormationManager.FormationStatus formationStatus = FormationManager.getFormationStatus(FormationUUID);
            if (formationStatus != null) {
                // The new entity is added to the formation status, and the expected size is set to
                // the member count after the add.
                formationStatus.getEntities().add(newEntity);
                int currentSize = formationStatus.getEntities().size();
                formationStatus.setFormationSize(currentSize); // Keep the expected size in sync.
            }
        }
    }


    private boolean updateGroupPath() {
        // Returns true when the group path controls this tick's movement (connecting or
        // following), and false when tick should fall back to direct pathing.
        if (FormationUUID == null || targetPos == null) {
            return false;
        }
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        GroupPathingManager.PathAssignment assignment = GroupPathingManager.get(serverLevel)
                .getAssignment(FormationUUID, mob.getUUID());
        if (assignment == null) {
            return false;
        }

        boolean debugEnabled = GroupPathingManager.isDebugEnabled(serverLevel);

        if (assignment.isConnecting()) {
            BlockPos connectPos = assignment.getConnectNode();
            // The connect node counts as reached on the exact block or when the assignment's own
            // nearness test passes.
            if (mob.blockPosition().equals(connectPos) || assignment.isNearConnectNode(mob)) {
                // After this the code falls through to the following branch below, so the follow
                // path is issued in the same tick.
                assignment.markFollowing();
                PathfindingUtil.clearMovement(mob);
                ++pathRequestId;
                pathRequestPending = false;
                PathingTaskManagerRegistry.getInstance()
                        .getTaskManager(mob.getOwnerUUID())
                        .clearTasksForEntity(mob);
                if (debugEnabled) {
                    LOGGER.info("GroupPath | connect done entity={} groupId={} node={}", mob.getUUID(),
                            FormationUUID, connectPos);
                }
            } else {
                boolean shouldIssueConnect = !assignment.isConnectIssued();
                // With the connect already issued and nothing pending, the code checks whether
                // navigation still ends at the connect node; if not and the retry interval allows,
                // the connect is re-issued this tick.
                if (!shouldIssueConnect && !pathRequestPending) {
                    Path currentPath = mob.getNavigation().getPath();
                    BlockPos endPos = (currentPath != null && currentPath.getEndNode() != null)
                            ? currentPath.getEndNode().asBlockPos()
                            : null;
                    if (endPos == null || !connectPos.equals(endPos)) {
                        if (assignment.shouldRetryConnect(serverLevel.getGameTime())) {
                            assignment.resetConnectIssued();
                            shouldIssueConnect = assignment.isConnecting();
                        }
                    }
                }

                if (shouldIssueConnect) {
                    // The captured id lets the async callback clear pending only if no later reset
                    // has bumped pathRequestId.
                    int requestId = ++pathRequestId;
                    pathRequestPending = true;
                    // Stage 1: move into the group node before following the path.
                    PathingTaskManagerRegistry.getInstance()
                            .getTaskManager(mob.getOwnerUUID())
                            .clearTasksForEntity(mob);
                    pathGenerated = true;
                    Path prepared = assignment.takePreparedConnection(mob);
                    PathfindingUtil.clearMovement(mob);
                    // A prepared path is applied directly, so nothing is pending; otherwise an
                    // async strict-range request walks to within the connect range.
                    if (prepared != null) {
                        mob.getNavigation().moveTo(prepared, speed);
                        pathRequestPending = false;
                    } else {
                        PathfindingUtil.moveToWithRangeStrict(mob, connectPos, speed, assignment.getConnectRange(), () -> {
                            if (requestId == pathRequestId) {
                                pathRequestPending = false;
                            }
                        });
                    }
                    // The issue time is recorded so shouldRetryConnect can measure the retry
                    // interval.
                    assignment.markConnectIssued(serverLevel.getGameTime());
                    if (debugEnabled) {
                        LOGGER.info("GroupPath | connect start entity={} groupId={} node={} reach={} attach={}",
                                mob.getUUID(), FormationUUID, connectPos, 0, assignment.getConnectRange());
                    }
                } else if (!pathRequestPending
                        && assignment.shouldRetryConnect(serverLevel.getGameTime())
                        && mob.getNavigation().isDone()) {
                    assignment.resetConnectIssued();
                }
                return true;
            }
        }

        if (assignment.isFollowing()) {
            // The progress range is the connect range clamped to 2..4: 1.5 gives 2, 3 stays 3, and
            // 6 gives 4.
            double progressRange = Math.max(2.0, Math.min(assignment.getConnectRange(), 4.0));
            assignment.updateProgress(mob, progressRange);
            if (!assignment.isFollowIssued()) {
                ++pathRequestId;
                pathRequestPending = false;
                PathfindingUtil.clearMovement(mob);
                PathingTaskManagerRegistry.getInstance()
                        .getTaskManager(mob.getOwnerUUID())
                        .clearTasksForEntity(mob);
                // Stage 2: create and execute a path aligned with the selected node.
                pathGenerated = true;
                Path path = assignment.createPath(mob);
                // If no follow path can be built, the assignment is abandoned and false is
                // returned, so tick uses direct pathing in this same tick.
                if (path == null) {
                    assignment.abandon();
                    return false;
                }
                mob.getNavigation().moveTo(path, speed);
                // Records the path that navigation actually holds, falling back to the created
                // path when navigation kept none.
                Path issuedPath = mob.getNavigation().getPath();
                assignment.markFollowIssued(serverLevel.getGameTime(), issuedPath != null ? issuedPath : path);
                if (debugEnabled) {
                    LOGGER.info("GroupPath | follow start entity={} groupId={} nodes={} startIndex={}",
                            mob.getUUID(), FormationUUID, assignment.getNodeCount(), assignment.getCurrentIndex());
                }
            } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
                assignment.resetFollowIssued();
            }
            return true;
        }
        return false;
    }

}
