// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation: asks the PathFinder for a path (none when its search fails), then steers the mob's MoveControl node by node with vanilla's waypoint and stuck rules.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected Vec3i timeoutCachedNode = Vec3i.ZERO;
    protected long timeoutTimer;
    protected long lastTimeoutCheck;
    protected double timeoutLimit;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean hasDelayedRecomputation;
    protected long timeLastRecompute;
    protected NodeEvaluator nodeEvaluator;
    private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;
    private final PathFinder pathFinder;
    private boolean isStuck;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        int maxVisited = Mth.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0D);
        this.pathFinder = createPathFinder(maxVisited);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);
    protected abstract Vec3 getTempMobPos();
    protected abstract boolean canUpdatePath();

    public void setMaxVisitedNodesMultiplier(float multiplier) { maxVisitedNodesMultiplier = multiplier; }
    public BlockPos getTargetPos() { return targetPos; }
    public void setSpeedModifier(double speed) { speedModifier = speed; }
    public Path getPath() { return path; }
    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }
    public void setCanFloat(boolean canFloat) { nodeEvaluator.setCanFloat(canFloat); }
    public boolean canFloat() { return nodeEvaluator.canFloat(); }
    public boolean isStuck() { return isStuck; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { path = null; }

    public void recomputePath() {
        if (level.getGameTime() - timeLastRecompute > 20L) {
            if (targetPos != null) {
                path = null;
                path = createPath(targetPos, reachRange);
                timeLastRecompute = level.getGameTime();
                hasDelayedRecomputation = false;
            }
        } else {
            hasDelayedRecomputation = true;
        }
    }

    public final Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    public Path createPath(Stream<BlockPos> targets, int accuracy) { return createPath(targets.collect(Collectors.toSet()), 8, false, accuracy); }
    public Path createPath(Set<BlockPos> targets, int accuracy) { return createPath(targets, 8, false, accuracy); }
    public Path createPath(BlockPos pos, int accuracy) { return createPath(Set.of(pos), 8, false, accuracy); }
    public Path createPath(BlockPos pos, int regionOffset, int accuracy) { return createPath(Set.of(pos), 8, false, regionOffset, accuracy); }
    public Path createPath(Entity entity, int accuracy) { return createPath(Set.of(entity.blockPosition()), 16, true, accuracy); }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return createPath(targets, regionOffset, offsetUpward, accuracy, (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || mob.getY() < level.getMinBuildHeight() || !canUpdatePath()) return null;
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        BlockPos from = offsetUpward ? mob.blockPosition().above() : mob.blockPosition();
        int i = (int) (followRange + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(level, from.offset(-i, -i, -i), from.offset(i, i, i));
        Path found = pathFinder.findPath(region, mob, targets, followRange, accuracy, maxVisitedNodesMultiplier);
        if (found != null && found.getTarget() != null) {
            targetPos = found.getTarget();
            reachRange = accuracy;
            resetStuckTimeout();
        }
        return found;
    }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveTo(createPath(x, y, z, accuracy), speed); }

    public boolean moveTo(Entity entity, double speed) {
        Path found = createPath(entity, 1);
        return found != null && moveTo(found, speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        if (!newPath.sameAs(path)) path = newPath;
        if (isDone()) return false;
        trimPath();
        if (path.getNodeCount() <= 0) return false;
        speedModifier = speed;
        Vec3 pos = getTempMobPos();
        lastStuckCheck = tick;
        lastStuckCheckPos = pos;
        return true;
    }

    public void tick() {
        tick++;
        if (hasDelayedRecomputation) recomputePath();
        if (isDone()) return;
        if (canUpdatePath()) {
            followThePath();
        } else if (path != null && !path.isDone()) {
            Vec3 pos = getTempMobPos();
            Vec3 next = path.getNextEntityPos(mob);
            if (pos.y > next.y && !mob.onGround() && Mth.floor(pos.x) == Mth.floor(next.x) && Mth.floor(pos.z) == Mth.floor(next.z)) path.advance();
        }
        if (!isDone()) {
            Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, getGroundY(next), next.z, speedModifier);
        }
    }

    protected double getGroundY(Vec3 pos) {
        BlockPos blockPos = BlockPos.containing(pos);
        return level.getBlockState(blockPos.below()).isAir() ? pos.y : WalkNodeEvaluator.getFloorLevel(level, blockPos);
    }

    protected void followThePath() {
        Vec3 pos = getTempMobPos();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        Vec3i next = path.getNextNodePos();
        double dx = Math.abs(mob.getX() - (next.getX() + 0.5D));
        double dy = Math.abs(mob.getY() - next.getY());
        double dz = Math.abs(mob.getZ() - (next.getZ() + 0.5D));
        boolean close = dx < maxDistanceToWaypoint && dz < maxDistanceToWaypoint && dy < 1.0D;
        if (close || canCutCorner(path.getNextNode().type) && shouldTargetNextNodeInDirection(pos)) path.advance();
        doStuckDetection(pos);
    }

    private boolean shouldTargetNextNodeInDirection(Vec3 pos) {
        if (path.getNextNodeIndex() + 1 >= path.getNodeCount()) return false;
        Vec3 next = Vec3.atBottomCenterOf(path.getNextNodePos());
        if (!pos.closerThan(next, 2.0D)) return false;
        Vec3 after = Vec3.atBottomCenterOf(path.getNodePos(path.getNextNodeIndex() + 1));
        Vec3 toAfter = after.subtract(next);
        Vec3 toPos = pos.subtract(next);
        return toAfter.dot(toPos) > 0.0D;
    }

    protected void doStuckDetection(Vec3 pos) {
        if (tick - lastStuckCheck > 100) {
            float speed = mob.getSpeed() >= 1.0F ? mob.getSpeed() : mob.getSpeed() * mob.getSpeed();
            float threshold = speed * 100.0F * 0.25F;
            if (pos.distanceToSqr(lastStuckCheckPos) < threshold * threshold) {
                isStuck = true;
                stop();
            } else {
                isStuck = false;
            }
            lastStuckCheck = tick;
            lastStuckCheckPos = pos;
        }
        if (path != null && !path.isDone()) {
            Vec3i next = path.getNextNodePos();
            long now = level.getGameTime();
            if (next.equals(timeoutCachedNode)) {
                timeoutTimer += now - lastTimeoutCheck;
            } else {
                timeoutCachedNode = next;
                double dist = pos.distanceTo(Vec3.atBottomCenterOf(timeoutCachedNode));
                timeoutLimit = mob.getSpeed() > 0.0F ? dist / mob.getSpeed() * 20.0D : 0.0D;
            }
            if (timeoutLimit > 0.0D && timeoutTimer > timeoutLimit * 3.0D) timeoutPath();
            lastTimeoutCheck = now;
        }
    }

    private void timeoutPath() {
        resetStuckTimeout();
        stop();
    }

    private void resetStuckTimeout() {
        timeoutCachedNode = Vec3i.ZERO;
        timeoutTimer = 0L;
        timeoutLimit = 0.0D;
        isStuck = false;
    }

    /**
     * Empty here; Minecraft's trimPath lifts path nodes that lie in cauldrons by one block.
     */
    protected void trimPath() {
    }

    protected boolean canMoveDirectly(Vec3 from, Vec3 to) { return false; }

    public boolean canCutCorner(PathType type) {
        return type != PathType.DANGER_FIRE && type != PathType.DANGER_OTHER && type != PathType.WALKABLE_DOOR;
    }

    public boolean isStableDestination(BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isSolidRender(level, below);
    }

    public boolean shouldRecomputePath(BlockPos pos) {
        if (hasDelayedRecomputation || path == null || path.isDone() || path.getNodeCount() == 0) return false;
        Node end = path.getEndNode();
        Vec3 mid = new Vec3((end.x + mob.getX()) / 2.0D, (end.y + mob.getY()) / 2.0D, (end.z + mob.getZ()) / 2.0D);
        double reach = path.getNodeCount() - path.getNextNodeIndex();
        return pos.distToCenterSqr(mid.x, mid.y, mid.z) < reach * reach;
    }
}
