/*
 * Runs a bounded local ground path search through the standard PathFinder and remembers failed
 * attempts, so the same mob does not repeat them every tick. Each findPath call runs inside
 * ReturnableGround.duringLocalSearch and a LOCAL PathingBudget scope. The Evaluator charges that
 * scope for each expanded node, counts expansions and records them into a PathSearchTrace. When a
 * search cannot reach its targets and makes too little progress, the instance sleeps behind an
 * ExhaustedPathResult watch over the surrounding terrain. refresh drops that state once the mob
 * stands on a new origin, the watch turns invalid or the mob's pathing profile changes, and paused
 * and deferred let callers skip searches in the meantime.
 */
package minelio.hundred_years_war.main.entity.navigation;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPolicy;
import minelio.hundred_years_war.main.entity.pathing.PathSearchTrace;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;

final class LocalGroundPathfinder extends PathFinder {
    private final Evaluator evaluator;
    private final int perQueryLimit;
    /**
     * Non-null only after a search on a ServerLevel. It owns the terrain dependency set held in
     * reads and is closed in reset.
     */
    private ExhaustedPathResult watch;
    private PathTerrainDependencies reads;

    /**
     * Node evaluator whose per-search fields are set by findLocalPath before the search and
     * cleared again in its finally block.
     */
    static final class Evaluator extends LadderAwareNodeEvaluator {
        private PathSearchTrace trace;
        private int expanded;
        private boolean prepared;
        private PathingBudget.Scope work;
        private long cost;

        @Override
        public void prepare(PathNavigationRegion cache, Mob mob) {
            super.prepare(cache, mob);
            prepared = true;
        }

        /**
         * Runs the superclass cleanup at most once per prepare, so a second call with no matching
         * prepare is ignored. findLocalPath always calls done in its finally block.
         */
        @Override
        public void done() {
            if (!prepared) {
                return;
            }
            prepared = false;
            super.done();
        }

        @Override
        public int getNeighbors(Node[] children, Node extending) {
            if (work != null) {
                work.charge(1, cost);
            }
            int size = super.getNeighbors(children, extending);
            expanded++;
            if (trace != null) {
                trace.sync();
                trace.record(extending.asBlockPos());
            }
            return size;
        }
    }
    private Set<BlockPos> requestTargets = Set.of();
    private Object profile;
    private float requestRange;
    private int requestReach;
    private int attempted;
    private boolean sleeping;
    private long nextAttempt;
    private long nextConditionCheck;
    /**
     * Holds the closest any end node of the current request has come to the target, together with
     * the origin of that search. Both are used to decide when attempts count as fresh progress.
     */
    private double bestDistance = Double.POSITIVE_INFINITY;
    private BlockPos bestOrigin;

    /**
     * Matches loosely and only while sleeping: any remembered target in the same column and within
     * one block vertically counts.
     */
    boolean paused(Mob mob, BlockPos target) {
        refresh(mob);
        return target != null && sleeping && requestTargets.stream().anyMatch(p ->
                p.getX() == target.getX() && p.getZ() == target.getZ()
                        && Math.abs(p.getY() - target.getY()) <= 1);
    }

    private List<BaseCombatEntity> members(Mob mob) {
        return mob instanceof BaseCombatEntity unit ? List.of(unit) : List.of();
    }

    // Combat units may take their collision size from another entity; otherwise the mob itself.
    private Entity body(Mob mob) {
        Entity body = mob instanceof BaseCombatEntity unit
                ? unit.getCollisionSizeTarget()
                : mob;
        return body == null ? mob : body;
    }

    /**
     * Snapshot of everything that shapes a search result: body size, step and fall limits, door
     * and float abilities, the march constraint and every path malus. A change in any of them
     * invalidates a sleeping result.
     */
    private Object profile(Mob mob) {
        return List.of(
                body(mob).getBbWidth(), body(mob).getBbHeight(), mob.maxUpStep(),
                mob.getMaxFallDistance(), evaluator.canOpenDoors(), evaluator.canPassDoors(),
                evaluator.canFloat(), evaluator.canWalkOverFences(),
                true,
                Optional.ofNullable(MarchFollowConstraint.profile(mob)),
                Arrays.stream(PathType.values()).map(mob::getPathfindingMalus).toList()
        );
    }

    /**
     * Keeps the remembered result while the watch is valid and the mob has no new origin,
     * rechecking profile and members at most once every 20 game ticks. In every other case it
     * clears all state through reset.
     */
    private void refresh(Mob mob) {
        if (watch == null) {
            return;
        }
        if (watch.valid() && !watch.hasNewOrigin(mob.blockPosition())) {
            var level = mob.level();
            if (level.getGameTime() < nextConditionCheck) {
                return;
            }
            nextConditionCheck = level.getGameTime() + 20L;
            if (Objects.equals(profile, profile(mob)) && watch.validFor(members(mob))) {
                return;
            }
        }
        reset();
    }

    private void reset() {
        if (watch != null) {
            watch.close();
            watch = null;
        }
        reads = null;
        sleeping = false;
        attempted = 0;
        nextAttempt = 0L;
        bestDistance = Double.POSITIVE_INFINITY;
        bestOrigin = null;
    }

    /**
     * Requires an exact match on targets, range and node limit, unlike the column-based overload.
     */
    boolean paused(Mob mob, Set<BlockPos> targets, float range, int reach) {
        refresh(mob);
        return sleeping && requestTargets.equals(targets)
                && requestRange == range && requestReach == reach;
    }

    /**
     * True within 20 ticks of the last attempt for the same targets while not sleeping, so callers
     * can throttle retries.
     */
    boolean deferred(Mob mob, Set<BlockPos> targets) {
        refresh(mob);
        return requestTargets.equals(targets) && !sleeping
                && mob.level().getGameTime() < nextAttempt;
    }

    LocalGroundPathfinder(Evaluator evaluator, int maxVisitedNodes) {
        super(evaluator, maxVisitedNodes);
        this.evaluator = evaluator;
        this.perQueryLimit = maxVisitedNodes;
    }

    @Override
    public Path findPath(
            PathNavigationRegion cache,
            Mob mob, Set<BlockPos> targets, float range, int maxVisitedNodes, float maxRange) {
        // The caller's range is replaced by 8, so requestRange always records 8 for searches made
        // through this entry point.
        return ReturnableGround.duringLocalSearch(mob, () -> findLocalPath(
                cache, mob, targets, 8f, maxVisitedNodes, maxRange));
    }

    private Path findLocalPath(
            PathNavigationRegion cache,
            Mob mob, Set<BlockPos> targets, float range, int maxVisitedNodes, float maxRange) {
        if (targets.isEmpty()) {
            return null;
        }
        refresh(mob);
        // A different target set, range or node limit starts a new request, discarding sleep
        // state, the attempt count and the best distance.
        if (!requestTargets.equals(targets) || requestRange != range
                || requestReach != maxVisitedNodes) {
            reset();
        }
        requestTargets = Set.copyOf(targets);
        requestRange = range;
        requestReach = maxVisitedNodes;
        profile = profile(mob);
        // A sleeping request returns null without searching until refresh or a changed request
        // wakes it.
        if (sleeping) {
            return null;
        }
        // Aims at the nearest target by squared distance. The targets are known to be non-empty
        // here, so orElseThrow cannot fire.
        var target = targets.stream()
                .min(Comparator.comparingDouble(p -> p.distSqr(mob.blockPosition())))
                .orElseThrow();
        var origin = mob.blockPosition();
        // The watched box reaches eight blocks past the range; with range 8 that gives a radius of
        // 16 around the origin.
        int radius = (int) Math.ceil(range) + 8;
        if (watch == null && mob.level() instanceof ServerLevel level) {
            reads = new PathTerrainDependencies();
            watch = new ExhaustedPathResult(level, new AABB(origin).inflate(radius),
                    (int) Math.ceil(body(mob).getBbWidth()), origin, members(mob), reads);
            watch.ownedBy(mob);
        }
        evaluator.observeTerrainReads(reads);
        // Set before the search, so deferred throttles retries even if the search throws.
        nextAttempt = mob.level().getGameTime() + 20L;
        var trace = new PathSearchTrace(mob.level(), mob.getUUID(), "ground-local",
                mob.position(), Vec3.atBottomCenterOf(target),
                () -> List.of(origin.offset(-radius, 1, -radius),
                        origin.offset(radius + 1, 1, radius + 1)),
                evaluator::searchFootprint);
        evaluator.trace = trace;
        evaluator.expanded = 0;
        evaluator.cost = PathSearchPolicy.nodeCost(body(mob).getBbWidth(),
                body(mob).getBbHeight());
        Path path = null;
        try (var scope = PathingBudget.open(mob.level(), PathingBudget.Lane.LOCAL)) {
            evaluator.work = scope;
            path = super.findPath(cache, mob, targets, range, maxVisitedNodes, maxRange);
            attempted += evaluator.expanded;
            // Progress means the end node is at least 2 blocks closer to the target than the
            // origin was; for example, an origin 20 away and an end 17 away give 3.
            boolean progress = path != null && path.getEndNode() != null
                    && Math.sqrt(origin.distSqr(target))
                            - Math.sqrt(path.getEndNode().asBlockPos().distSqr(target)) >= 2;
            double after = path == null || path.getEndNode() == null
                    ? Double.POSITIVE_INFINITY
                    : Math.sqrt(path.getEndNode().asBlockPos().distSqr(target));
            // When this search starts at least 2 blocks (squared distance 4) from the previous
            // best origin and improves the best distance by more than 2, the attempt total
            // restarts from this search's expansions alone.
            if (progress && after + 2 < bestDistance && bestOrigin != null
                    && origin.distSqr(bestOrigin) >= 4) {
                attempted = evaluator.expanded;
            }
            if (after < bestDistance) {
                bestDistance = after;
                bestOrigin = origin;
            }
            // A bounded segment made progress while the target still lies beyond range, so the
            // partial path is accepted as a step rather than treated as exhaustion.
            boolean boundedSegment = progress && origin.distSqr(target) > range * range;
            // A reachable path clears all memory. Otherwise the request sleeps once 1024 nodes
            // have been spent across attempts, or at once when this search produced no bounded
            // segment. The finish flag tells whether this search stopped before using its node
            // allowance scaled by maxRange.
            if (path != null && path.canReach()) {
                reset();
            } else if (watch != null && watch.valid()
                    && (attempted >= 1024 || !boundedSegment)) {
                sleeping = true;
                watch.watchGroundShips();
                watch.retainUntilChanged();
                watch.finish(evaluator.expanded < (int) (perQueryLimit * maxRange));
            }
            return path;
        } finally {
            trace.finish(path != null && path.canReach()
                    ? "target" : "local_finished", evaluator.expanded, 0);
            evaluator.trace = null;
            evaluator.work = null;
            evaluator.observeTerrainReads(null);
            evaluator.done();
        }
    }
}
