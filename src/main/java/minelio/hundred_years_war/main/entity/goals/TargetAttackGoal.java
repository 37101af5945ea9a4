/*
 * Steers a combat mob toward one commanded target until it can strike, then keeps it still while
 * its own attack logic fires. Every tick re-checks that the command and target are still valid,
 * holds position when in range or aiming a siege weapon, sends naval cases to ship or water-rescue
 * movement, and otherwise prefers a shared group path over a one-off pathfinding task queued with
 * the owner's task manager. The pathGenerated and pathTaskQueued flags and the group id and target
 * fields record which of these is in flight. start also hands combat-capable passengers their own
 * copy of the goal, and stop releases the target and signals the next queued command.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTask;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class TargetAttackGoal extends Goal implements CommandedGoal {

    @Override
    public Entity getCommandMarkerEntity() {
        return attackTarget;
    }

    /**
     * Both marker fields stay null unless setCommandMarkerBatch ran while the mob had a formation
     * id and an active formation type.
     */
    private UUID commandMarkerFormation;
    private UUID commandMarkerCenterAnchor;

    @Override
    public void setCommandMarkerBatch(UUID batch) {
        UUID formation = mob.getFormationGroupId();
        if (formation == null || !FormationTypes.isActive(mob.getFormationType())) {
            return;
        }
        // A name-based UUID is deterministic, so every mob of the same formation in the same batch
        // derives the same marker id without sharing state.
        this.commandMarkerFormation =
                UUID.nameUUIDFromBytes((batch + ":" + formation).getBytes(StandardCharsets.UTF_8));
        this.commandMarkerCenterAnchor = mob.getFormationCenterAnchorId();
    }

    @Override
    public UUID getCommandMarkerFormation() {
        return commandMarkerFormation;
    }

    @Override
    public UUID getCommandMarkerCenterAnchor() {
        return commandMarkerCenterAnchor;
    }

    protected BaseCombatEntity mob;
    protected LivingEntity target;
    private final double speedTowardsTarget;
    private final float maxAttackDistance;
    /**
     * Fixed at construction; canUse and tick copy it into target, which the helper checks read.
     */
    private final LivingEntity attackTarget;
    private Path currentPath;
    private boolean pathGenerated = false;
    private boolean pathTaskQueued = false;
    /**
     * Compared against a squared block distance, so the group path is re-registered once the
     * target's block has moved 6 or more blocks (distSqr of 36 or more).
     */
    private static final int GROUP_PATH_TARGET_REFRESH_DISTANCE = 6;
    private java.util.UUID groupPathGroupId;
    private BlockPos groupPathTargetPos;

    public TargetAttackGoal(BaseCombatEntity mob, double speedTowardsTarget,
                            float followRange, LivingEntity targetEntity) {
        this.mob = mob;
        this.speedTowardsTarget = speedTowardsTarget;
        this.maxAttackDistance = followRange;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        this.attackTarget = targetEntity;
    }

    @Override
    public boolean canUse() {
        // target must be set before the check, because isAttackCommandTargetAllowed reads target
        // rather than attackTarget.
        target = attackTarget;
        return canExecuteAttackCommand() && isAttackCommandTargetAllowed();
    }

    @Override
    public boolean canContinueToUse() {
        return canExecuteAttackCommand() && isAttackCommandTargetAllowed();
    }

    private boolean isAttackCommandTargetAllowed() {
        return target != null
                && target.isAlive()
                && !CombatTargetingHelper.isCombatTargetingDisabled(mob, target)
                && !CombatTargetingHelper.isBlacklistedTarget(mob, target);
    }

    @Override
    public void start() {
        if (!canExecuteAttackCommand() || !isAttackCommandTargetAllowed()) {
            stopPursuitForAttack();
            return;
        }
        // Drops any earlier navigation and path state so that the fallback check below queues a
        // fresh pathing task.
        mob.getNavigation().stop();
        currentPath = null;
        pathGenerated = false;
        pathTaskQueued = false;
        unregisterGroupPath();
        if (mob.commandHold()) {
            mob.setCommandHold(false);
        }
        mob.setHywTarget(attackTarget);
        mob.setForceAttackTarget(true);
        if (mob.shouldFaceCombatTarget(target)) {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
        // Each combat-capable passenger gets its own goal at priority 1, with speed 1.0 and its
        // own attack reach, so riders attack the same target independently.
        if (!mob.getPassengers().isEmpty()) {
            for (Entity passenger : mob.getPassengers()) {
                if (passenger instanceof BaseCombatEntity passengerEntity
                        && !(passengerEntity instanceof NonCombatUnit)
                        && passengerEntity.canExecuteCombatLogic()) {
                    TargetAttackGoal targetAttackGoal = new TargetAttackGoal(passengerEntity,
                            1.0D, passengerEntity.getAttackReach(), target);
                    passengerEntity.addCustomGoal(1, targetAttackGoal);
                }
            }
        }
        // Land pathing is queued only when the mob may navigate on its own, is not holding for
        // siege aim, and naval pursuit did not take over.
        if (mob.canUseIndependentNavigation()
                && !shouldHoldPositionForRangedSiegeAim()
                && !handleNavalPursuit()) {
            ensureFallbackPathChecked();
        }
    }

    @Override
    public void stop() {
        NavyWaterRescue.of(mob).stopCombatRescue(mob);
        mob.getNavigation().stop();
        mob.stopCrossDomainMovement();
        clearOwnedPathingTasks();
        pathTaskQueued = false;
        currentPath = null;
        unregisterGroupPath();
        mob.setHywTarget(null);
        // The home position is reset to where the mob stopped, so it does not walk back to an
        // older home after the command ends.
        mob.setHomePosition(mob.blockPosition());
        mob.setForceAttackTarget(false);
        executeNext();
    }

    @Override
    public void tick() {
        target = attackTarget;
        // Tick order matters: validity first, then facing, then the stand-still cases (attack
        // ready, siege aim, hold), then naval movement, and only then group or individual land
        // pursuit.
        if (!canExecuteAttackCommand() || !isAttackCommandTargetAllowed()) {
            stopPursuitForAttack();
            unregisterGroupPath();
            return;
        }
        mob.setHywTarget(attackTarget);

        if (mob.shouldFaceCombatTarget(target)) {
            mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
        if (!mob.canUseIndependentNavigation()) {
            stopPursuitForAttack();
            return;
        }

        // Stopping once an attack is possible lets the mob's attack logic fire from where it
        // stands instead of crowding the target.
        if (canAttackTargetNow() || shouldHoldPositionForRangedSiegeAim()) {
            stopPursuitForAttack();
            return;
        }
        if (mob.commandHold() || mob.isHolding()) {
            stopPursuitForAttack();
            return;
        }

        if (handleNavalPursuit()) {
            return;
        }
        refreshGroupPathRegistration();
        // Individual pursuit runs only when no group assignment is steering the mob this tick.
        if (!updateGroupPath()) {
            pursueTarget();
        }
    }

    /**
     * Every condition must pass; the obstruction check applies only when requiresDirectLineOfSight
     * says so, so a ranged mob in ranged mode can attack past obstacles.
     */
    private boolean canAttackTargetNow() {
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return false;
        }
        if (!isTargetWithinAttackRange()) {
            return false;
        }
        if (!mob.canFireAtTarget(target)) {
            return false;
        }
        if (isMeleeAttackMode() && mob.isMeleeAttackObstructed(target)) {
            return false;
        }
        return !requiresDirectLineOfSight() || !mob.isObstructed(target);
    }

    /**
     * True for any mob that is not a RangedAttackMob, and for a melee-capable ranged attacker that
     * is currently not using its ranged attack.
     */
    private boolean isMeleeAttackMode() {
        return !(mob instanceof RangedAttackMob)
                || mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged();
    }

    private boolean isTargetWithinAttackRange() {
        return mob.isTargetWithinAttackRange(target);
    }

    private boolean shouldHoldPositionForRangedSiegeAim() {
        // A galley sharing motion with its weapon target holds position before any target liveness
        // or range check.
        if (mob instanceof AbstractGalleyEntity ship && ship.sharesMotionWithWeaponTarget(target)) {
            return true;
        }
        if (!isRangedSiegeWeapon()) {
            return false;
        }
        if (target == null || !target.isAlive() || target.isRemoved()) {
            return false;
        }
        if (!isTargetWithinAttackRange()) {
            return false;
        }
        return mob.canPrepareRangedAttackAtTarget(target);
    }

    private boolean isRangedSiegeWeapon() {
        if (!(mob instanceof SiegeUnit) || !(mob instanceof RangedAttackMob)) {
            return false;
        }
        if (mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged()) {
            return false;
        }
        // Only a reach above 10 counts as ranged siege; a siege unit with reach 8, for example,
        // returns false and keeps closing in.
        return mob.getAttackReach() > 10.0F;
    }

    private boolean requiresDirectLineOfSight() {
        if (!(mob instanceof RangedAttackMob)) {
            return true;
        }
        return mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged();
    }

    private boolean canExecuteAttackCommand() {
        return mob.canExecuteCombatLogic()
                && !CombatTargetingHelper.shouldRejectInvisibleBaseCombatTarget(mob, attackTarget);
    }

    /**
     * pathGenerated is left as it was, so after a stop pursueTarget can call moveTo directly again
     * without queuing a new task.
     */
    private void stopPursuitForAttack() {
        NavyWaterRescue.of(mob).stopCombatRescue(mob);
        mob.getNavigation().stop();
        clearOwnedPathingTasks();
        pathTaskQueued = false;
        currentPath = null;
        unregisterGroupPath();
    }

    /**
     * Before the queued path result arrives nothing moves; after it, the mob re-targets the
     * resolved logical position each tick. Direct movement is used when navigation was already
     * done or stuck, failed to start, or ended at once.
     */
    private void pursueTarget() {
        ensureFallbackPathChecked();
        if (pathGenerated && mob.getHywTarget() != null) {
            Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(mob.getHywTarget());
            Vec3 navigationTarget = mob.resolveNavigationTarget(logicalTarget);
            boolean shouldEnterDirect = mob.getNavigation().isDone() || mob.getNavigation().isStuck();
            boolean started = mob.getNavigation().moveTo(
                    navigationTarget.x,
                    navigationTarget.y,
                    navigationTarget.z,
                    speedTowardsTarget
            );
            if (shouldEnterDirect || !started
                    || mob.getNavigation().isDone()
                    || mob.getNavigation().isStuck()) {
                startDirectMovementIfUseful(logicalTarget);
            }
        }
    }

    /**
     * Returns true whenever the target needs naval movement, even if no movement started, so tick
     * never falls through to land pathing. Any land path state is cleared first. A naval
     * destination tries water rescue first, then the deck navigation's combat pursuit.
     */
    private boolean handleNavalPursuit() {
        CombatSurfaceTarget destination = CombatSurfaceTarget.capture(target);
        if (!CombatSurfaceTarget.requiresNavalMovement(mob, destination)) {
            return false;
        }
        if (pathTaskQueued || pathGenerated || groupPathGroupId != null) {
            clearOwnedPathingTasks();
            pathGenerated = false;
            pathTaskQueued = false;
            currentPath = null;
            unregisterGroupPath();
        }
        boolean moved = false;
        if (CombatSurfaceTarget.canMove(mob, destination)) {
            NavyAnchor anchor = destination.navigationAnchor(mob.level());
            moved = destination.isNaval()
                    && NavyWaterRescue.of(mob).moveForCombat(mob, anchor, speedTowardsTarget);
            BaseCombatNavigation navigation = NavyNavigation.owner(mob);
            if (!moved && navigation != null) {
                moved = navigation.deck().requestCombatPursuit(anchor, speedTowardsTarget, target.getUUID());
            }
        }
        if (!moved) {
            stopPursuitForAttack();
        }
        return true;
    }

    /**
     * At most one task is outstanding: nothing is queued while one is pending or after a result
     * has arrived.
     */
    private void ensureFallbackPathChecked() {
        if (!mob.canUseIndependentNavigation() || pathGenerated || pathTaskQueued || target == null) {
            return;
        }
        createPathingTask(mob, BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(target)));
    }

    private void refreshGroupPathRegistration() {
        if (target == null) {
            unregisterGroupPath();
            return;
        }
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            unregisterGroupPath();
            return;
        }
        BlockPos nextTargetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(target));
        UUID nextGroupId = createAttackGroupId(target);
        // Refresh when nothing is registered, the owner or target changed the group id, the target
        // moved 6 or more blocks, or the mob is near the old target block and the target moved at
        // all. With an arrival distance of 1.5, "near" means within max(2, 1.5) + 1 = 3 blocks.
        boolean shouldRefresh = groupPathGroupId == null
                || groupPathTargetPos == null
                || !nextGroupId.equals(groupPathGroupId)
                || groupPathTargetPos.distSqr(nextTargetPos) >= GROUP_PATH_TARGET_REFRESH_DISTANCE
                * GROUP_PATH_TARGET_REFRESH_DISTANCE
                || (isNearGroupPathTarget(Math.max(2.0D, mob.getDefaultArrivalDistance()) + 1.0D)
                && !groupPathTargetPos.equals(nextTargetPos));
        if (!shouldRefresh) {
            return;
        }
        unregisterGroupPath();
        groupPathGroupId = nextGroupId;
        groupPathTargetPos = nextTargetPos;
        GroupPathingManager.get(serverLevel).registerEntity(groupPathGroupId, groupPathTargetPos, mob);
    }

    /**
     * Keyed on owner and target UUIDs, so all units of one owner attacking the same target share
     * one group; a null owner or target becomes the key "none".
     */
    private UUID createAttackGroupId(LivingEntity attackTarget) {
        java.util.UUID ownerUUID = mob.getOwnerUUID();
        String ownerKey = ownerUUID == null ? "none" : ownerUUID.toString();
        String targetKey = attackTarget == null ? "none" : attackTarget.getUUID().toString();
        String groupKey = "attack:" + ownerKey + ":" + targetKey;
        return UUID.nameUUIDFromBytes(groupKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Measures from the centre of the stored target block to the mob's pathing position, converted
     * into the target's space, and compares squared values to avoid a square root.
     */
    private boolean isNearGroupPathTarget(double distance) {
        if (groupPathTargetPos == null) {
            return false;
        }
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(
                mob.getPathingPositionTarget(), groupPathTargetPos);
        double dx = currentPos.x - (groupPathTargetPos.getX() + 0.5D);
        double dy = currentPos.y - (groupPathTargetPos.getY() + 0.5D);
        double dz = currentPos.z - (groupPathTargetPos.getZ() + 0.5D);
        return (dx * dx + dy * dy + dz * dz) < distance * distance;
    }

    private void unregisterGroupPath() {
        if (groupPathGroupId != null && mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(groupPathGroupId, mob.getUUID());
        }
        // The local fields are cleared even off a server level, so a stale registration is never
        // reused.
        groupPathGroupId = null;
        groupPathTargetPos = null;
    }

    /**
     * Returns true when the group assignment is steering the mob this tick, and false when there
     * is no assignment, it is in neither phase, or no path could be built.
     */
    private boolean updateGroupPath() {
        if (groupPathGroupId == null || groupPathTargetPos == null) {
            return false;
        }
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        GroupPathingManager.PathAssignment assignment = GroupPathingManager.get(serverLevel)
                .getAssignment(groupPathGroupId, mob.getUUID());
        if (assignment == null) {
            return false;
        }

        // Connecting phase: the mob walks to the assignment's connect node, and reaching it
        // switches the assignment to following.
        if (assignment.isConnecting()) {
            BlockPos connectPos = assignment.getConnectNode();
            if (mob.blockPosition().equals(connectPos) || assignment.isNearConnectNode(mob)) {
                assignment.markFollowing();
                clearOwnedPathingTasks();
                pathTaskQueued = false;
                return true;
            }
            // Also reissues when the current navigation path no longer ends at the connect node,
            // for example after other movement replaced it.
            boolean shouldIssueConnect = !assignment.isConnectIssued();
            if (!shouldIssueConnect) {
                Path navigationPath = mob.getNavigation().getPath();
                BlockPos endPos = navigationPath == null || navigationPath.getEndNode() == null
                        ? null
                        : navigationPath.getEndNode().asBlockPos();
                if (endPos == null || !connectPos.equals(endPos)) {
                    shouldIssueConnect = true;
                }
            }
            if (shouldIssueConnect) {
                mob.getNavigation().stop();
                clearOwnedPathingTasks();
                pathTaskQueued = false;
                currentPath = null;
                PathfindingUtil.moveToWithRangeStrict(mob, connectPos, speedTowardsTarget,
                        assignment.getConnectRange(), null);
                assignment.markConnectIssued(serverLevel.getGameTime());
            } else if (assignment.shouldRetryConnect(serverLevel.getGameTime())
                    && mob.getNavigation().isDone()) {
                assignment.resetConnectIssued();
            }
            return true;
        }
        if (!assignment.isFollowing()) {
            return false;
        }

        // Clamps the progress range to between 2 and 4 blocks: a connect range of 6 gives 4, and a
        // range of 1 gives 2.
        double progressRange = Math.max(2.0D, Math.min(assignment.getConnectRange(), 4.0D));
        assignment.updateProgress(mob, progressRange);
        if (assignment.isFollowIssued()) {
            Path navigationPath = mob.getNavigation().getPath();
            Path lastIssued = assignment.getLastIssuedPath();
            boolean nearTarget = isNearGroupPathTarget(Math.max(2.0D, mob.getDefaultArrivalDistance()));
            // The paths are compared by reference, so any path that replaced the issued one forces
            // a reissue unless the mob is already near the target.
            if (!nearTarget && (lastIssued == null || navigationPath == null || navigationPath != lastIssued)) {
                assignment.invalidateFollowIssued();
            }
        }
        if (!assignment.isFollowIssued()) {
            mob.getNavigation().stop();
            clearOwnedPathingTasks();
            pathTaskQueued = false;
            Path path = assignment.createPath(mob);
            // Abandoning and returning false lets tick fall back to pursueTarget in the same tick.
            if (path == null) {
                assignment.abandon();
                return false;
            }
            mob.getNavigation().moveTo(path, speedTowardsTarget);
            Path issuedPath = mob.getNavigation().getPath();
            // The navigation's own Path object is stored because the identity check above compares
            // it with the last issued path.
            currentPath = issuedPath == null ? path : issuedPath;
            assignment.markFollowIssued(serverLevel.getGameTime(), currentPath);
        } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
            assignment.resetFollowIssued();
        }
        return true;
    }

    @Override
    public void executeNext() {
        mob.setShouldExecuteNext(true);
        mob.goalFinished();
    }

    /**
     * Removes this mob's queued tasks from its owner's manager; pathGenerated is not touched.
     */
    private void clearOwnedPathingTasks() {
        PathingTaskManagerRegistry.getInstance()
                .getTaskManager(mob.getOwnerUUID())
                .clearTasksForEntity(mob);
    }

    private void createPathingTask(BaseCombatEntity mob, BlockPos targetPos) {
        // Set before the task is added so that later ticks cannot queue a second task. The
        // consumer marks the path as generated even when it is null and then starts direct
        // movement toward the target block's centre.
        pathTaskQueued = true;
        Consumer<Path> pathConsumer = path -> {
            currentPath = path;
            pathGenerated = true;
            pathTaskQueued = false;
            if (path == null) {
                startDirectMovementIfUseful(Vec3.atCenterOf(targetPos));
            }
        };
        PathingTask task = new PathingTask(mob, mob.resolveNavigationTarget(targetPos), pathConsumer);
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        PathingTaskManager manager = registry.getTaskManager(mob.getOwnerUUID());
        manager.addTask(task);
    }

    private void startDirectMovementIfUseful(Vec3 logicalTarget) {
        if (logicalTarget == null) {
            return;
        }
        mob.updateDirectResolvedMovement(logicalTarget, speedTowardsTarget);
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.mob = newEntity;
        if (groupPathGroupId != null
                && groupPathTargetPos != null
                && newEntity.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).registerEntity(groupPathGroupId, groupPathTargetPos, newEntity);
        }
    }
}
