/*
 * Walks a unit around its patrol route. The route is the unit's navy patrol anchors when it has
 * any, otherwise its ground patrol points; both lists belong to the unit and are filled by patrol
 * orders, so the goal only keeps the index of the point it is heading for. At each point the unit
 * waits waitTicks before it sets off for the next one, and after the last point it starts again at
 * the first. Like ReturnToHomeGoal, patrolling needs crew and yields while a command runs, during
 * the pause after a lost target and while a position attack or an unload is pending; targets that
 * need naval movement go through CombatSurfaceOrders, the rest through PathfindingUtil.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class PatrolGoal extends Goal {
    private final BaseCombatEntity mob;
    private final double speed;
    /**
     * Ticks spent at each point before moving on; 40 is two seconds.
     */
    private final int waitTicks;
    private int pointIndex;
    /**
     * Counts down while the unit stands at a point; zero means it is on its way.
     */
    private int waitRemaining;
    /**
     * Path this goal last left on the navigator, so stopping never cancels another goal's path.
     */
    private Path ownedPath;

    public PatrolGoal(BaseCombatEntity mob, double speed, int waitTicks) {
        this.mob = mob;
        this.speed = speed;
        this.waitTicks = Math.max(0, waitTicks);
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return canPatrol();
    }

    @Override
    public boolean canContinueToUse() {
        return canPatrol();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private boolean canPatrol() {
        if (mob.getPatrolPoints().isEmpty() && mob.getNavyPatrolPoints().isEmpty()) {
            return false;
        }
        if (!mob.canExecuteCrewDependentLogic() || mob.commandHold()) {
            return false;
        }
        // A running or queued order comes first; the patrol resumes once the queue is empty.
        if (mob.getCurrentCommandedGoal() != null || !mob.getGoalQueue().isEmpty()) {
            return false;
        }
        if (mob.shouldPauseCombatMovementAfterTargetLoss()) {
            return false;
        }
        if (mob instanceof PositionAttackable attacker && attacker.hasPositionTarget()) {
            return false;
        }
        return !(mob instanceof UnloadPassengerable unloader && unloader.hasUnloadTarget());
    }

    @Override
    public void start() {
        this.ownedPath = null;
        this.waitRemaining = 0;
        // The route may have shrunk while the goal was idle.
        int size = routeSize();
        this.pointIndex = size == 0 ? 0 : this.pointIndex % size;
    }

    @Override
    public void tick() {
        int size = routeSize();
        if (size == 0) {
            return;
        }
        if (pointIndex >= size) {
            pointIndex = 0;
        }
        if (waitRemaining > 0) {
            // Counting down at the point; the next point is taken when the wait ends.
            if (--waitRemaining == 0) {
                pointIndex = (pointIndex + 1) % size;
            }
            return;
        }
        if (hasReachedCurrentPoint()) {
            stopOwnedMovement();
            waitRemaining = Math.max(1, waitTicks);
            return;
        }
        moveToCurrentPoint();
        this.ownedPath = mob.getNavigation().getPath();
    }

    private int routeSize() {
        List<NavyAnchor> navyPoints = mob.getNavyPatrolPoints();
        return navyPoints.isEmpty() ? mob.getPatrolPoints().size() : navyPoints.size();
    }

    private void moveToCurrentPoint() {
        List<NavyAnchor> navyPoints = mob.getNavyPatrolPoints();
        if (!navyPoints.isEmpty()) {
            NavyAnchor anchor = navyPoints.get(pointIndex);
            // Galleys sail with their own navigation; crews that need a deck route use the naval
            // movement, and a shore anchor that needs none is walked to like a ground point.
            if (!(mob instanceof AbstractGalleyEntity)
                    && CombatSurfaceOrders.movePointIfNaval(mob, CombatSurfaceTarget.anchored(anchor), speed)) {
                return;
            }
            Vec3 world = anchor.world(mob.level());
            if (world != null) {
                PathfindingUtil.moveTo(mob, BlockPos.containing(world), speed, null);
            }
            return;
        }
        BlockPos point = mob.getPatrolPoints().get(pointIndex);
        if (CombatSurfaceOrders.movePointIfNaval(mob, CombatSurfaceTarget.ground(point), speed)) {
            return;
        }
        PathfindingUtil.moveTo(mob, point, speed, null);
    }

    private boolean hasReachedCurrentPoint() {
        double arriveDistance = mob.getArrivalDistance() + 1.0D;
        List<NavyAnchor> navyPoints = mob.getNavyPatrolPoints();
        if (!navyPoints.isEmpty()) {
            NavyAnchor anchor = navyPoints.get(pointIndex);
            if (mob instanceof AbstractGalleyEntity) {
                // Ships count as arrived within half their width more, as in ReturnToHomeGoal.
                Vec3 world = anchor.world(mob.level());
                double shipDistance = arriveDistance + Math.max(1.0D, mob.getBbWidth() * 0.5D);
                return world != null && mob.position().subtract(world).horizontalDistanceSqr()
                        <= shipDistance * shipDistance;
            }
            Entity body = DeckTraversal.body(mob);
            Vec3 projected = NavySurfaceQuery.project(body, anchor);
            return projected != null && body.position().distanceToSqr(projected) <= arriveDistance * arriveDistance;
        }
        BlockPos anchorPos = mob.resolveNavigationTarget(mob.getPatrolPoints().get(pointIndex));
        if (anchorPos == null) {
            return false;
        }
        Vec3 current = SableEntityRotationCompat.getEntityPositionInTargetSpace(
                mob.getPathingPositionTarget(), anchorPos);
        double dx = current.x - (anchorPos.getX() + 0.5D);
        double dz = current.z - (anchorPos.getZ() + 0.5D);
        // One and a half blocks of height difference still count, so a point on a slab or stair
        // is reached from the block beside it.
        return dx * dx + dz * dz <= arriveDistance * arriveDistance
                && Math.abs(current.y - (anchorPos.getY() + 0.5D)) <= 1.5D;
    }

    @Override
    public void stop() {
        stopOwnedMovement();
        this.waitRemaining = 0;
    }

    private void stopOwnedMovement() {
        CombatSurfaceOrders.stopOwnedPoint(mob);
        if (this.ownedPath != null && this.ownedPath == mob.getNavigation().getPath()) {
            mob.getNavigation().stop();
        }
        PathfindingUtil.clearMovement(mob);
        this.ownedPath = null;
    }
}
