/*
 * Drives a combat unit back to its home position when nothing else holds it. canUse and
 * canContinueToUse only allow this when the unit has crew, allows automatic return, is not in the
 * post-target-loss pause and has no position-attack or unload target, and both require that the
 * unit has not yet arrived. On each tick, naval units are handed to
 * CombatSurfaceOrders.moveHomeIfNaval. Other units are registered in a shared GroupPathingManager
 * group keyed by owner and home, follow that group's connect-then-follow assignment, and fall back
 * to direct pathfinding when there is no assignment. ownedPath remembers the path this goal last
 * put on the navigator, so stopping never cancels a path that another goal issued.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyTargetArrival;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

// 单位自动返回家位置的移动目标
public class ReturnToHomeGoal extends Goal {

    private final BaseCombatEntity mob;
    private final double speed;
    /**
     * Group this unit is registered in, or null when not registered; it is always set and cleared
     * together with groupPathTargetPos through refreshGroupPathRegistration and
     * unregisterGroupPath.
     */
    private UUID groupPathGroupId;
    private BlockPos groupPathTargetPos;
    /**
     * Navigation path as read at the end of the last tick; stopReturnToHomeNavigation compares it
     * by identity.
     */
    private Path ownedPath;

    public ReturnToHomeGoal(BaseCombatEntity mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        // Only MOVE is claimed, so look and targeting goals can still run while the unit walks
        // home.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The start threshold is the arrival distance plus one block, widened for surface ships by
        // half their width with a minimum of one. For example, a ship 6 wide with arrival distance
        // 2 gets 2+1+3=6. canContinueToUse leaves out the width term, so a ship already inside the
        // wider radius does not start, but a running goal keeps going until the tighter radius.
        double arriveDistance = mob.getArrivalDistance() + 1.0D;
        if (mob.getNavigation() instanceof SurfaceShipNavigation) {
            arriveDistance += Math.max(1.0D, mob.getBbWidth() * 0.5D);
        }
        return this.canReturnHome() && !this.hasReachedHome(arriveDistance);
    }

    @Override
    public boolean canContinueToUse() {
        return this.canReturnHome() && !this.hasReachedHome(mob.getArrivalDistance() + 1.0D);
    }

    private boolean canReturnHome() {
        // Each failing check here both blocks a start and ends a running goal through
        // canContinueToUse.
        if (!mob.canExecuteCrewDependentLogic() || !mob.allowsAutomaticReturnToHome()) {
            return false;
        }
        if (CombatSurfaceOrders.home(mob) == null) {
            return false;
        }
        // 目标丢失后的静默期内不返航。
        if (mob.shouldPauseCombatMovementAfterTargetLoss()) {
            return false;
        }
        if (mob.shouldIgnoreHomePosition()) {
            return false;
        }
        // A pending position attack or passenger unload takes priority over going home.
        if (mob instanceof PositionAttackable posMob && posMob.hasPositionTarget()) {
            return false;
        }
        if (mob instanceof UnloadPassengerable loadMob && loadMob.hasUnloadTarget()) {
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        // Reset before the first tick so that stop cannot mistake an earlier navigator path for
        // one this goal issued.
        this.ownedPath = null;
        mob.setReturningHomeMovement(true);
        this.refreshGroupPathRegistration();
    }

    @Override
    public void tick() {
        // These settings can change while the goal runs, so tick stops navigation itself at once
        // rather than waiting for canContinueToUse.
        if (!mob.allowsAutomaticReturnToHome()) {
            this.stopReturnToHomeNavigation();
            return;
        }
        if (mob.shouldPauseCombatMovementAfterTargetLoss()) {
            this.stopReturnToHomeNavigation();
            return;
        }

        double arriveDistance = mob.getArrivalDistance() + 1.0D;
        if (this.hasReachedHome(arriveDistance)) {
            this.stopReturnToHomeNavigation();
            return;
        }

        mob.setReturningHomeMovement(true);
        // When moveHomeIfNaval returns true it has handled the movement, so any group registration
        // is dropped and no land path is issued.
        if (CombatSurfaceOrders.moveHomeIfNaval(mob, this.speed)) {
            this.unregisterGroupPath();
            return;
        }
        this.refreshGroupPathRegistration();
        // updateGroupPath returns false when there is no group or assignment, or when the group
        // path could not be built; in that case the unit paths straight to home.
        if (!this.updateGroupPath()) {
            BlockPos homePosition = mob.getHomePosition();
            if (homePosition != null) {
                PathfindingUtil.moveTo(mob, homePosition, this.speed, null);
            }
        }
        // Captured after every branch so that stop can tell whether the navigator still holds this
        // goal's path.
        this.ownedPath = mob.getNavigation().getPath();
    }

    private void refreshGroupPathRegistration() {
        // 返航目标相同的单位分到同一路径组。
        BlockPos homePosition = mob.getHomePosition();
        CombatSurfaceTarget source = CombatSurfaceTarget.capture(mob);
        // Grouping needs a home and a server level. Non-galley units also need a captured surface
        // target that is not naval and no navy home anchor; galleys skip that middle test.
        if (homePosition == null
                || !(mob instanceof AbstractGalleyEntity)
                        && (source == null || source.isNaval() || mob.getNavyHomeAnchor() != null)
                || !(mob.level() instanceof ServerLevel serverLevel)) {
            this.unregisterGroupPath();
            return;
        }

        UUID nextGroupId = this.createReturnHomeGroupId(homePosition);
        // The same group id and target means the unit is already registered, so the per-tick call
        // does nothing.
        if (nextGroupId.equals(this.groupPathGroupId) && homePosition.equals(this.groupPathTargetPos)) {
            return;
        }

        // The old group is left before joining the new one so the manager never keeps this unit in
        // two groups.
        this.unregisterGroupPath();
        this.groupPathGroupId = nextGroupId;
        this.groupPathTargetPos = homePosition;
        GroupPathingManager.get(serverLevel)
                .registerEntity(this.groupPathGroupId, this.groupPathTargetPos, mob);
    }

    // 按主人和家位置生成稳定的组 ID。
    private UUID createReturnHomeGroupId(BlockPos homePosition) {
        UUID ownerUUID = mob.getOwnerUUID();
        String owner = ownerUUID == null ? "none" : ownerUUID.toString();
        // A name-based UUID makes every unit with the same owner and the same home block land in
        // the same group; units with no owner all share the "none" key.
        String raw = "return_home:" + owner + ":" + homePosition.asLong();
        return UUID.nameUUIDFromBytes(raw.getBytes(StandardCharsets.UTF_8));
    }

    private boolean updateGroupPath() {
        if (this.groupPathGroupId == null || this.groupPathTargetPos == null) {
            return false;
        }
        if (!(mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        GroupPathingManager manager = GroupPathingManager.get(serverLevel);
        GroupPathingManager.PathAssignment assignment =
                manager.getAssignment(this.groupPathGroupId, mob.getUUID());
        if (assignment == null) {
            return false;
        }
        // Connecting phase: the unit walks to the group path's connect node and switches to
        // following once it is on or near that node.
        if (assignment.isConnecting()) {
            BlockPos connectNode = assignment.getConnectNode();
            if (mob.getPathingPositionTarget().blockPosition().equals(connectNode) || assignment.isNearConnectNode(mob)) {
                assignment.markFollowing();
                this.clearOwnedPathingTasks();
                return true;
            }

            // The connect move is re-issued when it was never issued or when the navigator's path
            // no longer ends at the connect node, for example after another goal replaced it.
            boolean shouldIssueConnect = !assignment.isConnectIssued();
            if (!shouldIssueConnect) {
                Path navigationPath = mob.getNavigation().getPath();
                BlockPos currentTarget = navigationPath != null && navigationPath.getEndNode() != null
                        ? navigationPath.getEndNode().asBlockPos()
                        : null;
                if (currentTarget == null || !connectNode.equals(currentTarget)) {
                    shouldIssueConnect = true;
                }
            }

            if (shouldIssueConnect) {
                // Navigation, movement state and queued tasks are cleared first so that the strict
                // move to the node is not overridden.
                mob.getNavigation().stop();
                PathfindingUtil.clearMovement(mob);
                this.clearOwnedPathingTasks();
                PathfindingUtil.moveToWithRangeStrict(mob, connectNode, this.speed, assignment.getConnectRange(), null);
                assignment.markConnectIssued(serverLevel.getGameTime());
            } else if (assignment.shouldRetryConnect(serverLevel.getGameTime())) {
                if (mob.getNavigation().isDone()) {
                    assignment.resetConnectIssued();
                }
            }
            return true;
        }

        if (assignment.isFollowing()) {
            // 接近返航目标时不再使已下发的组路径失效。
            double groupPathRange = Math.max(2.0D, Math.min(assignment.getConnectRange(), 4.0D));
            assignment.updateProgress(mob, groupPathRange);
            if (assignment.isFollowIssued()) {
                Path currentPath = mob.getNavigation().getPath();
                Path issuedPath = assignment.getLastIssuedPath();
                boolean nearReturnHomeTarget = this.isNearGroupPathTarget(Math.max(2.0D, mob.getDefaultArrivalDistance()));
                // The follow path counts as lost when the navigator no longer holds the exact
                // issued Path object. Near the target this check is skipped, so finishing or
                // swapping the path there does not force a re-issue.
                if (!nearReturnHomeTarget && (issuedPath == null || currentPath == null || currentPath != issuedPath)) {
                    assignment.invalidateFollowIssued();
                }
            }
            if (!assignment.isFollowIssued()) {
                mob.getNavigation().stop();
                PathfindingUtil.clearMovement(mob);
                this.clearOwnedPathingTasks();
                Path path = assignment.createPath(mob);
                // If the group cannot supply a path, the assignment is abandoned and false lets
                // tick path directly home.
                if (path == null) {
                    assignment.abandon();
                    return false;
                }
                mob.getNavigation().moveTo(path, this.speed);
                Path appliedPath = mob.getNavigation().getPath();
                // The navigator's own path is stored when present, because the identity check
                // above compares against it.
                assignment.markFollowIssued(serverLevel.getGameTime(), appliedPath != null ? appliedPath : path);
            } else if (assignment.shouldRetryFollow(serverLevel.getGameTime())) {
                if (mob.getNavigation().isDone()) {
                    assignment.resetFollowIssued();
                }
            }
            return true;
        }

        // An assignment that is neither connecting nor following gives no group guidance.
        return false;
    }

    private boolean isNearGroupPathTarget(double range) {
        if (this.groupPathTargetPos == null) {
            return false;
        }
        Vec3 pos = SableEntityRotationCompat.getEntityPositionInTargetSpace(
                mob.getPathingPositionTarget(), this.groupPathTargetPos);
        // Offsets from the centre of the group target block, measured in the target's coordinate
        // space and compared squared to avoid a square root.
        double dx = pos.x - (this.groupPathTargetPos.getX() + 0.5D);
        double dy = pos.y - (this.groupPathTargetPos.getY() + 0.5D);
        double dz = pos.z - (this.groupPathTargetPos.getZ() + 0.5D);
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    // 判断是否已到达家位置；有海军家锚时按投影点判断，否则不在同一表面时不算到达。
    private boolean hasReachedHome(double arriveDistance) {
        CombatSurfaceTarget source = CombatSurfaceTarget.capture(mob);
        // 桨帆船总视为与家处在同一表面。
        boolean sameHomeSurface = mob instanceof AbstractGalleyEntity
                || (source != null && source.sameSurface(CombatSurfaceOrders.home(mob)));
        // With a navy home anchor, arrival is measured from the deck body entity. On the same
        // surface it measures to the anchor projected onto that surface; otherwise it measures to
        // a hull-seam point between the unit's current anchor and the home anchor. A null
        // projection counts as not arrived.
        if (mob.getNavyHomeAnchor() != null) {
            Entity bodyEntity = DeckTraversal.body(mob);
            Vec3 projectedHome = sameHomeSurface
                    ? NavySurfaceQuery.project(bodyEntity, mob.getNavyHomeAnchor())
                    : NavyTargetArrival.projectHullSeam(
                            bodyEntity, source == null ? null : source.anchor(), mob.getNavyHomeAnchor());
            return projectedHome != null
                    && bodyEntity.position().distanceToSqr(projectedHome) <= arriveDistance * arriveDistance;
        }
        // Without a navy anchor, a non-galley unit on a different surface from home never counts
        // as arrived, however close it is.
        if (!sameHomeSurface) {
            return false;
        }
        BlockPos canonicalHome = mob.getHomePosition();
        if (canonicalHome == null) {
            return false;
        }
        // 陆地返航按导航目标所在方块柱和高度差判断到达。
        double columnArriveDistance = Math.max(arriveDistance, 0.1D);
        // Home is resolved to the navigation target block, and that block is the one tested rather
        // than the raw home position.
        BlockPos anchorPos = mob.resolveNavigationTarget(canonicalHome);
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(
                mob.getPathingPositionTarget(), anchorPos);
        return this.isPositionWithinHomePosition(currentPos, anchorPos, columnArriveDistance);
    }

    private boolean isPositionWithinHomeColumn(Vec3 currentPos, BlockPos homePosition, double arriveDistance) {
        if (homePosition == null || currentPos == null) {
            return false;
        }

        double minX = homePosition.getX();
        double maxX = homePosition.getX() + 1.0D;
        double minZ = homePosition.getZ();
        double maxZ = homePosition.getZ() + 1.0D;

        // Horizontal distance to the nearest point of the block's 1×1 column, or zero inside it;
        // for example x=10.5 against block x 12 gives 1.5.
        double distanceX = currentPos.x < minX ? minX - currentPos.x : currentPos.x > maxX ? currentPos.x - maxX : 0.0D;
        double distanceZ = currentPos.z < minZ ? minZ - currentPos.z : currentPos.z > maxZ ? currentPos.z - maxZ : 0.0D;
        return distanceX * distanceX + distanceZ * distanceZ <= arriveDistance * arriveDistance;
    }

    private boolean isPositionWithinHomePosition(Vec3 currentPos, BlockPos homePosition, double arriveDistance) {
        if (!this.isPositionWithinHomeColumn(currentPos, homePosition, arriveDistance)) {
            return false;
        }

        // The vertical tolerance is fixed at one block from the block centre whatever
        // arriveDistance is; for example home y 64 accepts y from 63.5 to 65.5.
        double homeY = homePosition.getY() + 0.5D;
        double verticalArriveDistance = 1.0D;
        return Math.abs(currentPos.y - homeY) <= verticalArriveDistance;
    }

    private void clearOwnedPathingTasks() {
        PathingTaskManagerRegistry.getInstance()
                .getTaskManager(mob.getOwnerUUID())
                .clearTasksForEntity(mob);
    }

    private void unregisterGroupPath() {
        // The manager is only reached on the server, but the local fields are cleared either way.
        if (this.groupPathGroupId != null && mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(this.groupPathGroupId, mob.getUUID());
        }
        this.groupPathGroupId = null;
        this.groupPathTargetPos = null;
    }

    @Override
    public void stop() {
        this.stopReturnToHomeNavigation();
    }

    private void stopReturnToHomeNavigation() {
        mob.setReturningHomeMovement(false);
        // Movement is cleared only when no commanded or queued goal exists, so a command that has
        // taken over keeps its movement.
        if (mob.getCurrentCommandedGoal() == null && mob.getGoalQueue().isEmpty()) {
            CombatSurfaceOrders.stopOwnedPoint(mob);
            // 只停止由本目标发出的路径。
            if (this.ownedPath != null
                    && this.ownedPath == mob.getNavigation().getPath()) {
                mob.getNavigation().stop();
            }
            mob.stopCrossDomainMovement();
            PathfindingUtil.clearMovement(mob);
            this.clearOwnedPathingTasks();
        }
        // ownedPath is always reset and the group always left, even when movement was left alone.
        this.ownedPath = null;
        this.unregisterGroupPath();
    }
}
