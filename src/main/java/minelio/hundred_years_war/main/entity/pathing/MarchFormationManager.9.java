/*
 * Coordinates a marching formation's shared route and how each unit gets onto it. A Column holds
 * the route, its members and one open entry path search for each unit still making its way to the
 * route. publishMainSearch decides whether a preview or final main search result replaces the
 * route, extends it or is ignored, and installRoute resets every member when the route is swapped
 * wholesale. assignEntryColumns sorts members into width classes with balanced lateral lanes.
 * advanceJoinSearch spends a per-call pathing budget to start and step entry searches toward lane
 * entry points, and mayRetryEntry holds back units whose widened search has already failed.
 */
package minelio.hundred_years_war.main.entity.pathing;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class MarchFormationManager {

    /**
     * Lane plan for one width class: span is the largest member footprint in the class, offsets
     * are the lateral lane positions, and ledger records which unit UUID is registered to which
     * lane index.
     */
    private record EntryRoster(double span, double[] offsets, MarchColumnPlan ledger) {}
    /**
     * Pairs a lateral offset with the lane path that runs at that offset alongside the route.
     */
    private record EntryLane(double lateral, MarchLane path) {}

    /**
     * One candidate place to join the route: the lane, the distance along the route, the world
     * point, and the straight-line distance from the member to that point, which is used for
     * sorting.
     */
    private record EntryPoint(EntryLane lane, double progress, Vec3 position, double distance) {
    }

    /**
     * State for one formation's march, covering the route, its members and their entry searches.
     * Every method reads and writes the same fields with no locking.
     */
    private static final class Column {
        private final ServerLevel level;
        private final UUID playerId;
        private final UUID formationId;
        private final List<Member> members = new ArrayList<>();
        private MarchRoute route;
        /**
         * Keyed by Member object identity. Each value is an open search that has to be closed when
         * it is dropped, as pruneJoinSearches does.
         */
        private final Map<Member, MarchPathSearch> joinSearches = new IdentityHashMap<>();
        /**
         * While set, the next accepted main search result first cancels the patrol and join
         * searches and clears the route, so that result is installed from scratch.
         */
        private boolean localPatrol;
        /**
         * Destination of the last applied or final result. A later unreached result for the same
         * destination is only taken if its endpoint is closer.
         */
        private Vec3 appliedDestination;
        private boolean routeReachedTarget;
        private int width;
        private int corridorWidth;

        /**
         * Record of an in-flight main search. When base is non-null, its result is spliced onto
         * base at the splice index rather than used on its own.
         */
        private record MainSearch(long id, MarchPathSearch search, MarchRoute base, int splice, Vec3 destination,
                long started, MainQuery query, Vec3 executionOrigin) {
        }
        private double routeOriginDistance;
        /**
         * Starts true and is set again by installRoute. It is cleared only once assignEntryColumns
         * has rebuilt the rosters.
         */
        private boolean entryPlanDirty = true;
        /**
         * Keyed by width class. prepareEntryColumn looks up a roster by member.plannedWidth, so
         * that class must have been built here first.
         */
        private final Map<Integer, EntryRoster> entryRosters = new TreeMap<>();
        private MarchTraversalProfile traversalProfile;

        /**
         * A result is considered only if it has at least two nodes or reached the target; anything
         * else is logged as no_progress. It is dropped when it ends at the current endpoint
         * without being strictly shorter. It is also dropped when it is unreached, targets the
         * same destination and has no closer endpoint, or when it is a preview that would reroute
         * ground joined members already use. A final result always gets past that last check.
         */
        private void publishMainSearch(MainSearch pending, MarchRoute replacement, boolean reached, boolean finished) {
            String phase = finished ? "final" : "preview";
            if (replacement != null && (replacement.size() >= 2 || reached)) {
                // Because route becomes null here, every comparison below is skipped and the
                // candidate goes through installRoute.
                if (localPatrol) {
                    cancelPatrolSearch();
                    cancelJoinSearch();
                    route = null;
                    localPatrol = false;
                }
                MarchRoute candidate = pending.base() == null ? replacement
                        : pending.base().splice(pending.splice(), replacement);
                // Endpoints count as equal when their squared distance is under 1e-08, that is,
                // within 1e-4 blocks.
                boolean sameEndpoint = route != null
                        && candidate.point(candidate.size() - 1).distanceToSqr(route.point(route.size() - 1)) < 1e-08;
                // To count as shorter, the candidate must also start at the same point and be more
                // than 0.0001 shorter. Float noise therefore never causes a swap.
                boolean shorterSameEndpoint = sameEndpoint && candidate.point(0).distanceToSqr(route.point(0)) < 1e-08
                        && candidate.length() + 0.0001 < route.length();
                if (sameEndpoint && !shorterSameEndpoint) {
                    // A final result still records its destination and reached flag, even though
                    // the current route is kept.
                    if (finished) {
                        appliedDestination = pending.destination();
                        routeReachedTarget = reached;
                    }
                    debug("result owner={} request={} phase={} applied=false reason=same_endpoint reached={}",
                            playerId, pending.id(), phase, reached);
                    return;
                }
                if (route != null && !shorterSameEndpoint && !reached
                        && pending.destination().equals(appliedDestination)
                        && !MarchRoute.isCloserEndpoint(route.point(route.size() - 1),
                        candidate.point(candidate.size() - 1), pending.destination())) {
                    debug("result owner={} request={} phase={} applied=false reason=no_closer_endpoint",
                            playerId, pending.id(), phase);
                    return;
                }
                // Count the leading nodes the current route and the candidate share.
                int common = 0;
                if (route != null) {
                    // Stops at the first node whose position or width differs, so common is the
                    // length of the shared prefix.
                    for (; common < route.size() && common < candidate.size()
                            && route.point(common).equals(candidate.point(common))
                            && route.width(common) == candidate.width(common); common++) {}
                }
                // Farthest progress reached by any joined, participating member, or 0.0 when none
                // has joined.
                double occupied = members.stream()
                        .filter(member -> member.participating() && member.joined)
                        .mapToDouble(member -> member.progress).max().orElse(0.0);
                boolean identical = route != null && common == route.size() && common == candidate.size();
                // The shared prefix must cover the whole current route, or end at least one block
                // beyond occupied. For example, with occupied 12.0, a prefix ending at 13.5 keeps
                // the occupied part but one ending at 12.5 does not. With common 0 it never does.
                boolean keepsOccupied = route != null && common > 0
                        && (common == route.size() || route.distance(common - 1) >= occupied + 1.0);
                // Previews that would branch inside used ground are refused. A final result gets
                // past this check and is installed with a full reset.
                if (route != null && !identical && !keepsOccupied && !finished) {
                    debug("result owner={} request={} phase={} nodes={} length={} applied=false reason=occupied_branch",
                            playerId, pending.id(), phase, replacement.size(), replacement.length());
                    return;
                }
                if (!identical) {
                    // The route is swapped in place, so joined members keep their progress. Only
                    // unjoined members whose entry lies past the unchanged prefix are re-projected
                    // and have their join searches cancelled.
                    if (route != null && keepsOccupied) {
                        double unchanged = route.distance(common - 1);
                        route = candidate;
                        for (Member member : members) {
                            if (!member.joined && member.entryProgress > unchanged) {
                                cancelJoinSearch(member);
                                member.joiningRoute = null;
                                member.entryProgress = route.project(member.position(), 0.0, route.length());
                                member.progress = member.entryProgress;
                                // Clears any retry delay so the member can start a new entry
                                // search on the next pass.
                                member.nextJoinAttempt = 0L;
                            }
                        }
                    } else {
                        // Branching inside the shared ground or replacing an empty route means
                        // every member has to re-enter, so all join searches are closed first.
                        cancelJoinSearch();
                        installRoute(candidate);
                    }
                }
                appliedDestination = pending.destination();
                routeReachedTarget = reached;
                debug("result owner={} request={} phase={} reached={} nodes={} length={} applied=true identical={}",
                        playerId, pending.id(), phase, reached, replacement.size(), replacement.length(), identical);
                return;
            }
            debug("result owner={} request={} phase={} nodes={} applied=false reason=no_progress",
                    playerId, pending.id(), phase, replacement == null ? 0 : replacement.size());
        }

        /**
         * Every member becomes released and unjoined and gets an entry progress projected onto the
         * whole new route. Members that were joined keep preserveEntryLane set, and their current
         * lateral becomes their approach lateral. Units still under command and not yielding to
         * combat are halted. entryPlanDirty asks for the lane rosters to be rebuilt.
         */
        private void installRoute(MarchRoute replacement) {
            route = replacement;
            entryPlanDirty = true;
            routeOriginDistance = 0.0;
            for (Member member : members) {
                member.released = true;
                // The OR assignment keeps a true flag set by an earlier install.
                member.preserveEntryLane |= member.joined;
                member.approachLateral = member.lateral;
                member.joined = false;
                // Long.MIN_VALUE marks the waiting time as unset. advanceJoinSearchBudgeted stamps
                // it the next time the member waits.
                member.entryWaitingSince = Long.MIN_VALUE;
                member.waitingForLeader = false;
                member.resetLane();
                member.entryProgress = route.project(member.position(), 0.0, route.length());
                member.progress = member.entryProgress;
                member.joined = false;
                member.joiningRoute = null;
                member.waitingForSpace = false;
                member.parkingRequested = false;
                member.parked = false;
                if (member.stillCommanded() && !member.yieldingToCombat()) {
                    member.halt();
                }
            }
        }

        /**
         * Samples the member's own lane at the given distance along it.
         */
        private Vec3 lanePosition(Member member, double distance, Vec3 point) {
            return member.lane().sample(distance);
        }

        /**
         * An entry search is kept only while its member is still in the column, released,
         * participating, not joined and not on the route. Every other search is closed and
         * removed.
         */
        private void pruneJoinSearches() {
            Iterator<Map.Entry<Member, MarchPathSearch>> iterator = joinSearches.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Member, MarchPathSearch> entry = iterator.next();
                Member member = entry.getKey();
                if (members.contains(member) && !member.joined && !member.onRoute && member.released
                        && member.participating()) {
                    continue;
                }
                entry.getValue().close();
                iterator.remove();
            }
        }

        /**
         * Members are grouped by clearance width, clamped to at least 1, and the TreeMap processes
         * the classes in ascending order. Each class gets lanes from the corridor width and its
         * largest footprint. A member keeps its old lane only if its recorded plan still matches,
         * and the registered members are then rebalanced.
         */
        private void assignEntryColumns() {
            Map<Integer, List<Member>> classes = new TreeMap<>();
            for (Member member : members) {
                int widthClass = Math.max(1, GroupPathingManager.resolveClearanceWidth(member.unit));
                classes.computeIfAbsent(widthClass, ignored -> new ArrayList<>()).add(member);
            }
            // Rosters and their ledgers are rebuilt from nothing on every call. Only members
            // judged compatible below are registered again right away.
            entryRosters.clear();
            for (Map.Entry<Integer, List<Member>> entry : classes.entrySet()) {
                double span = entry.getValue().stream().mapToDouble(Member::footprint).max()
                        .orElse(entry.getKey().intValue());
                double[] offsets = MarchAdmission.lanes(corridorWidth, span);
                EntryRoster roster = new EntryRoster(span, offsets, new MarchColumnPlan(offsets.length));
                entryRosters.put(entry.getKey(), roster);
                for (Member member : entry.getValue()) {
                    // The old lane index is only meaningful if the class, the lane count and the
                    // span are all unchanged, with the span compared within 1e-6. Otherwise the
                    // index could point at a different offset.
                    boolean compatible = member.plannedLane >= 0 && member.plannedWidth == entry.getKey().intValue()
                            && member.plannedCount == offsets.length && Math.abs(member.plannedSpan - span) < 1e-06;
                    if (compatible) {
                        roster.ledger().register(member.unit.getUUID(), member.plannedLane);
                    } else {
                        // The member is left unplanned. It gets a lane later, in
                        // prepareEntryColumn, through the ledger's choose.
                        clearEntryAssignment(member);
                    }
                    // Recorded after the compatibility check, so the next rebuild compares against
                    // this plan.
                    member.plannedWidth = entry.getKey().intValue();
                    member.plannedCount = offsets.length;
                    member.plannedSpan = span;
                }
                // Move members from the fullest lane to the emptiest until the lanes are balanced.
                while (roster.ledger().count(roster.ledger().mostLoaded())
                        - roster.ledger().count(roster.ledger().leastLoaded()) > 1) {
                    int from = roster.ledger().mostLoaded();
                    int to = roster.ledger().leastLoaded();
                    // The member chosen to move is unjoined before joined, since false sorts
                    // first, and has no active search or joining route before one that does. Ties
                    // go to the member closest to the target lane's offset, then to the lowest
                    // rank. The fullest lane always has a registered member of this class, so
                    // orElseThrow finds one.
                    Member moved = entry.getValue().stream()
                            .filter(member -> member.plannedLane == from)
                            .min(Comparator.comparing((Member member) -> member.joined)
                            .thenComparing(member -> joinSearches.containsKey(member)
                            || member.joiningRoute != null)
                            .thenComparingDouble(member -> entryDistance(member, offsets[to]))
                            .thenComparingInt(member -> member.rank)).orElseThrow();
                    roster.ledger().remove(moved.unit.getUUID());
                    clearEntryAssignment(moved);
                    // The member is registered into the target lane and bound, so its offset and
                    // approach lateral follow the move.
                    bindEntryColumn(moved, roster, roster.ledger().register(moved.unit.getUUID(), to));
                }
                debug("entry_plan owner={} formation={} widthClass={} lanes={} registered={}",
                        playerId, formationId, entry.getKey(), offsets.length,
                        Arrays.toString(roster.ledger().counts()));
            }
            entryPlanDirty = false;
        }

        /**
         * Setting plannedLane to -1 is what makes prepareEntryColumn choose a fresh lane. Any
         * running join search is closed as well.
         */
        private void clearEntryAssignment(Member member) {
            cancelJoinSearch(member);
            member.plannedLane = -1;
            member.laneIndex = -1;
            member.joiningRoute = null;
            member.joined = false;
            member.preserveEntryLane = false;
            member.nextJoinAttempt = 0L;
            member.lastAdvanceTick = -1L;
            member.resetLane();
        }

        /**
         * Returns the squared distance, so callers take its square root. The member is projected
         * onto the route, with generals held at or past generalEntryFloor, and offset sideways by
         * the lane offset as clipped for the member's width at that node. A route must be set.
         */
        private double entryDistance(Member member, double offset) {
            Vec3 actual = member.position();
            double progress = route.project(actual, member.isGeneral() ? generalEntryFloor() : 0.0, route.length());
            double clipped = MarchLane.offsetAt(route, route.indexAt(progress), offset, member.plannedWidth);
            return actual.distanceToSqr(route.sample(progress).add(route.side(progress).scale(clipped)));
        }

        /**
         * Copies the roster's lane data onto the member. plannedWidth is not set here, so the
         * caller must already have set it to this roster's class.
         */
        private void bindEntryColumn(Member member, EntryRoster roster, int lane) {
            member.plannedLane = lane;
            member.laneIndex = lane;
            member.plannedCount = roster.offsets().length;
            member.plannedSpan = roster.span();
            member.plannedOffset = roster.offsets()[lane];
            member.approachLateral = member.plannedOffset;
            member.resetLane();
        }

        /**
         * When no lane is planned, squared distances are measured from the member to each lane's
         * offset point at its projected progress, and the ledger picks the lane. Every path then
         * marks the member prepared and refreshes its entry position, which can put it on the
         * route.
         */
        private void prepareEntryColumn(Member member) {
            if (member.plannedLane < 0) {
                EntryRoster roster = entryRosters.get(member.plannedWidth);
                double[] distances = new double[roster.offsets().length];
                Vec3 actual = member.position();
                double progress = route.project(actual, member.isGeneral() ? generalEntryFloor() : 0.0, route.length());
                Vec3 center = route.sample(progress);
                Vec3 side = route.side(progress);
                int node = route.indexAt(progress);
                for (int lane = 0; lane < distances.length; lane++) {
                    double offset = MarchLane.offsetAt(route, node, roster.offsets()[lane], member.plannedWidth);
                    distances[lane] = actual.distanceToSqr(center.add(side.scale(offset)));
                }
                int lane = roster.ledger().choose(member.unit.getUUID(), distances);
                bindEntryColumn(member, roster, lane);
                debug("entry_assign owner={} formation={} unit={} widthClass={} lane={} registered={}",
                        playerId, formationId, member.unit.getUUID(), member.plannedWidth, lane,
                        Arrays.toString(roster.ledger().counts()));
            }
            member.entryPrepared = true;
            updateEntryPosition(member);
        }

        /**
         * Returns at most limit members and keeps their input order. The first pass takes only the
         * first member of each column, and the second fills the remaining places from the rest in
         * order.
         */
        private List<Member> differentEntryColumns(List<Member> ordered, int limit) {
            List<Member> selected = new ArrayList<>();
            Set<Long> columns = new HashSet<>();
            // First pick at most one member per (width class, lane) column, then fill up in order.
            for (Member member : ordered) {
                // The width class goes in the high 32 bits and the lane in the low 32 bits. The
                // mask keeps lane -1 from sign-extending over the width. Width 2 with lane 1 gives
                // 0x0000000200000001, and all unplanned members of one class share a single key.
                long key = (long) member.plannedWidth << 32 | member.plannedLane & 0xffffffffL;
                if (columns.add(key)) {
                    selected.add(member);
                }
                if (selected.size() == limit) {
                    return selected;
                }
            }
            for (Member member : ordered) {
                if (!selected.contains(member)) {
                    selected.add(member);
                }
                if (selected.size() == limit) {
                    break;
                }
            }
            return selected;
        }

        /**
         * Does nothing without a route or members. The MARCH budget scope is opened with
         * try-with-resources so it is always closed, and nothing runs when it has no budget.
         */
        private void advanceJoinSearch(int budget, long now) {
            if (route != null && !members.isEmpty()) {
                try (PathingBudget.Scope work = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
                    if (!work.available()) {
                        return;
                    }
                    advanceJoinSearchBudgeted(budget, now, work);
                }
                return;
            }
        }

        private void advanceJoinSearchBudgeted(int budget, long now, PathingBudget.Scope work) {
            // Units still needing entry: participating, released, not joined, not on the route and
            // not in the entry wait.
            List<Member> waiting = members.stream()
                    .filter(member -> member.participating() && member.released
                    && !member.joined && !member.onRoute && !member.entryWaiting)
                    .toList();
            for (Member member : waiting) {
                // Uses the known nearest entry distance when there is one. Otherwise it uses the
                // square root of entryDistance to the planned offset, or to the centre line
                // (offset 0.0) when no lane is planned yet.
                member.entrySearchDistance = member.nearestEntry == null
                        ? Math.sqrt(entryDistance(member, member.plannedLane < 0 ? 0.0 : member.plannedOffset))
                        : member.nearestEntry.distance();
                if (member.entryWaitingSince == Long.MIN_VALUE) {
                    member.entryWaitingSince = now;
                }
            }
            // The smallest waiting footprint feeds the parallelism calculation. It falls back to
            // 1.0 when nobody is waiting.
            double smallest = waiting.stream().mapToDouble(Member::footprint).min().orElse(1.0);
            int parallelism = MarchAdmission.parallelSearches(corridorWidth, smallest, budget, waiting.size());
            // When parallelism is zero, no search is started or stepped during this call.
            if (parallelism == 0) {
                return;
            }
            // Generals first, then by admission priority, then by rank.
            List<Member> starting = differentEntryColumns(waiting.stream()
                    .filter(candidate -> candidate.joiningRoute == null
                    && now >= candidate.nextJoinAttempt && !joinSearches.containsKey(candidate)
                    && mayRetryEntry(candidate, now))
                    .sorted(Comparator.comparing((Member candidate) -> !candidate.isGeneral())
                    .thenComparingDouble(candidate -> MarchAdmission.priority(candidate.entrySearchDistance,
                    now - candidate.entryWaitingSince))
                    .thenComparingInt(candidate -> candidate.rank)).toList(), parallelism);
            for (Member member : starting) {
                // Starting a search costs 2 budget units. Once the budget cannot cover that, no
                // more searches start, but the existing ones are still stepped below.
                if (!work.take(2L)) {
                    break;
                }
                prepareEntryColumn(member);
                // prepareEntryColumn may have put the member straight onto the route, so no search
                // is needed.
                if (member.onRoute) {
                    continue;
                }
                // Besides entryPoints, every route node on every entry lane at or past the floor
                // is added as a target.
                List<EntryPoint> targets = entryPoints(member, member.position());
                double entryFloor = member.isGeneral() ? generalEntryFloor() : 0.0;
                for (EntryLane lane : member.entryLanes()) {
                    for (int node = 0; node < route.size(); node++) {
                        double progress = route.distance(node);
                        if (!(progress < entryFloor)) {
                            Vec3 point = lane.path().sample(progress);
                            targets.add(new EntryPoint(lane, progress, point, member.position().distanceTo(point)));
                        }
                    }
                }
                targets.sort(Comparator.comparingDouble(EntryPoint::distance));
                // Each failed entry moves on to the next-nearest target.
                EntryPoint target = targets.get(Math.floorMod(member.failedEntries, targets.size()));
                member.approach(target);
                List<BaseCombatEntity> traveler = List.of(member.unit);
                member.expandedEntrySearch = member.entryFailure != null;
                // After a recorded failure, the wider completeRoute search with limit 160 is used.
                // Otherwise the search is bounded by the target distance plus 8 blocks.
                MarchPathSearch search = member.expandedEntrySearch
                        ? MarchPathSearch.completeRoute(level, traveler, member.position(), target.position(),
                        List.of(), GroupPathingManager.resolveClearanceWidth(member.unit), 160)
                        : new MarchPathSearch(level, traveler, member.position(), target.position(), List.of(),
                        target.distance() + 8.0, GroupPathingManager.resolveClearanceWidth(member.unit));
                // The route and lanes are captured in locals so the callback keeps testing against
                // the route this search was started for, even if the column's route is replaced
                // later.
                MarchRoute entrySource = route;
                List<EntryLane> lanes = List.copyOf(member.entryLanes());
                double minimumEntry = member.isGeneral() ? generalEntryFloor() : 0.0;
                MarchPhysicalAccess access = new MarchPhysicalAccess(level, traveler,
                        MarchPathSearch.traversalProfile(traveler));
                search.observeTerrain(access);
                // The box encloses every lane sample at every route node. It is inflated by
                // 2.0001, just past the two-block reach that findJoinProgress allows, so the
                // callback can reject distant positions cheaply. entryLanes must not be empty.
                Vec3 first = lanes.get(0).path().sample(0.0);
                AABB bounds = new AABB(first, first);
                for (EntryLane lane : lanes) {
                    for (int node = 0; node < entrySource.size(); node++) {
                        Vec3 point = lane.path().sample(entrySource.distance(node));
                        bounds = bounds.minmax(new AABB(point, point));
                    }
                }
                AABB entryBounds = bounds.inflate(2.0001);
                // For each explored foot position, returns the nearest lane join as progress plus
                // lateral, or null when there is none or the position lies outside the box.
                search.acceptLaneEntries(feet -> {
                    if (!entryBounds.contains(feet)) {
                        return null;
                    }
                    MarchPathSearch.EntryConnection result = null;
                    double nearest = Double.POSITIVE_INFINITY;
                    for (EntryLane lane : lanes) {
                        double progress = findJoinProgress(entrySource, lane.path(), access, feet, minimumEntry);
                        if (!Double.isFinite(progress)) {
                            continue;
                        }
                        double distance = feet.distanceToSqr(lane.path().sample(progress));
                        if (distance < nearest) {
                            nearest = distance;
                            result = new MarchPathSearch.EntryConnection(progress, lane.lateral());
                        }
                    }
                    return result;
                });
                search.trace(formationId, member.unit.getUUID());
                joinSearches.put(member, search);
                // The start time is stamped so the least-recently-stepped ordering below places
                // this new search after older ones.
                member.lastJoinSlice = now;
                debug("entry_search owner={} formation={} rank={} unit={} from={} to={} candidateLanes={}",
                        playerId, formationId, member.rank, member.unit.getUUID(), member.position(), target.position(),
                        lanes.size());
            }
            // Searches are stepped in order of oldest last slice, then lowest rank, with the same
            // column spread and limit as starts.
            List<Member> advancing = differentEntryColumns(waiting.stream().filter(joinSearches::containsKey)
                    .sorted(Comparator.comparingLong((Member candidate) -> candidate.lastJoinSlice)
                    .thenComparingInt(candidate -> candidate.rank)).toList(), parallelism);
            for (int index = 0; index < advancing.size(); index++) {
                Member member = advancing.get(index);
                MarchPathSearch search = joinSearches.get(member);
                member.lastJoinSlice = now;
                // When the terrain changes, the search is dropped and a new attempt is allowed
                // from now + 2.
                if (search.terrainChanged()) {
                    cancelJoinSearch(member);
                    member.nextJoinAttempt = now + 2L;
                } else {
                    // Each search gets a slice of the budget chosen by its position in the list.
                    // step returns true once the search is done, and the result is then handed to
                    // finishJoinSearch.
                    int slice = MarchAdmission.searchSlice(budget, advancing.size(), index);
                    if (search.step(slice)) {
                        finishJoinSearch(member, search, now);
                    }
                }
            }
        }

        /**
         * First tries the projection of feet onto the lane between minimum and the route length.
         * That is accepted if it is within 2 blocks (squared distance at most 4.0) and physically
         * connected. Otherwise it takes the nearest connected lane node at or past minimum within
         * that reach. Returns NaN when none qualifies, which callers test with isFinite.
         */
        private double findJoinProgress(MarchRoute source, MarchLane lane, MarchPhysicalAccess access, Vec3 feet,
                double minimum) {
            double projected = lane.project(feet, minimum, source.length());
            Vec3 point = lane.sample(projected);
            if (feet.distanceToSqr(point) <= 4.0 && access.connects(feet, point)) {
                return projected;
            }
            // Fall back to the nearest reachable lane node within two blocks.
            double nearest = Double.POSITIVE_INFINITY;
            double result = Double.NaN;
            for (int i = 0; i < source.size(); i++) {
                double progress = source.distance(i);
                if (!(progress < minimum)) {
                    Vec3 candidate = lane.sample(progress);
                    double distance = feet.distanceToSqr(candidate);
                    if (distance <= 4.0 && distance < nearest && access.connects(feet, candidate)) {
                        result = progress;
                        nearest = distance;
                    }
                }
            }
            return result;
        }

        /**
         * Builds a value compared with equals to tell whether the entry situation has changed. It
         * holds the corridor width, the planned offset and the route nodes within 256 blocks of
         * the failed origin (65536 is 256 squared). It is an empty list when there is no route.
         */
        private Object entryScene(Member member) {
            if (route == null) {
                return List.of();
            }
            List<Vec3> nearby = new ArrayList<>();
            for (int i = 0; i < route.size(); i++) {
                Vec3 point = route.point(i);
                if (point.distanceToSqr(member.failedEntryOrigin) <= 65536.0) {
                    nearby.add(point);
                }
            }
            return List.of(Integer.valueOf(corridorWidth), Double.valueOf(member.plannedOffset), nearby);
        }

        /**
         * Only a failure of the widened search holds a member back. Otherwise, or once the
         * situation has changed, the failure watch is closed and cleared, so the next search is
         * bounded again.
         */
        private boolean mayRetryEntry(Member member, long now) {
            if (member.entryFailure == null) {
                return true;
            }
            if (!member.expandedEntrySearch) {
                return true;
            }
            // While the watch is valid and the member has not moved to a new origin, nothing is
            // rechecked before nextEntryFailureCheck.
            if (member.entryFailure.watch().valid()
                    && !PathSearchPolicy.newOrigin(member.failedEntryOrigin, member.position())
                    && now < member.nextEntryFailureCheck) {
                return false;
            }
            // Sets the next check for 20 past now, so the scene comparison below runs at most that
            // often unless the watch becomes invalid or the member moves.
            member.nextEntryFailureCheck = now + 20L;
            boolean sameScene = member.failedEntryScene.equals(entryScene(member));
            // The retry stays blocked when the scene, the origin and the traversal profile are all
            // unchanged and the watch still holds for this unit.
            if (sameScene && !PathSearchPolicy.newOrigin(member.failedEntryOrigin, member.position())
                    && member.failedEntryProfile.equals(MarchPathSearch.traversalProfile(List.of(member.unit)))
                    && member.entryFailure.watch().validFor(List.of(member.unit))) {
                return false;
            }
            member.entryFailure.watch().close();
            member.entryFailure = null;
            member.expandedEntrySearch = false;
            return true;
        }
    }

}
