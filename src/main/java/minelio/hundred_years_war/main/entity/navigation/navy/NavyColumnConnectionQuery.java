/*
 * Turns a connection plan's candidates into one reachable block target for a ship, spending the
 * level's surface pathing budget and checking each candidate with a placement query. The plan
 * inputs and the ship's position are remembered along with rejection progress. Repeated calls with
 * the same inputs therefore resume where the last call stopped instead of retrying rejected
 * candidates. Terrain reads from failed attempts are gathered into an exhausted-path record, and
 * that record's validity check clears the memory. On success the reached point is handed to the
 * connection and the cache is closed.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;

/** Finds a reachable connection candidate for a column ship and caches failures until the terrain changes. */
public final class NavyColumnConnectionQuery implements AutoCloseable {
    /**
     * Holds either a block target or a waiting reason saying why none was chosen this call; every
     * return here fills exactly one of them.
     */
    public record Result(BlockPos target, String waiting) {}

    private final NavyColumnConnectionAttempts attempts = new NavyColumnConnectionAttempts();
    private ExhaustedPathResult failure;
    private Vec3 queriedFrom;
    private Vec3 queriedAhead;
    private Vec3 queriedNext;
    private double queriedGap;
    /**
     * Last target handed to the request consumer; it is re-sent at the start of each call until
     * close clears it.
     */
    private BlockPos waitingTarget;
    private List<NavyColumnConnection.Candidate> queriedCandidates;
    private PathTerrainDependencies failedReads;

    @Override
    public void close() {
        if (failure != null) {
            failure.close();
            failure = null;
        }
        waitingTarget = null;
        queriedCandidates = null;
        failedReads = null;
        attempts.reset(0);
    }

    /** Resolves the plan's candidates within the surface pathing budget of the ship's level. */
    public Result resolve(AbstractGalleyEntity ship, NavyColumnConnection connection,
            NavyColumnConnection.Plan plan, Vec3 ahead, double gap, Consumer<BlockPos> request) {
        if (waitingTarget != null) {
            request.accept(waitingTarget);
        }
        try (PathingBudget.Scope work = PathingBudget.open(ship.level(), PathingBudget.Lane.SURFACE)) {
            // Two units are taken up front, so a call that cannot afford even one candidate
            // returns before touching the cache.
            if (!work.take(2L)) {
                return new Result(null, "connection_budget");
            }
            return resolve(ship, connection, plan, ahead, gap, request, work);
        }
    }

    private Result resolve(AbstractGalleyEntity ship, NavyColumnConnection connection,
            NavyColumnConnection.Plan plan, Vec3 ahead, double gap,
            Consumer<BlockPos> request, PathingBudget.Scope work) {
        Vec3 from = ship.position();
        // A change to the ship's position, the ship ahead, the next sample, the gap or the
        // candidate list, or an invalid stored failure, discards earlier rejections. The rotation
        // then starts over for the new candidates.
        if (!from.equals(queriedFrom) || !ahead.equals(queriedAhead)
                || !plan.next().position().equals(queriedNext) || gap != queriedGap
                || !plan.candidates().equals(queriedCandidates)
                || failure != null && !failure.validFor(List.of(ship))) {
            close();
            queriedFrom = from;
            queriedAhead = ahead;
            queriedNext = plan.next().position();
            queriedGap = gap;
            queriedCandidates = plan.candidates();
            failedReads = new PathTerrainDependencies();
            attempts.reset(plan.candidates().size());
        }
        if (attempts.exhausted()) {
            return new Result(null, "connection_blocked");
        }
        SurfaceShipNavigation navigation = (SurfaceShipNavigation) ship.getNavigation();
        // Each candidate costs two budget units. Running short, waiting on loading, or a connect
        // search that stops for lack of budget defers the candidate, so the next call retries it
        // first instead of rejecting it.
        for (int tried = 0; tried < plan.candidates().size() && !attempts.exhausted(); tried++) {
            int index = attempts.next();
            if (!work.take(2L)) {
                attempts.defer(index);
                return new Result(null, "connection_budget");
            }
            NavyColumnConnection.Candidate candidate = plan.candidates().get(index);
            BlockPos target = BlockPos.containing(candidate.position());
            // Distance and safety are checked on the navigation's adjusted target for the block
            // rather than the raw candidate, since that is where the ship would be sent.
            Vec3 actualTarget = navigation.commandTargetPosition(target);
            double length = NavyColumnConnection.horizontalSquared(from, actualTarget);
            // Uses the same 3-to-8-block window that plan applies to reusable waypoints.
            if (length <= 9.0 || length > 64.0
                    || !NavyColumnConnection.safeSegment(from, actualTarget, ahead, gap)) {
                attempts.reject(index);
                continue;
            }
            waitingTarget = target;
            request.accept(target);
            PathTerrainDependencies reads = new PathTerrainDependencies();
            SurfaceShipNavigation.PlacementQuery query = navigation.placementQuery(reads);
            if (!query.loaded(from, target)) {
                attempts.defer(index);
                return new Result(null, "connection_loading");
            }
            Vec3 reached = query.connect(from, target, work);
            if (reached == null && !work.available()) {
                attempts.defer(index);
                return new Result(null, "connection_budget");
            }
            // Success needs the search to reach the adjusted target itself, within 1.0E-4 blocks
            // horizontally, by a safe straight segment. The returned block keeps the candidate's x
            // and z but takes its height from the reached point.
            if (reached != null
                    && !(NavyColumnConnection.horizontalSquared(reached, actualTarget) > 1.0E-8)
                    && NavyColumnConnection.safeSegment(from, reached, ahead, gap)) {
                connection.accepted(new NavyColumnConnection.Candidate(reached, candidate.side()));
                close();
                return new Result(new BlockPos(
                        target.getX(), (int) Math.floor(reached.y), target.getZ()), null);
            }
            // Failed reads are merged before rememberFailure, so the stored record watches every
            // block read by all failures so far.
            attempts.reject(index);
            failedReads.include(reads);
            rememberFailure(ship);
        }
        return new Result(null, "connection_blocked");
    }

    /**
     * Replaces any earlier record with one covering all accumulated reads, owned by the ship and
     * sized from its bounding width, with a minimum of 1.
     */
    private void rememberFailure(AbstractGalleyEntity ship) {
        if (failure != null) {
            failure.close();
        }
        PathTerrainDependencies watched = new PathTerrainDependencies();
        watched.include(failedReads);
        failure = new ExhaustedPathResult((ServerLevel) ship.level(), watched.queriedBounds(ship.position()),
                Math.max(1, (int) Math.ceil(ship.getBbWidth())), ship.blockPosition(), List.of(ship), watched);
        failure.ownedBy(ship);
        failure.retainUntilChanged();
        // Only counts as exhausted once no candidate remains untried.
        failure.finish(attempts.exhausted());
    }
}
