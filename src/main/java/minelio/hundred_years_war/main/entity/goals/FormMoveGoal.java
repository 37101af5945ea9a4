/*
 * Moves one combat entity of a formation to its slot in two stages. In stage one every member
 * heads for its own first-stage target and reports ready to FormationManager; once all are ready,
 * or a timeout, combat or distance rule releases it, the member switches to a preliminary midpoint
 * target and then to a ground-corrected final slot. tick() runs guard checks, optional manual
 * surface movement, a speed refresh and coordinate-space conversion, then hands off to
 * tickFirstStage or tickSecondStage. Paths come from FormationSlotPath first, then from
 * PathfindingUtil's asynchronous search, with direct resolved movement as a fallback when
 * navigation ends or sticks without a usable path. targetPos stays in the target's coordinate
 * space, and movementTargetPos is that target converted into the entity's current space. The
 * shared FormationStatus holds the readiness, stage-two target and arrival state.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.pathing.FormationSlotPath;
import minelio.hundred_years_war.main.entity.pathing.FormationSlotRecovery;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPause;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Holds only the MOVE flag. The goal ends itself by setting shouldRemove, which makes both canUse
 * and canContinueToUse return false, and then calls executeNext so the entity can go on to
 * whatever follows the finished command.
 */
public class FormMoveGoal extends Goal implements CommandedGoal, MoveGoal, CombatSurfaceGroundOrder {
    /**
     * The position the command originally asked for, kept separately from targetPos. targetPos is
     * later replaced by adjusted, preliminary, final or recovered-slot targets, but this field
     * keeps the original request.
     */
    private BlockPos requestedCommandPosition;
    /**
     * When true, tick gives ManualSurfaceMovement the first chance each tick, and the rest of the
     * tick is skipped whenever it reports that it handled the movement.
     */
    private boolean manualSurfaceDirection;
    private boolean automaticGroundOrder;

    /**
     * Returns the live targetPos, so the marker follows each stage's replacement target rather
     * than the original request.
     */
    public BlockPos getCommandMarkerPosition() {
        return targetPos;
    }

    /**
     * Owned by this goal alone; stop() calls stopped() on it so it can drop any state left from
     * the last run.
     */
    private final ManualSurfaceMovement manualSurfaceMovement = new ManualSurfaceMovement();

    public void setManualSurfaceDirection(boolean manualSurfaceDirection) {
        this.manualSurfaceDirection = manualSurfaceDirection;
    }

    public boolean isManualSurfaceDirection() {
        return manualSurfaceDirection;
    }

    public void setAutomaticGroundOrder(boolean automaticGroundOrder) {
        this.automaticGroundOrder = automaticGroundOrder;
    }

    @Override
    public boolean isAutomaticGroundOrder() {
        return automaticGroundOrder;
    }

    public void setRequestedCommandPosition(BlockPos requestedCommandPosition) {
        // immutable() guards against a mutable position passed by the caller changing the stored
        // value later; null clears the stored request.
        this.requestedCommandPosition = requestedCommandPosition == null
                ? null
                : requestedCommandPosition.immutable();
    }

    public BlockPos getRequestedCommandPosition() {
        // Falls back to the current marker while no explicit request was stored, so callers always
        // get some position whenever a target exists.
        return requestedCommandPosition == null ? getCommandMarkerPosition() : requestedCommandPosition;
    }

    public UUID getCommandFormationId() {
        return this.FormationUUID;
    }

    public UUID getCommandCenterAnchorId() {
        // The status is looked up again on every call rather than taken from the cached field, and
        // the method returns null once the formation is no longer registered.
        FormationManager.FormationStatus formation = FormationManager.getFormationStatus(this.FormationUUID);
        return formation == null ? null : formation.getCenterAnchorEntityId();
    }

    /**
     * First path attempt each time pathfinding starts; it is cleared whenever movement is stopped,
     * restarted or replaced by a recovered slot.
     */
    private final FormationSlotPath slotPath;
    /**
     * Active search for a reachable replacement slot in stage two; it is closed by
     * clearSlotRecovery before being dropped.
     */
    private FormationSlotRecovery slotRecovery;
    /**
     * Path installed after a slot recovery. While navigation still follows this exact instance and
     * is not done, startPathfindingToCurrentTarget leaves it alone.
     */
    private Path recoveredSlotPath;
    /**
     * Earliest game time at which recoverUnreachableSlot may check again for a failed search; it
     * is pushed 20 ticks ahead on every check.
     */
    private long recoveryCheckTick;
    /**
     * Exact entity position at the last node of the recovered path. When it is set,
     * hasReachedSecondStageSlot compares against this point instead of the block target.
     */
    private Vec3 recoveredSlotCenter;
    /**
     * Earliest game time at which a finished recovery search may be published as a replacement
     * path, which limits attempts to one every 20 ticks.
     */
    private long recoveryPublishTick;
    /**
     * start() does its full setup only while this is true. Later restarts after an interruption
     * only re-resolve the status and request a path again.
     */
    private boolean init = true;

    // 阵型信息
    private final UUID FormationUUID;   // 阵型 UUID

    /**
     * Shared formation state, resolved in start. While it is null in stage one the goal removes
     * itself; stage two tolerates null and skips every shared step.
     */
    private FormationManager.FormationStatus status;
    private boolean secondStageStarted = false;
    private boolean shouldRemove = false;    // 标记此目标是否应被移除
    private BaseCombatEntity mob;    // 实体

    // 移动参数
    private final double speed; // 原始速度
    /**
     * Current destination in its own coordinate space: the command target first, then the
     * stage-two targets, then possibly a recovered slot.
     */
    private BlockPos targetPos;
    /**
     * targetPos converted into the entity's current coordinate space. It is recomputed whenever
     * the target or the entity's space changes, and it is what home positions and arrival checks
     * use.
     */
    private BlockPos movementTargetPos;
    /**
     * The three coordinate spaces are opaque objects from SableEntityRotationCompat. The entity's
     * space is compared by reference in updateTargetAfterCoordinateSpaceChange to detect that the
     * entity changed space.
     */
    private Object targetCoordinateSpace;
    private Object formationCoordinateSpace;
    private Object entityCoordinateSpace;
    /**
     * Replaced every tick by refreshDynamicFormationSpeed and applied as a movement-speed modifier
     * during stage two, so every member moves at the speed FormationManager picks for the
     * formation.
     */
    private double minSpeed;

    // 移动状态
    private boolean pathGenerated = false;  // 基本路径是否已计算出来（不代表准备就绪，只是基本可寻路）
    private boolean pathRequestPending = false; // true 表示异步寻路仍在等待初始路径异步寻路（还没有回调）
    private boolean firstStageReadyMarked = false; // 标记自己是否为第一阶段完成
    private boolean secondStageFinalTargetComputed = false; // 第二阶段目标点是否已计算完毕
    private boolean secondStageFinalTargetApplied = false; // 第二阶段最终目标点已经真正应用到自身
    private boolean idleFacingApplied = false; // 已经把阵型 formDirection 设为本体朝向
    /**
     * Counts consecutive ticks without horizontal movement while a path exists; 10 of them trigger
     * a stuck report.
     */
    private int firstStageStationaryTicks = 0; // 第一阶段静止的tick数
    private boolean firstStageStuckReported = false; // 是否已经向 FormationManager 上报过 stuck
    private int lastCrossDomainDecisionDebugTick = Integer.MIN_VALUE;
    private int lastSetFacingDirectStartDebugTick = Integer.MIN_VALUE;
    private int lastSetFacingCrossingDecisionDebugTick = -1000000;
    /**
     * Starting far in the past lets the first arrival or stuck trace pass its throttle at once.
     */
    private int lastFirstStageArrivalDebugTick = -1000000;
    private int lastFirstStageStuckTraceTick = -1000000;

    // 命令优先级（3 为冲锋）
    private final int commandPriority;

    // 常量
    private static final int SECOND_STAGE_FINAL_TARGETS_PER_TICK = 2;
    /**
     * computeSecondStageFinalTarget checks the preliminary target and then up to 24 blocks below
     * and 24 above it, so at most 49 candidates are tested.
     */
    private static final int SECOND_STAGE_VERTICAL_SCAN_RANGE = 24;
    private static final int FIRST_STAGE_STATIONARY_STUCK_TICKS = 10;
    /**
     * Squared horizontal speed; anything below it counts as stationary, which means roughly under
     * 0.001 blocks per tick.
     */
    private static final double FIRST_STAGE_STATIONARY_SPEED_SQR_THRESHOLD = 1.0E-6;
    private static final int FIRST_STAGE_STUCK_TRACE_INTERVAL_TICKS = 10;

    /**
     * Fixed identifiers let setEntitySpeed find and replace its own formation modifier, and stop()
     * remove it, without touching other modifiers.
     */
    private static final UUID FORMATION_SPEED_MODIFIER_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440001");
    private static final UUID RIDER_SPEED_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440012");

    /**
     * Only the entity's coordinate space is captured here; the formation status is not resolved
     * until start runs.
     */
    public FormMoveGoal(BaseCombatEntity mob, double speed, UUID FormationUUID, double minSpeed, int commandPriority) {
        this.mob = mob;
        this.slotPath = new FormationSlotPath(mob);
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
        this.FormationUUID = FormationUUID;
        this.minSpeed = minSpeed;
        this.commandPriority = commandPriority;
        this.entityCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(mob);
    }

    public void setTargetPos(BlockPos targetPos) {
        // The public entry point always runs the command-target adjustment; the private overload
        // can skip it.
        this.setTargetPos(targetPos, true);
    }

    private void setTargetPos(BlockPos targetPos, boolean adjustCommandTarget) {
        // On the server the target is first passed through
        // GroupPathingManager.resolveAdjustedCommandTarget. Both branches then refresh the target
        // space, then the entity space, then the movement target, because the conversion reads
        // both spaces. Finally they seed the formation space with the target space for stage one.
        if (adjustCommandTarget && targetPos != null && this.mob != null && this.mob.level() instanceof ServerLevel serverLevel) {
            this.targetPos = GroupPathingManager.resolveAdjustedCommandTarget(serverLevel, this.mob, targetPos);
            this.refreshTargetCoordinateSpace();
            this.refreshEntityCoordinateSpace();
            this.refreshMovementTargetForCurrentSpace();
            this.formationCoordinateSpace = this.targetCoordinateSpace;
            return;
        }

        this.targetPos = targetPos;
        this.refreshTargetCoordinateSpace();
        this.refreshEntityCoordinateSpace();
        this.refreshMovementTargetForCurrentSpace();
        this.formationCoordinateSpace = this.targetCoordinateSpace;
    }

    @Override
    public boolean canUse() {
        // Needs a target and a goal that has not finished. Holding a siege attack-move position
        // blocks both starting and continuing.
        if (this.targetPos == null) return false;
        if (this.shouldRemove) return false;
        return !this.mob.shouldHoldSiegeAttackMovePosition();
    }

    @Override
    public boolean canContinueToUse() {
        return !this.shouldRemove && !this.mob.shouldHoldSiegeAttackMovePosition();
    }

    @Override
    public void start() {
        // Returning here leaves init true, so the full setup runs on the next start.
        if (this.mob.shouldHoldSiegeAttackMovePosition()) {
            return;
        }

        // 设置家
        if (init) {
            // On the first start a missing formation status means there is nothing to coordinate
            // with, so the goal marks itself for removal.
            if (this.FormationUUID != null) {
                this.status = FormationManager.getFormationStatus(this.FormationUUID);
            }
            if (this.status == null) {
                shouldRemove = true;
                return;
            }
            // The home position is set to the entity-space movement target, and it is reset
            // whenever that target changes later.
            this.mob.setCommandHomePosition(this.getCurrentMovementTarget());
            this.mob.setFormationUUID(this.FormationUUID);
            this.mob.clearIdleFacingDirection();
            this.mob.setCommandHold(false);
            logDebug("start");

            this.refreshEntityCoordinateSpace();
            // A member whose first-stage distance is ignored goes straight to stage two, and no
            // first-stage path is requested.
            if (this.enterSecondStageIfDistanceIgnored()) {
                init = false;
                return;
            }
            // Without crew-dependent logic all movement is cleared, but the goal stays active;
            // tick checks the condition again every tick and will path once it allows it.
            if (this.mob.canExecuteCrewDependentLogic()) {
                this.startPathfindingToCurrentTarget(this.getCurrentStageMovementSpeed());
            } else {
                this.mob.getNavigation().stop();
                this.pathGenerated = false;
                this.pathRequestPending = false;
                this.slotPath.clear();
                PathfindingUtil.clearMovement(this.mob);
            }

            init = false;
            return;
        }

        // Restarts after the first: the status is re-resolved if it was lost, and the goal ends if
        // the formation has disappeared.
        if (this.status == null && this.FormationUUID != null) {
            this.status = FormationManager.getFormationStatus(this.FormationUUID);
        }
        if (this.status == null) {
            shouldRemove = true;
            return;
        }

        this.mob.setCommandHomePosition(this.getCurrentMovementTarget());
        this.mob.setFormationUUID(this.FormationUUID);
        this.refreshEntityCoordinateSpace();
        if (this.enterSecondStageIfDistanceIgnored()) {
            return;
        }
        if (this.mob.canExecuteCrewDependentLogic()) {
            this.startPathfindingToCurrentTarget(this.getCurrentStageMovementSpeed());
        }
    }

    @Override
    public void stop() {
        // Recovery state is dropped first, so a restarted goal will not reuse a path or centre
        // from an old search.
        this.recoveredSlotCenter = null;
        this.clearSlotRecovery();
        this.recoveredSlotPath = null;
        this.manualSurfaceMovement.stopped();
        // 移除速度修饰符
        if (this.mob != null) {
            // While riding a horse the formation speed modifier sits on the horse, so it is
            // removed there.
            LivingEntity targetEntity = this.mob;
            if (this.mob.getVehicle() instanceof AbstractHorse horse) {
                targetEntity = horse;
            }
            AttributeInstance speedAttr = targetEntity.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speedAttr != null && speedAttr.getModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID)) != null) {
                speedAttr.removeModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID));
            }
        }

        // Clears navigation, direct movement and both path flags. init is not reset, so a later
        // start takes the short restart branch.
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.pathRequestPending = false;
        this.pathGenerated = false;
        this.slotPath.clear();
        PathfindingUtil.clearMovement(this.mob);

        logDebug("stop");
    }

    @Override
    public void tick() {
        // Holding a siege position freezes movement every tick without ending the goal;
        // canContinueToUse also returns false in this state.
        if (this.mob.shouldHoldSiegeAttackMovePosition()) {
            this.mob.getNavigation().stop();
            this.mob.stopCrossDomainMovement();
            PathfindingUtil.clearMovement(this.mob);
            return;
        }

        // While waiting on a march-follow constraint the member is neither moving nor stuck, so
        // stuck tracking is reset. The formation's first-stage timeout still advances.
        if (MarchFollowConstraint.isWaiting(this.mob)) {
            this.resetFirstStageStuckTracking();
            if (!this.secondStageStarted) {
                FormationManager.tryFinishFirstStageOnTimeout(this.FormationUUID, this.mob.level().getGameTime());
            }
            return;
        }

        if (this.targetPos == null) return;
        // Same full stop as in start, repeated every tick until crew-dependent logic is allowed
        // again.
        if (!this.mob.canExecuteCrewDependentLogic()) {
            this.mob.getNavigation().stop();
            this.pathGenerated = false;
            this.pathRequestPending = false;
            this.slotPath.clear();
            PathfindingUtil.clearMovement(this.mob);
            return;
        }
        // Manual surface movement, when it handles the tick, replaces normal pathing entirely, and
        // stuck tracking is reset because that movement is not under this goal's control.
        if (this.manualSurfaceDirection && this.manualSurfaceMovement.tick(
                this.mob, this.getRequestedCommandPosition(), this.getCurrentStageMovementSpeed())) {
            this.resetFirstStageStuckTracking();
            return;
        }
        // The speed is refreshed first. Then a coordinate-space change is handled, which may
        // restart pathing, and finally the movement target is re-converted; if it moved, the home
        // position follows.
        this.refreshDynamicFormationSpeed();
        this.updateTargetAfterCoordinateSpaceChange();
        if (this.refreshMovementTargetForCurrentSpace()) {
            this.mob.setCommandHomePosition(this.getCurrentMovementTarget());
        }
        // A charge is tried only for priority 3 and a target not yet reached. In stage one it also
        // needs the member not yet to be ready, so ready members standing at the first-stage
        // target do not charge.
        if (this.commandPriority == 3
                && !this.hasReachedCurrentStageTarget()
                && (this.secondStageStarted || !this.isMarkedReadyInFormation())) {
            this.mob.tryStartGenericCharge();
        }

        if (!this.secondStageStarted) {
            this.tickFirstStage();
        } else {
            this.tickSecondStage();
        }
    }

    private void tickFirstStage() {
        // A missing status in stage one ends the goal and hands control on at once.
        if (this.status == null) {
            shouldRemove = true;
            this.executeNext();
            return;
        }
        if (this.enterSecondStageIfDistanceIgnored()) {
            return;
        }

        // The flag is read before and after tryFinishFirstStageOnTimeout, so the timeout
        // completion is logged only by the member that sees it change.
        boolean timeoutHandledBefore = this.status.isFirstStageTimeoutHandled();
        FormationManager.tryFinishFirstStageOnTimeout(this.FormationUUID, this.mob.level().getGameTime());
        if (!timeoutHandledBefore && this.status.isFirstStageTimeoutHandled()) {
            this.logFirstStageCompletion("formation_timeout");
        }

        // When every member is ready, stage two starts before this member does any more
        // first-stage movement.
        if (FormationManager.FormationReadyAll(this.FormationUUID)) {
            this.enterSecondStage();
            return;
        }

        // The formation already marked this member ready, for example after a stuck report or a
        // timeout. The mark is only recorded locally so it is not reported twice.
        if (this.isMarkedReadyInFormation()) {
            this.markFirstStageReadyLocally("formation_ready_external");
            this.stopFirstStageMovement();
            return;
        } else if (this.shouldSkipFirstStageForCombat() ||
                (FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority)
                        && this.status.wasCombatIgnoredInStageOne(this.mob))) {
            this.markFirstStageReady("combat_ignored");
            this.stopFirstStageMovement();
        } else {
            if (this.hasReachedFirstStageTarget()) {
                this.markFirstStageReady("arrival");
                this.stopFirstStageMovement();
            } else {
                this.logFirstStageArrivalDebug("not_reached");
                double firstStageSpeed = this.getCurrentStageMovementSpeed();
                // If direct resolved movement is active, the member counts as moving, and stuck
                // tracking restarts.
                if (this.ensureDirectResolvedMovement(firstStageSpeed, "first_stage_direct_resolved_start")) {
                    this.resetFirstStageStuckTracking();
                } else {
                    this.updateFirstStageStuckState();

                    // A stuck report may have caused the formation to mark this member ready; in
                    // that case it stops moving instead of requesting another path.
                    if (this.isMarkedReadyInFormation()) {
                        this.markFirstStageReadyLocally("stuck_or_timeout_marked_ready");
                        this.stopFirstStageMovement();
                    } else {
                        this.startMove(firstStageSpeed);
                    }
                }
            }
        }

        // Checked again after this member may have reported ready, so the last member to become
        // ready switches to stage two in the same tick.
        if (FormationManager.FormationReadyAll(this.FormationUUID)) {
            this.enterSecondStage();
        }
    }

    private void tickSecondStage() {
        /*
         * 1. Each tick only a limited number of members compute their final target.
         * 2. When all targets are ready, each member applies its own target and starts moving.
         */
        if (this.status != null
                && !this.secondStageFinalTargetComputed
                && !this.status.hasSecondStageFinalTarget(this.mob)) {
            // Each member computes its final target once. It may have to wait several ticks for a
            // free compute slot, because only two members per game tick are allowed.
            this.tryComputeSecondStageFinalTarget();
        }

        // Final targets are applied only after the status says all of them are ready, so every
        // member switches at the same time; the applied flag keeps it to once.
        if (this.status != null && this.status.areSecondStageFinalTargetsReadyForApply() && !this.secondStageFinalTargetApplied) {
            BlockPos finalTarget = this.status.getSecondStageFinalTarget(this.mob);
            if (finalTarget == null) {
                // If no final target was registered for this member, it keeps its current target.
                finalTarget = this.targetPos;
            }
            if (finalTarget != null) {
                boolean targetChanged = !finalTarget.equals(this.targetPos);
                this.targetPos = finalTarget;
                // Final targets belong to the formation's coordinate space, the space of the
                // stage-two center, and not to the space of the earlier target.
                this.targetCoordinateSpace = this.formationCoordinateSpace;
                boolean movementTargetChanged = this.refreshMovementTargetForCurrentSpace();
                // If the coordinate-space update already restarted pathing, nothing more is
                // needed. Otherwise a changed target restarts the path and an unchanged one only
                // tries direct movement.
                if (!this.updateTargetAfterCoordinateSpaceChange()) {
                    if (targetChanged || movementTargetChanged) {
                        this.restartPathfindingToCurrentTarget(this.speed);
                    } else {
                        this.ensureDirectResolvedMovement(this.speed, "second_stage_final_direct_resolved_start");
                    }
                }
                this.mob.setCommandHomePosition(this.getCurrentMovementTarget());
                this.logDebug("second_stage_final_applied");
            }
            // Set even when no target was found, so this block never runs again for this goal.
            this.secondStageFinalTargetApplied = true;
        }

        // Slot recovery only starts once the final target is applied. A true result means recovery
        // owns movement this tick.
        if (this.secondStageFinalTargetApplied && this.recoverUnreachableSlot()) return;
        // With no status there are no final targets to wait for, so arrival is checked straight
        // away.
        if ((this.secondStageFinalTargetApplied || this.status == null) && this.hasReachedSecondStageSlot()) {
            this.mob.stopCrossDomainMovement();
            this.mob.getNavigation().stop();
            // On arrival all movement and queued pathing tasks for this entity are cleared before
            // the facing is set, so nothing moves it off the slot.
            PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
            this.applyFormationIdleFacing();
            if (this.status != null) {
                this.status.markTargetReached(this.mob);
                // Formation hold is set only when the status asks for it and no further command is
                // queued; otherwise the next command takes over at once.
                if (this.status.shouldHoldAfterArrival() && !this.mob.hasQueuedCommandAfterCurrent()) {
                    BlockPos holdPosition = this.getCurrentMovementTarget();
                    if (holdPosition != null) {
                        this.mob.setHomePosition(holdPosition);
                    }
                    this.mob.setFormationHold(true);
                }
            }
            this.shouldRemove = true;
            this.logDebug("second_stage_arrived_finish");
            this.executeNext();
            return;
        }

        // Members whose first-stage distance was ignored keep their own speed. All others are
        // slowed or sped to the formation's minimum speed so the ranks move together.
        if (this.status == null || !this.status.isFirstStageDistanceIgnored(this.mob)) {
            this.setEntitySpeed(this.mob, this.minSpeed);
        }
        this.startMove(this.speed);
        // A mount's path ends within half its width of the last node's corner, which may leave it on
        // the slot block's edge; from there its move control is steered on to the slot's centre.
        BlockPos slot = this.getCurrentMovementTarget();
        if (slot != null && this.mob.getPathingPositionTarget() instanceof AbstractHorse mount && mount.getNavigation().isDone() && mount.onGround()
                && Math.abs(mount.getX() - slot.getX() - 0.5D) <= mount.getBbWidth() / 2.0D + 0.5D
                && Math.abs(mount.getZ() - slot.getZ() - 0.5D) <= mount.getBbWidth() / 2.0D + 0.5D) {
            mount.getMoveControl().setWantedPosition(slot.getX() + 0.5D, slot.getY(), slot.getZ() + 0.5D, this.speed);
        }
    }

    /**
     * Records readiness and also reports it to FormationManager, so it counts towards
     * FormationReadyAll.
     */
    private void markFirstStageReady() {
        this.markFirstStageReady("unspecified");
    }

    private void markFirstStageReady(String reason) {
        // Repeat calls do nothing, so the ready report and the completion log happen at most once
        // per goal.
        if (this.firstStageReadyMarked) {
            return;
        }
        FormationManager.markEntityReady(this.FormationUUID, this.mob);
        this.firstStageReadyMarked = true;
        this.logDebug("first_stage_ready");
        this.logFirstStageCompletion(reason);
        this.resetFirstStageStuckTracking();
    }

    private void markFirstStageReadyLocally() {
        this.markFirstStageReadyLocally("unspecified");
    }

    /**
     * Like markFirstStageReady, but it does not report to FormationManager. It is used when the
     * formation already considers the member ready, or the member skips stage one.
     */
    private void markFirstStageReadyLocally(String reason) {
        if (this.firstStageReadyMarked) {
            return;
        }
        this.firstStageReadyMarked = true;
        this.logDebug("first_stage_ready_local");
        this.logFirstStageCompletion(reason);
        this.resetFirstStageStuckTracking();
    }

    /**
     * True when this goal marked itself ready or when the shared status lists the entity as ready.
     */
    private boolean isMarkedReadyInFormation() {
        return this.firstStageReadyMarked
                || (this.status != null && this.status.isEntityReady(this.mob));
    }

    /**
     * Clears every movement source, including queued tasks in the owner's pathing task manager, so
     * a ready member stays put while it waits for the others.
     */
    private void stopFirstStageMovement() {
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.pathGenerated = false;
        this.pathRequestPending = false;
        this.slotPath.clear();
        PathfindingUtil.clearMovement(this.mob);
        PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
    }

    /**
     * Any measurable horizontal movement resets the counter. The counter grows only while a path
     * exists. Example: ten stationary ticks in a row with a generated path reach the threshold of
     * 10 and report stuck once.
     */
    private void updateFirstStageStuckState() {
        if (this.mob.getDeltaMovement().horizontalDistanceSqr() >= FIRST_STAGE_STATIONARY_SPEED_SQR_THRESHOLD) {
            this.resetFirstStageStuckTracking();
            return;
        }

        // Without a path, standing still means waiting for pathfinding rather than being stuck.
        // The counter is held at zero unless a stuck report is already out.
        if (!this.pathGenerated) {
            if (!this.firstStageStuckReported) {
                this.firstStageStationaryTicks = 0;
            }
            return;
        }

        this.firstStageStationaryTicks++;
        this.logFirstStageStuckTrace("stationary_tick");
        if (this.firstStageStationaryTicks >= FIRST_STAGE_STATIONARY_STUCK_TICKS && !this.firstStageStuckReported) {
            this.firstStageStuckReported = true;
            this.logFirstStageStuckTrace("mark_stuck");
            // The report may return true, meaning the formation released this member; it is then
            // marked ready locally, and tickFirstStage stops its movement.
            if (FormationManager.markEntityStuckInFirstStage(this.FormationUUID, this.mob)) {
                this.markFirstStageReadyLocally();
            }
        }
    }

    /**
     * Withdraws an earlier stuck report from FormationManager, so a member that starts moving
     * again is no longer counted as stuck.
     */
    private void resetFirstStageStuckTracking() {
        this.firstStageStationaryTicks = 0;
        if (this.firstStageStuckReported) {
            FormationManager.clearEntityStuckInFirstStage(this.FormationUUID, this.mob);
            this.firstStageStuckReported = false;
        }
    }

    /**
     * Called every tick through startMove, so it must be cheap when a path is already in place.
     * Its flags tell startMove and the stuck logic whether a path exists or is still awaited.
     */
    private void startPathfindingToCurrentTarget(double moveSpeed) {
        /*
         * 当前目标推进：
         *   先尝试 FormationSlotPath，失败时交给 PathfindingUtil 异步寻路。
         */
        if (this.recoveredSlotPath != null) {
            // A recovered replacement path is still being followed; requesting another path would
            // throw it away.
            if (this.mob.getNavigation().getPath() == this.recoveredSlotPath
                    && !this.mob.getNavigation().isDone()) {
                this.pathGenerated = true;
                this.pathRequestPending = false;
                return;
            }
            this.recoveredSlotPath = null;
        }

        if (this.targetPos == null) return;
        final BlockPos requestedTarget = this.targetPos;

        if (requestedTarget == null) return;
        // A formation slot path was applied. If navigation is not yet running, the result is
        // treated as pending so direct movement does not start early.
        if (this.slotPath.move(this.FormationUUID, requestedTarget, moveSpeed, this.secondStageStarted)) {
            this.pathGenerated = !this.mob.getNavigation().isDone();
            this.pathRequestPending = !this.pathGenerated;
            return;
        }
        // Only a member with no path at all is flagged pending, so a member already walking an
        // older path keeps moving normally.
        boolean hadInitialPath = PathfindingUtil.hasInitialPath(this.mob);
        if (!hadInitialPath) {
            this.pathGenerated = false;
            this.pathRequestPending = true;
            this.logFirstStageStuckTrace("path_request");
        }

        final double moveSpeedSnapshot = moveSpeed;
        this.mob.logMoveAttackNavigationWrite("FormMoveGoal.startPathfindingToCurrentTarget", requestedTarget, moveSpeed);
        // The callback is ignored when targetPos changed after the request, so a late result
        // cannot mark a path ready for an old target. A valid result may start direct movement at
        // the speed captured at request time.
        Runnable onPathReady = () -> {
            BlockPos currentRequestedTarget = this.targetPos;
            if (!requestedTarget.equals(currentRequestedTarget)) {
                this.logFirstStageStuckTrace("path_callback_target_changed");
                return;
            }
            this.pathGenerated = true;
            this.pathRequestPending = false;
            this.logFirstStageStuckTrace("path_callback_ready");
            this.ensureDirectResolvedMovement(moveSpeedSnapshot, "path_ready_direct_resolved_start");
        };
        // Stage two uses formation pathing; stage one uses the plain move request.
        if (this.secondStageStarted) {
            PathfindingUtil.moveFormationTo(this.mob, requestedTarget, moveSpeed, onPathReady);
        } else {
            // 第一阶段使用普通寻路
            PathfindingUtil.moveTo(this.mob, requestedTarget, moveSpeed, onPathReady);
        }

        // 更新基础路径状态，moveTo 若能立刻同步拿到路径则立即可用。
        // 否则等待异步寻路回调。
        this.pathGenerated = PathfindingUtil.hasInitialPath(this.mob);
        this.pathRequestPending = PathfindingUtil.isMovePending(this.mob);
    }

    /**
     * Drops any recovered slot and all pending path work before asking again. In stage two
     * navigation is not stopped explicitly first.
     */
    private void restartPathfindingToCurrentTarget(double moveSpeed) {
        this.recoveredSlotCenter = null;
        this.clearSlotRecovery();
        this.recoveredSlotPath = null;
        this.mob.logMoveAttackNavigationWrite("FormMoveGoal.restartPathfindingToCurrentTarget", this.targetPos, moveSpeed);
        if (!this.secondStageStarted) {
            this.mob.getNavigation().stop();
        }
        this.slotPath.clear();
        PathfindingUtil.clearMovement(this.mob);
        PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
        this.startPathfindingToCurrentTarget(moveSpeed);
    }

    private boolean shouldSkipFirstStageForCombat() {
        // True only for priorities that may ignore combat and while FormationManager reports the
        // entity as fighting.
        return FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority)
                && FormationManager.isEntityInCombat(this.mob);
    }

    private void refreshDynamicFormationSpeed() {
        // The entity's own formation speed is the fallback when the formation has no active
        // minimum; the result replaces minSpeed every tick.
        double fallbackSpeed = FormationManager.getEntityFormationSpeed(this.mob);
        this.minSpeed = FormationManager.getActiveFormationMinSpeed(
                this.FormationUUID,
                fallbackSpeed,
                this.mob.level().getGameTime(),
                FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority)
        );
    }

    private double getCurrentStageMovementSpeed() {
        // Stage one may run 20% faster for members the status wants to catch up, for example a
        // speed of 1.0 becomes 1.2. Stage two always uses the base speed.
        return !this.secondStageStarted
                && this.status != null
                && this.status.shouldAccelerateFirstStage(this.mob)
                ? this.speed * 1.2
                : this.speed;
    }

    private boolean enterSecondStageIfDistanceIgnored() {
        // Returns true when stage one is over for this member, even if crew logic prevents moving;
        // callers then skip the rest of their first-stage work.
        if (this.secondStageStarted || this.status == null || this.mob == null) {
            return false;
        }

        // The distance is evaluated first, so the ignored check that follows reads this tick's
        // result.
        this.status.evaluateFirstStageDistance(this.mob);
        if (!this.status.isFirstStageDistanceIgnored(this.mob)) {
            return false;
        }

        this.markFirstStageReadyLocally("distance_ignored");
        if (!this.mob.canExecuteCrewDependentLogic()) {
            this.stopFirstStageMovement();
            return true;
        }
        this.enterSecondStage();
        return true;
    }

    private void enterSecondStage() {
        // Runs once. Ready members stop first-stage movement, and this switch sets the preliminary
        // target and restarts the path.
        if (this.secondStageStarted) return;

        this.secondStageStarted = true;
        if (this.status != null) {
            // The formation space is taken from the stage-two center before targets are read,
            // because both kinds of stage-two target are kept in that space.
            this.refreshFormationCoordinateSpace();

            // Every member calls this when entering, and then reads its own preliminary midpoint
            // target from the status.
            this.status.prepareSecondStagePreliminaryTargets();
            // 每个 FM 读取的是 Status 已经分配好的预计算中点目标。
            BlockPos preliminaryTarget = this.status.getSecondStagePreliminaryTarget(this.mob);
            if (preliminaryTarget != null) {
                this.targetPos = preliminaryTarget;
                this.targetCoordinateSpace = this.formationCoordinateSpace;
            } else {
                this.targetPos = this.computeFallbackSecondStagePreliminaryTarget();
                this.targetCoordinateSpace = this.formationCoordinateSpace;
            }
        } else {
            // With no status the fallback returns the current targetPos unchanged, and its space
            // is looked up from the position itself.
            this.targetPos = this.computeFallbackSecondStagePreliminaryTarget();
            this.refreshTargetCoordinateSpace();
        }

        if (this.targetPos != null) {
            this.refreshMovementTargetForCurrentSpace();
            this.mob.setCommandHomePosition(this.getCurrentMovementTarget());
            this.logDebug("enter_second_stage");
            this.restartPathfindingToCurrentTarget(this.speed);
        }
    }

    private BlockPos computeFallbackSecondStagePreliminaryTarget() {
        // Without a status, a target, or both stage centers, the current target is kept; otherwise
        // the status resolves the midpoint for this member.
        if (this.status == null || this.targetPos == null) {
            return this.targetPos;
        }
        BlockPos stageOneCenter = this.status.getStageOneCenter();
        BlockPos stageTwoCenter = this.status.getStageTwoCenter();
        if (stageOneCenter == null || stageTwoCenter == null) {
            return this.targetPos;
        }
        return this.status.resolveSecondStagePreliminaryTarget(this.mob, this.targetPos);
    }

    private void startMove(double moveSpeed) {
        // A pending asynchronous search blocks direct movement, so the entity does not set off
        // straight before the real path arrives.
        this.startPathfindingToCurrentTarget(moveSpeed);
        if (this.pathRequestPending) {
            return;
        }
        this.ensureDirectResolvedMovement(moveSpeed, "tick_direct_resolved_start");
    }

    private void refreshTargetCoordinateSpace() {
        // Null when there is no entity or no target; otherwise the space that contains the target
        // block.
        this.targetCoordinateSpace = this.mob == null || this.targetPos == null
                ? null
                : SableEntityRotationCompat.getCoordinateSpace(this.mob.level(), this.targetPos);
    }

    private void refreshFormationCoordinateSpace() {
        // Falls back to the target's space when there is no stage-two center to take the space
        // from.
        if (this.mob == null || this.status == null || this.status.getStageTwoCenter() == null) {
            this.formationCoordinateSpace = this.targetCoordinateSpace;
            return;
        }
        this.formationCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(
                this.mob.level(),
                this.status.getStageTwoCenter()
        );
    }

    private void refreshEntityCoordinateSpace() {
        this.entityCoordinateSpace = this.mob == null
                ? null
                : SableEntityRotationCompat.getCoordinateSpace(this.mob);
    }

    /**
     * Converts targetPos into a navigation target in the entity's current space and returns
     * whether the result changed. Example: a previous value of null and a new non-null value
     * returns true; two equal positions return false.
     */
    private boolean refreshMovementTargetForCurrentSpace() {
        BlockPos oldMovementTarget = this.movementTargetPos;
        if (this.mob == null || this.targetPos == null) {
            this.movementTargetPos = this.targetPos;
        } else {
            this.movementTargetPos = SableEntityRotationCompat.convertBlockPositionToEntityNavigationTarget(
                    this.mob,
                    this.targetCoordinateSpace,
                    this.targetPos
            );
        }
        return oldMovementTarget == null ? this.movementTargetPos != null : !oldMovementTarget.equals(this.movementTargetPos);
    }

    private BlockPos getCurrentMovementTarget() {
        // Falls back to the raw target until a converted one exists.
        return this.movementTargetPos == null ? this.targetPos : this.movementTargetPos;
    }

    /**
     * Returns true only when it restarted pathing, so callers know not to restart again in the
     * same tick.
     */
    private boolean updateTargetAfterCoordinateSpaceChange() {
        if (this.mob == null || this.targetPos == null) {
            return false;
        }

        Object currentCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(this.mob);
        // Compared by reference, so any different space object counts as a change and forces the
        // target to be re-converted.
        if (currentCoordinateSpace == this.entityCoordinateSpace) {
            return false;
        }

        BlockPos oldMovementTarget = this.getCurrentMovementTarget();
        this.entityCoordinateSpace = currentCoordinateSpace;
        this.refreshMovementTargetForCurrentSpace();
        // The home position is moved and navigation is stopped before the restart, so the old path
        // in the old space is not followed any further.
        this.mob.setCommandHomePosition(this.getCurrentMovementTarget());
        this.logTargetSpaceConverted(oldMovementTarget);
        this.mob.getNavigation().stop();
        this.restartPathfindingToCurrentTarget(this.getCurrentStageMovementSpeed());
        return true;
    }

    /**
     * Decides whether the entity should leave normal navigation and move straight at the target
     * block's center. Returns true when direct movement is started or already active, which
     * callers read as "the entity is being moved".
     */
    private boolean ensureDirectResolvedMovement(double moveSpeed, String event) {
        if (this.mob == null || this.targetPos == null) {
            return false;
        }

        BlockPos movementTarget = this.getCurrentMovementTarget();
        Vec3 directTarget = movementTarget == null ? null : Vec3.atCenterOf(movementTarget);
        boolean crossDomainTarget = false;
        boolean sableExitTarget = this.shouldUseSableDirectExitMovement();
        PathNavigation navigation = this.mob.getNavigation();
        boolean navigationDone = navigation == null || navigation.isDone();
        boolean navigationStuck = navigation != null && navigation.isStuck();
        // The arrival distance is clamped to at least 0.1 blocks, so a zero or negative value
        // still allows arrival.
        double arrivalDistance = Math.max(this.mob.getArrivalDistance(), 0.1D);
        boolean movementTargetReached =
                this.hasReachedMovementTargetHorizontally(arrivalDistance);
        boolean pathEndReached = this.isNearCurrentPathEnd(arrivalDistance);
        Path path = navigation == null ? null : navigation.getPath();
        boolean pathCanReach = path != null && path.canReach();
        boolean pathUnavailable = path == null || !pathCanReach;
        // Direct movement is eligible only when the entity can use it towards the target center
        // and either an exit from its current space applies or the stage target is still
        // unreached.
        boolean sableDirectTarget = directTarget != null
                && this.mob.canUseDirectResolvedMovement(directTarget)
                && (sableExitTarget || !this.hasReachedCurrentStageTarget());

        if (!sableDirectTarget) {
            if (SableEntityRotationCompat.isInSableSubLevel(this.mob)) {
                this.logCrossDomainDecision(
                        event,
                        false,
                        false,
                        false,
                        navigationDone,
                        navigationStuck,
                        movementTargetReached,
                        pathEndReached
                );
            }
            this.logSetFacingCrossingDecision(
                    event,
                    crossDomainTarget,
                    sableDirectTarget,
                    false,
                    navigationDone,
                    navigationStuck,
                    movementTargetReached,
                    pathEndReached,
                    "not_eligible"
            );
            return false;
        }

        // While an asynchronous path is awaited and no direct movement runs yet, the method waits
        // for the path rather than starting direct movement.
        if (this.pathRequestPending && !this.mob.isCrossDomainMovementActive()) {
            this.logCrossDomainDecision(
                    event,
                    crossDomainTarget,
                    sableDirectTarget,
                    false,
                    navigationDone,
                    navigationStuck,
                    movementTargetReached,
                    pathEndReached
            );
            this.logSetFacingCrossingDecision(
                    event,
                    crossDomainTarget,
                    sableDirectTarget,
                    false,
                    navigationDone,
                    navigationStuck,
                    movementTargetReached,
                    pathEndReached,
                    "path_pending"
            );
            return false;
        }

        // Direct movement is tried only while the movement target is not reached and navigation is
        // stuck, or there is no reachable path and navigation is either done or at the end of its
        // path. Example: a path that cannot reach, with the entity standing at its end, triggers
        // it.
        boolean shouldTryExit = !movementTargetReached
                && (navigationStuck ||
                (pathUnavailable && (navigationDone || pathEndReached)));
        this.logCrossDomainDecision(
                event,
                crossDomainTarget,
                sableDirectTarget,
                shouldTryExit,
                navigationDone,
                navigationStuck,
                movementTargetReached,
                pathEndReached
        );
        this.logSetFacingCrossingDecision(
                event,
                crossDomainTarget,
                sableDirectTarget,
                shouldTryExit,
                navigationDone,
                navigationStuck,
                movementTargetReached,
                pathEndReached,
                "eligible"
        );

        if (shouldTryExit) {
            return this.startDirectResolvedMovement(directTarget, moveSpeed, event);
        }

        // No trigger this tick, so the result only tells whether direct movement from an earlier
        // tick is still running.
        return this.mob.isCrossDomainMovementActive();
    }

    private boolean startDirectResolvedMovement(Vec3 directTarget, double moveSpeed, String event) {
        if (this.mob == null || directTarget == null) {
            return false;
        }

        // The activity state is read before the update, so the start event is logged only on the
        // change from idle to active.
        boolean wasActive = this.mob.isCrossDomainMovementActive();
        boolean started = this.mob.updateDirectResolvedMovement(directTarget, moveSpeed);
        if (!wasActive && this.mob.isCrossDomainMovementActive()) {
            this.logDebug(event);
        }
        this.logSetFacingDirectStart(event, "direct_resolved", wasActive, this.mob.isCrossDomainMovementActive(), moveSpeed);
        return started || this.mob.isCrossDomainMovementActive();
    }

    private boolean hasReachedCurrentStageTarget() {
        // In stage two the test is a plain horizontal distance to the resolved target. Stage one
        // uses the richer first-stage checks, which also cover mixed spaces.
        return this.secondStageStarted
                ? this.hasReachedHorizontally(this.targetPos, this.mob.getArrivalDistance())
                : this.hasReachedFirstStageTarget();
    }

    private void logCrossDomainDecision(
            String event,
            boolean crossDomainTarget,
            boolean sableDirectTarget,
            boolean shouldTryExit,
            boolean navigationDone,
            boolean navigationStuck,
            boolean movementTargetReached,
            boolean pathEndReached
    ) {
        if (!HywLogger.ENABLE_FORM_MOVE_DEBUG || this.mob == null) {
            return;
        }

        // Logs at most once every 20 entity ticks.
        int interval = 20;
        if (interval > 0 && this.mob.tickCount - this.lastCrossDomainDecisionDebugTick < interval) {
            return;
        }
        this.lastCrossDomainDecisionDebugTick = this.mob.tickCount;

        HywLogger.formMoveInfo(
                HywLogger.LOGGER,
                "FormMoveCrossDomainDecision | event={} entity={} tick={} formation={} firstStage={} target={} moveTarget={} entityInSable={} targetInSable={} moveTargetInSable={} crossDomainTarget={} sableDirectTarget={} shouldTryExit={} navDone={} navStuck={} movementTargetReached={} pathEndReached={} targetReached={} pathGenerated={} pathPending={} crossDomainActive={} entityLogical={} entityWorld={}",
                event,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                !this.secondStageStarted,
                this.targetPos,
                this.getCurrentMovementTarget(),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                this.getCurrentMovementTarget() != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.getCurrentMovementTarget()),
                crossDomainTarget,
                sableDirectTarget,
                shouldTryExit,
                navigationDone,
                navigationStuck,
                movementTargetReached,
                pathEndReached,
                this.hasReachedCurrentStageTarget(),
                this.pathGenerated,
                this.pathRequestPending,
                this.mob.isCrossDomainMovementActive(),
                SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob)
        );
    }

    private boolean isSetFacingFormationDebugEnabled() {
        // Extra logging is enabled only when the global flag is on and this formation's status is
        // marked as the source being debugged.
        return HywLogger.ENABLE_SET_FACING_FORMATION_DEBUG
                && this.status != null
                && this.status.isSetFacingDebugSource();
    }

    private void logSetFacingCrossingDecision(
            String event,
            boolean crossDomainTarget,
            boolean sableDirectTarget,
            boolean shouldTryExit,
            boolean navigationDone,
            boolean navigationStuck,
            boolean movementTargetReached,
            boolean pathEndReached,
            String reason
    ) {
        if (!this.isSetFacingFormationDebugEnabled() || this.mob == null) {
            return;
        }

        int interval = 20;
        if (interval > 0 && this.mob.tickCount - this.lastSetFacingCrossingDecisionDebugTick < interval) {
            return;
        }
        this.lastSetFacingCrossingDecisionDebugTick = this.mob.tickCount;

        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation == null ? null : navigation.getPath();
        BlockPos navTarget = navigation == null ? null : navigation.getTargetPos();
        BlockPos pathTarget = path == null ? null : path.getTarget();
        BlockPos pathEnd = path == null || path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        BlockPos movementTarget = this.getCurrentMovementTarget();
        Vec3 entityLogical = SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
        Vec3 entityWorld = SableEntityRotationCompat.getEntityWorldPosition(this.mob);
        Vec3 targetWorld = this.targetPos == null
                ? null
                : SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), Vec3.atCenterOf(this.targetPos));
        Vec3 movementTargetWorld = movementTarget == null
                ? null
                : SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), Vec3.atCenterOf(movementTarget));
        Vec3 entityInMovementTargetSpace = movementTarget == null
                ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, movementTarget);
        Vec3 entityInPathEndSpace = pathEnd == null
                ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, pathEnd);
        boolean sableExitTarget = this.shouldUseSableDirectExitMovement();

        HywLogger.setFacingFormationInfo(
                HywLogger.LOGGER,
                "SetFacingCrossingDecision | source={} event={} reason={} entity={} tick={} formation={} firstStage={} target={} targetInSable={} targetWorld={} moveTarget={} moveTargetInSable={} moveTargetWorld={} entityInSable={} crossDomainTarget={} sableDirectTarget={} sableExitTarget={} shouldTryExit={} navDone={} navInProgress={} navStuck={} movementTargetReached={} pathEndReached={} targetReached={} pathGenerated={} pathPending={} crossDomainActive={} nav[target={},pathTarget={},pathEnd={},canReach={}] distance[moveColumnSqr={},pathEndColumnSqr={}] entityLogical={} entityWorld={} entityMoveTargetSpace={} entityPathEndSpace={} home={}",
                this.status.getDebugSource(),
                event,
                reason,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                !this.secondStageStarted,
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                targetWorld,
                movementTarget,
                movementTarget != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), movementTarget),
                movementTargetWorld,
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                crossDomainTarget,
                sableDirectTarget,
                sableExitTarget,
                shouldTryExit,
                navigationDone,
                navigation != null && navigation.isInProgress(),
                navigationStuck,
                movementTargetReached,
                pathEndReached,
                this.hasReachedCurrentStageTarget(),
                this.pathGenerated,
                this.pathRequestPending,
                this.mob.isCrossDomainMovementActive(),
                navTarget,
                pathTarget,
                pathEnd,
                path != null && path.canReach(),
                this.distanceSqrToTargetColumn(entityInMovementTargetSpace, movementTarget),
                this.distanceSqrToTargetColumn(entityInPathEndSpace, pathEnd),
                entityLogical,
                entityWorld,
                entityInMovementTargetSpace,
                entityInPathEndSpace,
                this.mob.getHomePosition()
        );
    }

    private void logSetFacingDirectStart(String event, String mode, boolean wasActive, boolean isActive, double moveSpeed) {
        if (!this.isSetFacingFormationDebugEnabled() || this.mob == null) {
            return;
        }

        int interval = 20;
        // The throttle applies only while movement was already active, so every fresh start is
        // logged.
        if (wasActive && interval > 0 && this.mob.tickCount - this.lastSetFacingDirectStartDebugTick < interval) {
            return;
        }
        this.lastSetFacingDirectStartDebugTick = this.mob.tickCount;

        BlockPos movementTarget = this.getCurrentMovementTarget();
        HywLogger.setFacingFormationInfo(
                HywLogger.LOGGER,
                "SetFacingDirectMoveStart | source={} event={} mode={} entity={} tick={} formation={} firstStage={} wasActive={} isActive={} speed={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} entityLogical={} entityWorld={} home={}",
                this.status.getDebugSource(),
                event,
                mode,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                !this.secondStageStarted,
                wasActive,
                isActive,
                moveSpeed,
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                movementTarget,
                movementTarget != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), movementTarget),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                this.mob.getHomePosition()
        );
    }

    private void logFirstStageStuckTrace(String event) {
        if (!HywLogger.ENABLE_FORM_MOVE_STUCK_DEBUG || this.mob == null || this.secondStageStarted) {
            return;
        }
        // Only stationary_tick events are throttled, to one every 10 ticks; request and callback
        // events are always logged.
        if ("stationary_tick".equals(event)
                && this.mob.tickCount - this.lastFirstStageStuckTraceTick < FIRST_STAGE_STUCK_TRACE_INTERVAL_TICKS) {
            return;
        }
        this.lastFirstStageStuckTraceTick = this.mob.tickCount;

        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation == null ? null : navigation.getPath();
        BlockPos pathTarget = path == null ? null : path.getTarget();
        BlockPos pathEnd = path == null || path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        BlockPos nextNode = null;
        int nodeCount = path == null ? -1 : path.getNodeCount();
        int nextNodeIndex = path == null ? -1 : path.getNextNodeIndex();
        if (path != null && nextNodeIndex >= 0 && nextNodeIndex < nodeCount) {
            nextNode = path.getNode(nextNodeIndex).asBlockPos();
        }
        BlockPos navTarget = navigation == null ? null : navigation.getTargetPos();
        BlockPos movementTarget = this.getCurrentMovementTarget();
        BlockPos resolvedTarget = this.targetPos == null ? null : this.mob.resolveNavigationTarget(this.targetPos);
        BlockPos logicalBlock = SableEntityRotationCompat.getLongDistancePathingBlockPos(this.mob);
        Vec3 entityLogical = SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
        Vec3 entityWorld = SableEntityRotationCompat.getEntityWorldPosition(this.mob);
        Vec3 entityTargetSpace = this.targetPos == null
                ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, this.targetPos);
        Vec3 entityMoveTargetSpace = movementTarget == null
                ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, movementTarget);
        Vec3 entityPathEndSpace = pathEnd == null
                ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, pathEnd);
        double arrival = Math.max(this.mob.getArrivalDistance(), 0.1D);

        HywLogger.formMoveStuckInfo(
                HywLogger.LOGGER,
                "FormMoveFirstStageStuckTrace | event={} entity={} tick={} formation={} source={} target={} targetInSable={} resolvedTarget={} moveTarget={} moveTargetInSable={} entityInSable={} entityLogical={} entityWorld={} logicalBlock={} delta={} arrival={} pathGenerated={} pathPending={} stationaryTicks={} stuckReported={} crossDomainActive={} nav[done={},inProgress={},stuck={},target={}] path[present={},canReach={},done={},target={},end={},nextIndex={},nodeCount={},nextNode={}] distance[targetCenterSqr={},targetColumnSqr={},moveCenterSqr={},moveColumnSqr={},pathEndColumnSqr={}] space[entityTarget={},entityMoveTarget={},entityPathEnd={}] support[logical={},target={},resolvedTarget={},moveTarget={},navTarget={},pathEnd={},nextNode={}] home={}",
                event,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                resolvedTarget,
                movementTarget,
                movementTarget != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), movementTarget),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                entityLogical,
                entityWorld,
                logicalBlock,
                this.mob.getDeltaMovement(),
                arrival,
                this.pathGenerated,
                this.pathRequestPending,
                this.firstStageStationaryTicks,
                this.firstStageStuckReported,
                this.mob.isCrossDomainMovementActive(),
                navigation == null || navigation.isDone(),
                navigation != null && navigation.isInProgress(),
                navigation != null && navigation.isStuck(),
                navTarget,
                path != null,
                path != null && path.canReach(),
                path != null && path.isDone(),
                pathTarget,
                pathEnd,
                nextNodeIndex,
                nodeCount,
                nextNode,
                this.distanceSqrToTargetCenter(entityTargetSpace, this.targetPos),
                this.distanceSqrToTargetColumn(entityTargetSpace, this.targetPos),
                this.distanceSqrToTargetCenter(entityMoveTargetSpace, movementTarget),
                this.distanceSqrToTargetColumn(entityMoveTargetSpace, movementTarget),
                this.distanceSqrToTargetColumn(entityPathEndSpace, pathEnd),
                entityTargetSpace,
                entityMoveTargetSpace,
                entityPathEndSpace,
                this.describeSupport(logicalBlock),
                this.describeSupport(this.targetPos),
                this.describeSupport(resolvedTarget),
                this.describeSupport(movementTarget),
                this.describeSupport(navTarget),
                this.describeSupport(pathEnd),
                this.describeSupport(nextNode),
                this.mob.getHomePosition()
        );
    }

    private String describeSupport(BlockPos pos) {
        // Builds a text description of the block and its support below it for stuck traces; a null
        // position or entity gives "null".
        if (this.mob == null || pos == null) {
            return "null";
        }
        Level level = this.mob.level();
        BlockState state = level.getBlockState(pos);
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        double floor = PathSurfaceSupport.getSupportedFloorLevel(level, pos);
        double nearestFloor = PathSurfaceSupport.getNearestSupportFloorLevel(level, pos, this.mob.getY());
        return "pos=" + pos
                + ",inSable=" + SableEntityRotationCompat.isInSableSubLevel(level, pos)
                + ",floor=" + floor
                + ",nearestFloor=" + nearestFloor
                + ",block=" + state.getBlock()
                + ",below=" + belowState.getBlock()
                + ",aboveEmpty=" + state.getCollisionShape(level, pos).isEmpty()
                + ",belowSupport=" + PathSurfaceSupport.hasCenterSupport(level, below);
    }

    private void logFirstStageArrivalDebug(String event) {
        boolean setFacingDebug = this.isSetFacingFormationDebugEnabled();
        if ((!HywLogger.ENABLE_FORM_MOVE_DEBUG && !setFacingDebug) || this.mob == null || this.targetPos == null) {
            return;
        }
        if (this.mob.tickCount - this.lastFirstStageArrivalDebugTick < 20) {
            return;
        }

        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation == null ? null : navigation.getPath();
        boolean navigationDone = navigation == null || navigation.isDone();
        boolean navigationInProgress = navigation != null && navigation.isInProgress();
        boolean navigationStuck = navigation != null && navigation.isStuck();
        // Logs only while navigation is done, idle or stuck, and at most once every 20 ticks. An
        // active, progressing path produces no arrival log.
        if (!navigationDone && navigationInProgress && !navigationStuck) {
            return;
        }
        this.lastFirstStageArrivalDebugTick = this.mob.tickCount;

        BlockPos pathEnd = path == null || path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        BlockPos pathTarget = path == null ? null : path.getTarget();
        BlockPos navTarget = navigation == null ? null : navigation.getTargetPos();
        BlockPos movementTarget = this.getCurrentMovementTarget();
        Vec3 entityTargetSpace = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, this.targetPos);
        Vec3 entityMoveTargetSpace = movementTarget == null
                ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, movementTarget);
        Vec3 entityLogical = SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
        Vec3 entityWorld = SableEntityRotationCompat.getEntityWorldPosition(this.mob);
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), Vec3.atCenterOf(this.targetPos));
        double arrival = Math.max(this.mob.getArrivalDistance(), 0.1D);
        double arrivalSqr = arrival * arrival;
        double centerDistanceSqr = this.distanceSqrToTargetCenter(entityTargetSpace, this.targetPos);
        double columnDistanceSqr = this.distanceSqrToTargetColumn(entityTargetSpace, this.targetPos);
        double moveCenterDistanceSqr = this.distanceSqrToTargetCenter(entityMoveTargetSpace, movementTarget);
        double moveColumnDistanceSqr = this.distanceSqrToTargetColumn(entityMoveTargetSpace, movementTarget);
        double logicalCenterDistanceSqr = this.distanceSqrToTargetCenter(entityLogical, this.targetPos);
        double worldTargetDistanceSqr = this.distanceSqrHorizontal(entityWorld, targetWorld);

        String message = (setFacingDebug ? "SetFacingFirstStageArrival" : "FormMoveFirstStageArrival")
                + " | event={} entity={} tick={} formation={} source={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} arrival={} arrivalSqr={} reachedByCenter={} reachedByColumn={} centerDistanceSqr={} columnDistanceSqr={} reachedByMoveCenter={} reachedByMoveColumn={} moveCenterDistanceSqr={} moveColumnDistanceSqr={} logicalCenterDistanceSqr={} worldTargetDistanceSqr={} entityTargetSpace={} entityMoveTargetSpace={} entityLogical={} entityWorld={} targetWorld={} pathGenerated={} pathPending={} crossDomainActive={} nav[done={},inProgress={},stuck={},target={},pathTarget={},pathEnd={},canReach={}] home={} stationaryTicks={} stuckReported={}";
        Object[] args = new Object[]{
                event,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                this.targetPos,
                SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                this.getCurrentMovementTarget(),
                this.getCurrentMovementTarget() != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.getCurrentMovementTarget()),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                arrival,
                arrivalSqr,
                centerDistanceSqr <= arrivalSqr,
                columnDistanceSqr <= arrivalSqr,
                centerDistanceSqr,
                columnDistanceSqr,
                moveCenterDistanceSqr <= arrivalSqr,
                moveColumnDistanceSqr <= arrivalSqr,
                moveCenterDistanceSqr,
                moveColumnDistanceSqr,
                logicalCenterDistanceSqr,
                worldTargetDistanceSqr,
                entityTargetSpace,
                entityMoveTargetSpace,
                entityLogical,
                entityWorld,
                targetWorld,
                this.pathGenerated,
                this.pathRequestPending,
                this.mob.isCrossDomainMovementActive(),
                navigationDone,
                navigationInProgress,
                navigationStuck,
                navTarget,
                pathTarget,
                pathEnd,
                path != null && path.canReach(),
                this.mob.getHomePosition(),
                this.firstStageStationaryTicks,
                this.firstStageStuckReported
        };
        if (setFacingDebug) {
            HywLogger.setFacingFormationInfo(HywLogger.LOGGER, message, args);
        } else {
            HywLogger.formMoveInfo(HywLogger.LOGGER, message, args);
        }
    }

    private void logFirstStageCompletion(String reason) {
        boolean setFacingDebug = this.isSetFacingFormationDebugEnabled();
        if ((!HywLogger.ENABLE_FORM_MOVE_DEBUG && !setFacingDebug) || this.mob == null) {
            return;
        }
        String message = (setFacingDebug ? "SetFacingFirstStageComplete" : "FormMoveFirstStageComplete")
                + " | reason={} entity={} tick={} formation={} source={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} readyMarked={} timeoutHandled={} entityLogical={} entityWorld={} arrival={} pathGenerated={} pathPending={} crossDomainActive={}";
        Object[] args = new Object[]{
                reason,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                this.getCurrentMovementTarget(),
                this.getCurrentMovementTarget() != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.getCurrentMovementTarget()),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                this.firstStageReadyMarked,
                this.status != null && this.status.isFirstStageTimeoutHandled(),
                SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                this.mob.getArrivalDistance(),
                this.pathGenerated,
                this.pathRequestPending,
                this.mob.isCrossDomainMovementActive()
        };
        if (setFacingDebug) {
            HywLogger.setFacingFormationInfo(HywLogger.LOGGER, message, args);
        } else {
            HywLogger.formMoveInfo(HywLogger.LOGGER, message, args);
        }
    }

    /**
     * Reached when the march-follow constraint says so, or when the entity's position in the
     * target's space lies within the arrival radius of the block center. Example: arrival 0.5, dx
     * 0.3, dz 0.3 gives 0.18 ≤ 0.25, so the target counts as reached.
     */
    private boolean hasReachedMovementTargetHorizontally(double arrivalDistance) {
        if (MarchFollowConstraint.reachedDestination(this.mob, this.getCurrentMovementTarget(), arrivalDistance)) {
            return true;
        }

        BlockPos currentMovementTarget = this.getCurrentMovementTarget();
        if (currentMovementTarget == null) {
            return false;
        }

        double threshold = Math.max(arrivalDistance, 0.1D);
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, currentMovementTarget);
        double dx = currentPos.x - (currentMovementTarget.getX() + 0.5D);
        double dz = currentPos.z - (currentMovementTarget.getZ() + 0.5D);
        return dx * dx + dz * dz <= threshold * threshold;
    }

    private boolean isNearCurrentPathEnd(double arrivalDistance) {
        // Measures to the footprint of the path's last node rather than its center, so standing
        // anywhere on that block counts.
        if (this.mob == null || this.mob.getNavigation() == null) {
            return false;
        }
        Path path = this.mob.getNavigation().getPath();
        if (path == null || path.getEndNode() == null) {
            return false;
        }

        BlockPos pathEnd = path.getEndNode().asBlockPos();
        double threshold = Math.max(arrivalDistance, 0.1D);
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, pathEnd);
        return this.distanceSqrToTargetColumn(currentPos, pathEnd) <= threshold * threshold;
    }

    /**
     * Tries in turn the march constraint, the center distance, the column distance once navigation
     * has stopped, and the column distance at the end of a finished path; the last two apply only
     * where the positions involve a sub-level.
     */
    private boolean hasReachedFirstStageTarget() {
        if (MarchFollowConstraint.reachedDestination(this.mob, this.getCurrentMovementTarget(), this.mob.getArrivalDistance())) {
            return true;
        }
        // Only targetPos is null-checked; getCurrentMovementTarget falls back to it, so the
        // navigation target is non-null below.
        if (this.targetPos == null) {
            return false;
        }

        double threshold = Math.max(this.mob.getArrivalDistance(), 0.1D);
        BlockPos navigationTarget = this.getCurrentMovementTarget();
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, navigationTarget);
        double dx = currentPos.x - (navigationTarget.getX() + 0.5D);
        double dz = currentPos.z - (navigationTarget.getZ() + 0.5D);
        if (dx * dx + dz * dz <= threshold * threshold) {
            return true;
        }
        if (this.hasReachedMixedSableColumnAfterNavigationStops(navigationTarget, currentPos, threshold)) {
            return true;
        }
        return this.hasReachedCompletedSablePathColumn(navigationTarget, threshold);
    }

    private boolean hasReachedMixedSableColumnAfterNavigationStops(BlockPos navigationTarget, Vec3 currentPos, double threshold) {
        if (this.mob == null || navigationTarget == null || this.mob.getNavigation() == null) {
            return false;
        }
        // Not used while a search is still pending, or outside a sub-level context, where the
        // plain center test is enough.
        if (this.pathRequestPending || !this.isSableOrMixedFirstStageContext(navigationTarget)) {
            return false;
        }

        PathNavigation navigation = this.mob.getNavigation();
        // Waits until navigation has finished or is idle, so passing through the column mid-path
        // does not count as arrival.
        if (!navigation.isDone() && navigation.isInProgress()) {
            return false;
        }

        return this.distanceSqrToTargetColumn(currentPos, navigationTarget) <= threshold * threshold;
    }

    private boolean hasReachedCompletedSablePathColumn(BlockPos navigationTarget, double threshold) {
        if (this.mob == null || navigationTarget == null || this.mob.getNavigation() == null) {
            return false;
        }
        if (!this.isSableOrMixedFirstStageContext(navigationTarget)) {
            return false;
        }

        Path path = this.mob.getNavigation().getPath();
        // Requires a completed, reachable path whose target matches; a path aimed at a different
        // target says nothing about this one.
        if (path == null || !path.canReach() || !path.isDone() || path.getEndNode() == null) {
            return false;
        }

        BlockPos pathTarget = path.getTarget();
        if (pathTarget != null && !pathTarget.equals(navigationTarget)) {
            return false;
        }

        BlockPos pathEnd = path.getEndNode().asBlockPos();
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, pathEnd);
        return this.distanceSqrToTargetColumn(currentPos, pathEnd) <= threshold * threshold;
    }

    private boolean isSableOrMixedFirstStageContext(BlockPos navigationTarget) {
        // True when the entity, the target, the navigation target, the current navigation state or
        // the formation's first-stage data involves a sub-level.
        return SableEntityRotationCompat.isInSableSubLevel(this.mob)
                || SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos)
                || SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), navigationTarget)
                || this.hasSableNavigationState()
                || (this.status != null && this.status.hasSableFirstStageContext(this.mob.level()));
    }

    private boolean hasSableNavigationState() {
        if (this.mob == null || this.mob.getNavigation() == null) {
            return false;
        }

        PathNavigation navigation = this.mob.getNavigation();
        // Checks the navigation target, then the path's target and its last node.
        if (SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), navigation.getTargetPos())) {
            return true;
        }

        Path path = navigation.getPath();
        if (path == null) {
            return false;
        }

        BlockPos pathTarget = path.getTarget();
        BlockPos pathEnd = path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        return SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), pathTarget)
                || SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), pathEnd);
    }

    private boolean shouldUseSableDirectExitMovement() {
        // Applies only while the entity itself is in a sub-level, can move directly to the
        // movement target, and has not yet reached it horizontally.
        if (this.mob == null || this.targetPos == null || !SableEntityRotationCompat.isInSableSubLevel(this.mob)) {
            return false;
        }

        BlockPos movementTarget = this.getCurrentMovementTarget();
        if (movementTarget == null) {
            return false;
        }
        return this.mob.canUseDirectResolvedMovement(Vec3.atCenterOf(movementTarget))
                && !this.hasReachedMovementTargetHorizontally(Math.max(this.mob.getArrivalDistance(), 0.1D));
    }

    private double distanceSqrToTargetCenter(Vec3 position, BlockPos destination) {
        // A missing point gives NaN. Every comparison with NaN is false, so reached checks fail
        // and logs show NaN.
        if (position == null || destination == null) {
            return Double.NaN;
        }

        double dx = position.x - (destination.getX() + 0.5D);
        double dz = position.z - (destination.getZ() + 0.5D);
        return dx * dx + dz * dz;
    }

    private double distanceSqrHorizontal(Vec3 position, Vec3 destination) {
        if (position == null || destination == null) {
            return Double.NaN;
        }

        double dx = position.x - destination.x;
        double dz = position.z - destination.z;
        return dx * dx + dz * dz;
    }

    /**
     * Horizontal squared distance to the nearest point of the block's 1x1 footprint; it is zero
     * anywhere inside it. Example: block x 10 to 11 and position x 11.3 give dx 0.3; with z inside
     * the result is 0.09.
     */
    private double distanceSqrToTargetColumn(Vec3 position, BlockPos destination) {
        if (position == null || destination == null) {
            return Double.NaN;
        }

        double minX = destination.getX();
        double maxX = destination.getX() + 1.0D;
        double minZ = destination.getZ();
        double maxZ = destination.getZ() + 1.0D;
        double dx = position.x < minX ? minX - position.x : position.x > maxX ? position.x - maxX : 0.0D;
        double dz = position.z < minZ ? minZ - position.z : position.z > maxZ ? position.z - maxZ : 0.0D;
        return dx * dx + dz * dz;
    }

    private boolean hasReachedHorizontally(BlockPos destination, double arrivalDistance) {
        // Same center-distance rule as the movement-target check, but the destination is first
        // resolved by the entity into its navigation target.
        if (MarchFollowConstraint.reachedDestination(this.mob, destination, arrivalDistance)) {
            return true;
        }
        if (destination == null) {
            return false;
        }

        double threshold = Math.max(arrivalDistance, 0.1D);
        BlockPos navigationTarget = this.mob.resolveNavigationTarget(destination);
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, navigationTarget);
        double dx = currentPos.x - (navigationTarget.getX() + 0.5D);
        double dz = currentPos.z - (navigationTarget.getZ() + 0.5D);
        return dx * dx + dz * dz <= threshold * threshold;
    }

    private void tryComputeSecondStageFinalTarget() {
        if (this.status == null) {
            return;
        }

        // Returns quietly when this tick's compute slots are used up; tickSecondStage tries again
        // next tick because the computed flag stays false.
        if (!this.status.tryAcquireSecondStageComputeSlot(this.mob.level().getGameTime(), SECOND_STAGE_FINAL_TARGETS_PER_TICK)) {
            return;
        }

        // 把当前中点目标修正到可站立地面。
        BlockPos preliminaryTarget = this.status.getSecondStagePreliminaryTarget(this.mob);
        if (preliminaryTarget == null) {
            preliminaryTarget = this.targetPos;
        }
        BlockPos finalTarget = this.computeSecondStageFinalTarget(preliminaryTarget);
        // Registered even when the scan kept the preliminary target, so the status can tell that
        // every member has a final target.
        this.status.registerSecondStageFinalTarget(this.mob, finalTarget);
        this.secondStageFinalTargetComputed = true;
    }

    /**
     * Scans outward from the preliminary target, testing below before above at each step. Example:
     * step 0 is the target itself, then 1 below, 1 above, 2 below, 2 above and so on up to 24. The
     * first standable block with a loaded chunk wins.
     */
    private BlockPos computeSecondStageFinalTarget(BlockPos preliminaryTarget) {
        if (preliminaryTarget == null) {
            return this.targetPos;
        }

        // 在目标上下方向逐格寻找合适的站人点
        Level level = ((EntityAccessor) this.mob).getLevel();

        for (int step = 0; step <= SECOND_STAGE_VERTICAL_SCAN_RANGE; step++) {
            BlockPos below = preliminaryTarget.below(step);
            if (level.hasChunkAt(below) && this.isGroundWithEnoughCollisionSpace(level, below)) {
                return below;
            }

            if (step > 0) {
                BlockPos above = preliminaryTarget.above(step);
                if (level.hasChunkAt(above) && this.isGroundWithEnoughCollisionSpace(level, above)) {
                    return above;
                }
            }
        }
        // 竖向还是找不到站人的地方，保留原目标点
        return preliminaryTarget;
    }

    private boolean hasReachedSecondStageSlot() {
        // After a recovery, the exact recovered center is used, with a 1.25-block vertical
        // tolerance. Without one, both the horizontal and the height test must pass.
        if (this.recoveredSlotCenter == null) {
            return this.hasReachedHorizontally(this.targetPos, this.mob.getArrivalDistance()) && this.hasReachedSlotHeight();
        }
        Vec3 actual = SableEntityRotationCompat.getLongDistancePathingPosition(this.mob.getPathingPositionTarget());
        Vec3 delta = actual.subtract(this.recoveredSlotCenter);
        return delta.horizontalDistanceSqr() <= this.mob.getArrivalDistance() * this.mob.getArrivalDistance()
                && Math.abs(delta.y) <= 1.25D;
    }

    private boolean hasReachedSlotHeight() {
        if (this.targetPos == null) {
            return false;
        }
        BlockPos target = this.mob.resolveNavigationTarget(this.targetPos);
        if (target == null) {
            return false;
        }
        // Entities navigating a deck skip the height test.
        if (NavyDeckNavigator.of(this.mob) != null) {
            return true;
        }
        double floor = PathSurfaceSupport.getSupportedFloorLevel(this.mob.level(), target);
        // The expected height is the supported floor where one exists, otherwise the block's own
        // Y; within 1.25 blocks counts as level with the slot.
        double expected = Double.isFinite(floor) ? floor : target.getY();
        Vec3 actual = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob.getPathingPositionTarget(), target);
        return Math.abs(actual.y - expected) <= 1.25D;
    }

    private void clearSlotRecovery() {
        if (this.slotRecovery != null) this.slotRecovery.close();
        this.slotRecovery = null;
    }

    private boolean recoverUnreachableSlot() {
        // Recovery runs only on the server, with a target and a status, and never for sub-level
        // targets, sub-level entities or deck navigation.
        if (!(this.mob.level() instanceof ServerLevel level) || this.targetPos == null || this.status == null) {
            return false;
        }
        if (SableEntityRotationCompat.isInSableSubLevel(this.mob) || SableEntityRotationCompat.isInSableSubLevel(level, this.targetPos)
                || NavyDeckNavigator.of(this.mob) != null) {
            return false;
        }
        // Reaching the slot ends any ongoing recovery.
        if (this.hasReachedSecondStageSlot()) {
            this.clearSlotRecovery();
            return false;
        }
        if (this.slotRecovery != null && !this.slotRecovery.valid()) this.clearSlotRecovery();
        if (this.slotRecovery == null) {
            // A new recovery starts only once navigation is idle, no move is pending and the
            // 20-tick check interval has passed. It also needs no search still pending and a
            // failure recorded for this target, either a terminal failure or a paused search.
            if (!this.mob.getNavigation().isDone() || PathfindingUtil.isMovePending(this.mob)
                    || level.getGameTime() < this.recoveryCheckTick) return false;
            this.recoveryCheckTick = level.getGameTime() + 20L;
            GroupPathingManager manager = GroupPathingManager.get(level);
            if (manager.isSearchPending(this.FormationUUID, this.mob.getUUID())) return false;
            boolean failed = manager.hasTerminalFailure(this.FormationUUID, this.mob.getUUID(), this.targetPos)
                    || (this.mob.getNavigation() instanceof BaseCombatNavigation navigation
                    && navigation.isSearchPaused(this.targetPos));
            if (!failed) return false;
            this.slotRecovery = new FormationSlotRecovery(this.mob, this.targetPos);
        }
        // Returning true while the search is still running suppresses the rest of the stage-two
        // tick, so the arrival check and normal movement do not run.
        if (!this.slotRecovery.tick()) return true;
        if (level.getGameTime() < this.recoveryPublishTick) return true;
        this.recoveryPublishTick = level.getGameTime() + 20L;
        // The search result must land on a slot that the status reports as free for this member;
        // slots other members already reached are passed in too.
        Path replacement = this.slotRecovery.result(center -> this.status.isRecoverySlotFree(this.mob, center),
                this.status.reachedSlotPositions(this.mob));
        if (replacement == null || replacement.getEndNode() == null) return true;
        // The center is the entity position at the path's last node, and its containing block
        // becomes the new target and is registered with the status.
        Vec3 center = replacement.getEntityPosAtNode(this.mob, replacement.getNodeCount() - 1);
        BlockPos slot = BlockPos.containing(center);
        this.status.registerRecoverySlot(this.mob, slot, center);
        this.clearSlotRecovery();
        this.slotPath.clear();
        PathfindingUtil.clearMovement(this.mob);
        PathSearchPause.clear(this.mob);
        this.recoveredSlotCenter = center;
        this.targetPos = slot;
        // The recovered slot carries no coordinate space, and the movement target is converted
        // with that null space.
        this.targetCoordinateSpace = null;
        this.refreshMovementTargetForCurrentSpace();
        this.mob.setCommandHomePosition(this.getCurrentMovementTarget());
        // The replacement path is followed directly. The navigation's own path instance is stored,
        // so startPathfindingToCurrentTarget can recognise it later.
        this.mob.getNavigation().moveTo(replacement, this.speed);
        this.recoveredSlotPath = this.mob.getNavigation().getPath();
        this.pathGenerated = this.recoveredSlotPath != null;
        this.pathRequestPending = false;
        this.logDebug("second_stage_reachable_fallback");
        return true;
    }

    private boolean isGroundWithEnoughCollisionSpace(Level level, BlockPos candidate) {
        // Requires a supported floor at the candidate block; NaN means there is nothing to stand
        // on.
        double floorY = PathSurfaceSupport.getSupportedFloorLevel(level, candidate);
        if (Double.isNaN(floorY)) {
            return false;
        }
        // 使用 LivingEntity 的碰撞箱尺寸
        LivingEntity collisionEntity = this.mob;
        if (this.mob.getVehicle() instanceof AbstractHorse horse) {
            collisionEntity = horse;
        }
        // Uses the mount's bounding box when riding a horse, because the mount is what has to fit.
        AABB box = collisionEntity.getBoundingBox();
        double widthX = box.getXsize();
        double widthZ = box.getZsize();
        double height = box.getYsize();

        // 利用 minX/minY/minZ 在 AABB 起点进行碰撞箱构建以进行碰撞检测
        double minX = candidate.getX() + 0.5D - widthX / 2.0D;
        double minY = floorY;
        double minZ = candidate.getZ() + 0.5D - widthZ / 2.0D;
        AABB targetBox = new AABB(minX, minY, minZ, minX + widthX, minY + height, minZ + widthZ);
        // Inside a sub-level the box is rebuilt around the candidate's world projection, because
        // collision is tested in world coordinates.
        if (SableEntityRotationCompat.isInSableSubLevel(level, candidate)) {
            Vec3 worldCenter = SableEntityRotationCompat.projectCommandPositionToWorld(
                    level,
                    new Vec3(candidate.getX() + 0.5D, floorY, candidate.getZ() + 0.5D)
            );
            double worldMinX = worldCenter.x - widthX / 2.0D;
            double worldMinZ = worldCenter.z - widthZ / 2.0D;
            targetBox = new AABB(
                    worldMinX,
                    worldCenter.y,
                    worldMinZ,
                    worldMinX + widthX,
                    worldCenter.y + height,
                    worldMinZ + widthZ
            );
        }
        return level.noCollision(collisionEntity, targetBox);
    }

    /**
     * Sets the entity's speed, or its horse's, to speedValue by means of one formation modifier,
     * replacing any earlier formation modifier.
     */
    private void setEntitySpeed(BaseCombatEntity entity, double speedValue) {
        // 骑乘时作用于坐骑
        LivingEntity targetEntity = entity;
        if (entity.getVehicle() instanceof AbstractHorse horse) {
            targetEntity = horse;
        }

        // 移速属性
        AttributeInstance speedAttr = targetEntity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr == null) return;

        // Any rider speed modifier is removed so it does not stack with the formation speed; it is
        // not restored here.
        AttributeModifier riderModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
        if (riderModifier != null) {
            speedAttr.removeModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
        }

        // 移除旧的阵型速度修饰符
        AttributeModifier existingModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID));
        if (existingModifier != null) {
            speedAttr.removeModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID));
        }

        // 算出目标速度相对基础值的倍率
        double baseValue = speedAttr.getBaseValue();
        // Both old modifiers are already gone when this check runs; a non-positive base returns
        // without a new modifier and avoids dividing by zero.
        if (baseValue <= 0) return;

        // ADD_MULTIPLIED_TOTAL scales the final value by (1 + multiplier). Example: base 0.25 and
        // target 0.2 give -0.2, so with no other modifiers the speed becomes 0.25 × 0.8 = 0.2.
        double multiplier = speedValue / baseValue - 1.0;

        // 应用
        speedAttr.addTransientModifier(
                new AttributeModifier(
                        AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID),
                        multiplier,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                )
        );
    }

    @Override
    public void executeNext() {
        mob.setShouldExecuteNext(true);
        mob.goalFinished();
    }

    private void logDebug(String event) {
        // Gated like the other debug logs; it also records whether the final stage-two target was
        // computed and applied.
        boolean setFacingDebug = this.isSetFacingFormationDebugEnabled();
        if ((!HywLogger.ENABLE_FORM_MOVE_DEBUG && !setFacingDebug) || this.mob == null) {
            return;
        }

        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation == null ? null : navigation.getPath();
        BlockPos pathEnd = path == null || path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        String message = (setFacingDebug ? "SetFacingGoal" : "FormMoveGoal")
                + " | event={} entity={} tick={} formation={} source={} firstStage={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} crossDomainTarget={} crossDomainActive={} home={} entityLogical={} entityWorld={} arrival={} shouldRemove={} pathGenerated={} pathPending={} nav[done={},inProgress={},stuck={},target={},pathEnd={}] finalComputed={} finalApplied={}";
        Object[] args = new Object[]{
                event,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                !this.secondStageStarted,
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                this.getCurrentMovementTarget(),
                this.getCurrentMovementTarget() != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.getCurrentMovementTarget()),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                this.targetPos != null && this.mob.isCrossDomainTarget(this.targetPos),
                this.mob.isCrossDomainMovementActive(),
                this.mob.getHomePosition(),
                SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                this.mob.getArrivalDistance(),
                this.shouldRemove,
                this.pathGenerated,
                this.pathRequestPending,
                navigation == null || navigation.isDone(),
                navigation != null && navigation.isInProgress(),
                navigation != null && navigation.isStuck(),
                navigation == null ? null : navigation.getTargetPos(),
                pathEnd,
                this.secondStageFinalTargetComputed,
                this.secondStageFinalTargetApplied
        };
        if (setFacingDebug) {
            HywLogger.setFacingFormationInfo(HywLogger.LOGGER, message, args);
        } else {
            HywLogger.formMoveInfo(HywLogger.LOGGER, message, args);
        }
    }

    private void logTargetSpaceConverted(BlockPos oldTarget) {
        // Logs the movement target before and after a coordinate-space conversion.
        boolean setFacingDebug = this.isSetFacingFormationDebugEnabled();
        if ((!HywLogger.ENABLE_FORM_MOVE_DEBUG && !setFacingDebug) || this.mob == null) {
            return;
        }
        String message = (setFacingDebug ? "SetFacingTargetSpaceConverted" : "FormMoveTargetSpaceConverted")
                + " | entity={} tick={} formation={} source={} oldMoveTarget={} newMoveTarget={} target={} home={} entityLogical={} entityWorld={} firstStage={} finalApplied={}";
        Object[] args = new Object[]{
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                oldTarget,
                this.getCurrentMovementTarget(),
                this.targetPos,
                this.mob.getHomePosition(),
                SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                !this.secondStageStarted,
                this.secondStageFinalTargetApplied
        };
        if (setFacingDebug) {
            HywLogger.setFacingFormationInfo(HywLogger.LOGGER, message, args);
        } else {
            HywLogger.formMoveInfo(HywLogger.LOGGER, message, args);
        }
    }

    // 获取属性
    public UUID getFormationUUID() {
        return this.FormationUUID;
    }

    public int getCommandPriority() {
        return this.commandPriority;
    }

    public boolean isFirstStageActive() {
        return !this.secondStageStarted;
    }

    /**
     * Lets first-stage members pass through same-formation members, but not those released early
     * by distance or combat. For combat-ignoring priorities, only members neither fighting nor
     * recorded as having skipped stage one for combat qualify.
     */
    public boolean canIgnoreSameFormationCollisionInFirstStage() {
        if (!this.isFirstStageActive()) {
            return false;
        }
        if (this.status != null && this.status.isFirstStageDistanceIgnored(this.mob)) {
            return false;
        }
        if (!FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority)) {
            return true;
        }
        return !this.shouldSkipFirstStageForCombat()
                && (this.status == null || !this.status.wasCombatIgnoredInStageOne(this.mob));
    }

    private void applyFormationIdleFacing() {
        // Runs at most once per goal. It takes the formation direction from the cached status or a
        // fresh lookup and skips directions too short to give a yaw.
        if (this.idleFacingApplied || this.mob == null) {
            return;
        }

        FormationManager.FormationStatus formationStatus = this.status != null
                ? this.status
                : FormationManager.getFormationStatus(this.FormationUUID);
        if (formationStatus == null) {
            return;
        }

        Vec3 formDirection = formationStatus.getFormDirection();
        if (formDirection == null || formDirection.lengthSqr() < 1.0E-6) {
            return;
        }

        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(formDirection);
        this.mob.setIdleFacingDirection(facingYaw);
        this.idleFacingApplied = true;
    }

    // 替换实体引用
    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        // Points the goal at a replacement entity. The new entity is tagged with the formation,
        // its space is refreshed, and it is added to the formation's member collection, whose size
        // then becomes the formation size.
        this.mob = newEntity;
        this.mob.setFormationUUID(this.FormationUUID);
        this.refreshEntityCoordinateSpace();

        if (this.status == null && this.FormationUUID != null) {
            this.status = FormationManager.getFormationStatus(this.FormationUUID);
        }

        if (this.FormationUUID != null) {
            FormationManager.FormationStatus formationStatus =
                    FormationManager.getFormationStatus(this.FormationUUID);
            if (formationStatus != null) {
                formationStatus.getEntities().add(newEntity);
                int currentSize = formationStatus.getEntities().size();
                formationStatus.setFormationSize(currentSize);
            }
        }
    }

}
