/*
 * Steers one combat entity along a path shared by its group toward a formation target. move
 * decides whether group pathing applies, registers the entity with the level's GroupPathingManager
 * whenever the group or target changes, and then lets updateGroupPath steer through the
 * assignment. The assignment has a connect phase that walks to a join node and a follow phase on a
 * path the assignment builds. When no assignment steers, the entity falls back to an ordinary
 * move. requestGeneration makes callbacks from older connect requests harmless.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class FormationSlotPath {
    private final BaseCombatEntity mob;
    private UUID groupPathGroupId;
    private BlockPos groupPathTargetPos;
    private Path currentPath;
    private boolean connectPending;
    /**
     * Bumped on every clear; a connect callback clears connectPending only if the value it
     * captured is still current.
     */
    private long requestGeneration;

    public FormationSlotPath(BaseCombatEntity mob) {
        this.mob = mob;
    }

    public boolean move(UUID groupId, BlockPos targetPos, double speed) {
        return move(groupId, targetPos, speed, false);
    }

    public boolean move(UUID groupId, BlockPos targetPos, double speed, boolean preserveCommand) {
        // Returns false after clearing when the level is not a server level, an argument is null,
        // the manager is disabled, long-distance pathing does not apply, or the entity is within 8
        // blocks (64 squared) of the target in target space. Otherwise it returns true, even when
        // falling back.
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            clear();
            return false;
        }
        if (groupId == null || targetPos == null || !GroupPathingManager.isEnabled()
                || !SableEntityRotationCompat.shouldUseLongDistancePathing(mob, targetPos)
                || SableEntityRotationCompat.getEntityPositionInTargetSpace(
                mob.getPathingPositionTarget(), targetPos).distanceToSqr(Vec3.atBottomCenterOf(targetPos)) < 64.0) {
            clear();
            return false;
        }
        // A new group or target resets movement and owned tasks before registering; unchanged
        // values keep the registration.
        if (!groupId.equals(groupPathGroupId) || !targetPos.equals(groupPathTargetPos)) {
            clear(); PathfindingUtil.clearMovement(mob); clearOwnedPathingTasks();
            groupPathGroupId = groupId; groupPathTargetPos = targetPos.immutable();
            // With preserveCommand, a formation move is issued first so the entity has a command
            // while the assignment is prepared.
            if (preserveCommand) PathfindingUtil.moveFormationTo(mob, targetPos, speed, null);
            GroupPathingManager.get(serverLevel).registerEntity(groupId, targetPos, mob);
        }
        if (!updateGroupPath(speed)) {
            if (preserveCommand) PathfindingUtil.moveFormationTo(mob, targetPos, speed, null);
            else PathfindingUtil.moveTo(mob, targetPos, speed, null);
        }
        return true;
    }

    public void clear() {
        if (groupPathGroupId != null && mob.level() instanceof ServerLevel serverLevel)
            GroupPathingManager.get(serverLevel).unregisterEntity(groupPathGroupId, mob.getUUID());
        // Unregisters first, then bumps the generation so a pending connect callback no longer
        // touches connectPending.
        requestGeneration++;
        connectPending = false;
        groupPathGroupId = null; groupPathTargetPos = null; currentPath = null;
    }

    private boolean isNearGroupPathTarget(double distance) {
        // Compares squared distances against distance squared.
        return groupPathTargetPos != null && SableEntityRotationCompat.getEntityPositionInTargetSpace(
                mob.getPathingPositionTarget(), groupPathTargetPos)
                .distanceToSqr(Vec3.atBottomCenterOf(groupPathTargetPos)) < distance * distance;
    }

    private boolean updateGroupPath(double movementSpeed) {
        // Returns true while the assignment steers; false tells move to fall back.
        if (groupPathGroupId == null || groupPathTargetPos == null || !(mob.level() instanceof ServerLevel serverLevel))
            return false;
        GroupPathingManager.PathAssignment assignment = GroupPathingManager.get(serverLevel)
                .getAssignment(groupPathGroupId, mob.getUUID());
        if (assignment == null) return false;

        if (assignment.isConnecting()) {
            BlockPos connectTarget = assignment.getConnectNode();
            // The connect phase lasts until the entity stands on or near the connect node.
            if (!mob.blockPosition().equals(connectTarget) && !assignment.isNearConnectNode(mob)) {
                boolean shouldIssueConnect = !assignment.isConnectIssued();
                // Already issued and not waiting: reissue only if navigation does not end at the
                // connect node and the retry time allows. resetConnectIssued may end the connect
                // phase, so it is read again.
                if (!shouldIssueConnect && !connectPending) {
                    Path navigationPath = mob.getNavigation().getPath();
                    BlockPos currentEnd = navigationPath == null || navigationPath.getEndNode() == null
                            ? null : navigationPath.getEndNode().asBlockPos();
                    if ((currentEnd == null || !connectTarget.equals(currentEnd))
                            && assignment.shouldRetryConnect(serverLevel.getGameTime())) {
                        assignment.resetConnectIssued();
                        shouldIssueConnect = assignment.isConnecting();
                    }
                }
                if (shouldIssueConnect) {
                    clearOwnedPathingTasks(); currentPath = null;
                    // A prepared path is used at once; otherwise an asynchronous strict-range
                    // request runs and its callback clears the pending flag only for the current
                    // generation.
                    Path readyPath = assignment.takePreparedConnection(mob);
                    if (readyPath != null) mob.getNavigation().moveTo(readyPath, movementSpeed);
                    else {
                        connectPending = true;
                        long generation = ++requestGeneration;
                        PathfindingUtil.moveToWithRangeStrict(mob, connectTarget, movementSpeed,
                                assignment.getConnectRange(), () -> {
                                    if (generation == requestGeneration) connectPending = false;
                                });
                    }
                    assignment.markConnectIssued(serverLevel.getGameTime());
                } else if (!connectPending && assignment.shouldRetryConnect(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
                    assignment.resetConnectIssued();
                }
                return true;
            }
            // Arrival switches to following and drops leftover connect tasks.
            assignment.markFollowing();
            clearOwnedPathingTasks();
        }

        if (assignment.isFollowing()) {
            // Connect range clamped into [2, 4]; for example 6 gives 4 and 1 gives 2.
            double progressRange = Math.max(2.0, Math.min(assignment.getConnectRange(), 4.0));
            assignment.updateProgress(mob, progressRange);
            if (assignment.isFollowIssued()) {
                Path navigationPath = mob.getNavigation().getPath();
                Path issuedPath = assignment.getLastIssuedPath();
                boolean nearFollowTarget = isNearGroupPathTarget(Math.max(2.0, mob.getDefaultArrivalDistance()));
                // Following counts as lost when navigation holds a different path object or none,
                // unless the entity is already near the target.
                if (!nearFollowTarget && (issuedPath == null || navigationPath == null || navigationPath != issuedPath))
                    assignment.invalidateFollowIssued();
            }
            if (!assignment.isFollowIssued()) {
                Path followPath = assignment.createPath(mob);
                // Abandoning returns false so move falls back to a direct move.
                if (followPath == null) { assignment.abandon(); return false; }
                clearOwnedPathingTasks();
                mob.getNavigation().moveTo(followPath, movementSpeed);
                Path navigationPath = mob.getNavigation().getPath();
                // Keeps the path object navigation actually holds, since the check above compares
                // by identity.
                currentPath = navigationPath != null ? navigationPath : followPath;
                assignment.markFollowIssued(serverLevel.getGameTime(), currentPath);
            } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && mob.getNavigation().isDone()) {
                assignment.resetFollowIssued();
            }
            return true;
        }
        return false;
    }

    private void clearOwnedPathingTasks() {
        // Bumps the generation, stops movement and clears the tasks queued for this mob under its
        // owner's UUID.
        requestGeneration++; connectPending = false;
        PathfindingUtil.clearMovement(mob);
        PathingTaskManagerRegistry.getInstance().getTaskManager(mob.getOwnerUUID()).clearTasksForEntity(mob);
    }
}
