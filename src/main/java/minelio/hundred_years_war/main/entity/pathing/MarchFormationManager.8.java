/*
 * Runs marching columns of combat units, keeping per-column state for one owner and formation:
 * members, the shared route, the path search in progress, the naval roster and the row layout.
 * Land columns call refreshClearance to rebuild the traversal profile and repack rows through
 * assignRows. They then start a budgeted main search with beginSearch, step it through
 * advanceMainSearch and publish partial or final routes. Naval columns instead run tickNaval,
 * which chains ships in roster order behind a leader or a followed galley. commandReached reads
 * this shared state to decide when the current order is done. nextPlan and nextPublication are
 * game-tick gates shared by these calls.
 */
package minelio.hundred_years_war.main.entity.pathing;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Final holder class; all the state shown lives in the nested Column type.
 */
public final class MarchFormationManager {

    /**
     * Mutable state for one marching formation on a single ServerLevel, owned by playerId and
     * keyed by formationId in logs and follow constraints.
     */
    private static final class Column {

        private final ServerLevel level;
        private final UUID playerId;
        private UUID leaderId;
        private final UUID formationId;
        private boolean held;
        private boolean followingPlayer;
        /**
         * Resolved again on every use through resolveFollowTarget, so a follow target that unloads
         * simply yields no destination.
         */
        private UUID followTargetId;
        /**
         * Compared by reference with navalCompletedCommand, so a naval command stays reached until
         * this object is replaced by a new one.
         */
        private Object commandIdentity = new Object();

        private UUID armyId;
        private Vec3 marchOrigin;
        private Vec3 armyDestination;

        private final List<Member> members = new ArrayList<>();
        private final MarchNavalRoster navalRoster = new MarchNavalRoster();
        /**
         * Wraps the followed galley so rank 0 can follow it like a predecessor. It is kept while
         * the same ship is followed and stopped once the target is no longer a galley.
         */
        private MarchNavalMember navalFollowAnchor;
        /**
         * Holds the commandIdentity for which all naval roster ships were once seen settled, which
         * makes completion stick for that command.
         */
        private Object navalCompletedCommand;
        /**
         * Set when naval authority is missing or no member is navalReady after a naval tick.
         */
        private boolean paused;

        private MarchRoute route;
        /**
         * Destination last handed to a search or naval tick. navalCommandReached uses it to check
         * that the follow target has not moved more than one block since then.
         */
        private Vec3 requestedPlayerPosition;

        private MainSearch mainSearch;
        private MarchSearchWindow searchWindow;
        /**
         * failedMainQuery, failedMainSearch and failedMainExecutionOrigin form a single cache
         * entry: all are set together and then used to skip an identical search.
         */
        private MainQuery failedMainQuery;
        private MarchPathSearch.Failure failedMainSearch;
        private Vec3 failedMainExecutionOrigin;
        private boolean autonomous;
        private boolean armyIdle;
        private boolean localPatrol;

        /**
         * Game tick before which an unfinished search does not publish a snapshot route.
         */
        private long nextPublication;
        /**
         * Pre-incremented for each new MainSearch, so the first request id is 1.
         */
        private long nextRequestId;

        private boolean routeReachedTarget;

        /**
         * Earliest game tick at which planning may run again. Budget shortages, terrain changes
         * and retries push it forward.
         */
        private long nextPlan;
        private int width;
        private int height;
        private int corridorWidth;
        private MarchLayout layout;

        /**
         * Per-member footprints, in member order, as last used to pack rows.
         */
        private double[] footprints = new double[0];
        /**
         * Interleaved per-member sizes: index 2i holds the width and 2i+1 the physical height of
         * member i.
         */
        private double[] sizes = new double[0];
        private boolean entryPlanDirty = true;

        /**
         * Forces the next refreshClearance to treat the layout as changed even when no measurement
         * differs.
         */
        private boolean layoutDirty;
        private MarchTraversalProfile traversalProfile;
        /**
         * Reset to Long.MIN_VALUE whenever the traversal profile changes.
         */
        private long physicalAccessTick = Long.MIN_VALUE;

        // Returns null when the member's ship may move under this command, otherwise the blocking reason.
        private String navalBlockReason(Member member) {
            PrioritizedGoal active = member.unit.getCurrentCommandedGoal();
            // Checks run in a fixed order and the first failure names the reason. A ship that is
            // both in combat and at the player's helm therefore reports combat.
            if (member.navalMovement == null) {
                return "missing_naval_movement";
            }
            if (member.unit.isRemoved() || !member.unit.isAlive()) {
                return "removed";
            }
            if (member.unit.level() != level) {
                return "other_level";
            }
            if (member.selectionGroup.suspended) {
                return "group_suspended";
            }
            if (active == null || active.goal != member.goal) {
                return "other_command";
            }
            if (member.yieldingToCombat()) {
                return "combat";
            }
            if (!member.unit.canExecuteCrewDependentLogic()) {
                return "crew_unavailable";
            }
            if (!member.unit.canUseIndependentNavigation()) {
                return "navigation_unavailable";
            }
            if (member.navalMovement.ship.isPlayerOperating()) {
                return "player_helm";
            }
            if (NavyConvoy.movementLocked(member.navalMovement.ship)) {
                return "convoy_locked";
            }
            return member.navalMovement.ship.isSailingEnabled() ? null : "sailing_disabled";
        }

        /**
         * Advances every ship one step and always returns true. Follow constraints for this
         * formation are cleared first, so they are rebuilt from scratch on every tick.
         */
        private boolean tickNaval() {
            MarchFollowConstraint.clear(formationId);
            // Without naval authority every ship is stopped and unreleased, and the column is
            // marked paused.
            if (MarchNavalState.get(level.getServer()) == null) {
                for (Member member : members) {
                    member.released = false;
                    member.stopNavalMovement();
                    if (member.navalMovement != null) {
                        member.navalMovement.logState(formationId, member.rank, "authority_unavailable", armyDestination, false);
                    }
                }
                paused = true;
                return true;
            }

            // Snapshots each ship and clears released before chaining, so only ships found ready
            // this tick end up released.
            for (Member member : members) {
                member.updateCombatState();
                member.released = false;
                if (member.navalMovement != null) {
                    member.navalMovement.record();
                }
            }

            // When following, the destination is the target's long-distance pathing position,
            // using a combat entity's own pathing target. An unresolved target gives null.
            // Otherwise the army destination is used.
            Entity target = followingPlayer ? resolveFollowTarget(level, followTargetId) : null;
            Vec3 destination = followingPlayer
                    ? target == null ? null
                            : SableEntityRotationCompat.getLongDistancePathingPosition(target instanceof BaseCombatEntity combat
                                    ? combat.getPathingPositionTarget() : target)
                    : armyDestination;

            // Holding, or having nowhere to go, stops all ships and logs why, and leaves paused as
            // it was.
            if (held || destination == null) {
                for (Member member : members) {
                    member.stopNavalMovement();
                    if (member.navalMovement != null) {
                        member.navalMovement.logState(formationId, member.rank, held ? "holding" : "missing_destination", destination, false);
                    }
                }
                return true;
            }

            requestedPlayerPosition = destination;
            // Indexes loaded members by UUID, because the roster order may name units that are not
            // loaded in this column.
            Map<UUID, Member> loaded = new HashMap<>();
            for (Member member : members) {
                loaded.put(member.unit.getUUID(), member);
            }

            MarchNavalMember previous = null;
            boolean previousSettled = false;
            // A galley target becomes the predecessor of rank 0, and is counted settled once its
            // navigation is done.
            if (target instanceof AbstractGalleyEntity ship) {
                if (navalFollowAnchor == null || navalFollowAnchor.ship != ship) {
                    navalFollowAnchor = new MarchNavalMember(ship, formationId);
                }
                navalFollowAnchor.record();
                previous = navalFollowAnchor;
                previousSettled = ship.getNavigation().isDone();
            } else if (navalFollowAnchor != null) {
                navalFollowAnchor.stop();
                navalFollowAnchor = null;
            }

            // Rank counts roster slots, missing ones included, and a missing slot breaks the
            // chain. For roster [A, missing B, C], A leads at rank 0 and C gets rank 2 with no
            // predecessor, so it waits with missing_predecessor.
            int rank = 0;
            for (UUID id : navalRoster.order()) {
                Member member = loaded.get(id);
                if (member == null || member.navalMovement == null) {
                    previous = null;
                    previousSettled = false;
                    rank++;
                    continue;
                }
                MarchNavalMember motion = member.navalMovement;
                member.rank = rank;
                member.navigationBlockReason = navalBlockReason(member);
                boolean ready = member.navigationBlockReason == null;
                member.released = ready;
                member.parked = false;
                // A blocked ship waits. Rank 0 leads only when no anchor exists. Every other ship
                // follows the ship before it.
                if (!ready) {
                    motion.waitForMember();
                } else if (rank == 0 && navalFollowAnchor == null) {
                    motion.lead(destination, followingPlayer, level.getGameTime());
                } else if (previous == null) {
                    motion.waitForMember("missing_predecessor");
                } else {
                    motion.follow(previous, previousSettled, BlockPos.containing(destination), level.getGameTime());
                }
                // Links are made even for ships that are waiting, so the chain order survives a
                // temporary block.
                if (previous != null) {
                    motion.linkAfter(previous);
                }
                // Only a ready and settled ship counts as parked, and that flag becomes the
                // settled signal for the next ship.
                member.parked = ready && motion.settled();
                previous = motion;
                previousSettled = member.parked;
                rank++;
            }
            paused = members.stream().noneMatch(this::navalReady);
            for (Member member : members) {
                if (member.navalMovement != null) {
                    member.navalMovement.logState(formationId, member.rank, member.navigationBlockReason, destination, member.parked);
                }
            }
            return true;
        }

        /**
         * Decides whether the naval part of a command is complete. It is never complete without
         * authority, and always complete while holding.
         */
        private boolean navalCommandReached() {
            if (MarchNavalState.get(level.getServer()) == null) {
                return false;
            }
            if (held) {
                return true;
            }
            if (followingPlayer) {
                Entity target = resolveFollowTarget(level, followTargetId);
                // Fails if the follow target has moved more than one block (squared distance 1.0)
                // from the position used this tick. For a non-galley target, the roster head must
                // also be within three blocks horizontally, so Y is zeroed and squared distance
                // 9.0 is compared.
                if (target == null || requestedPlayerPosition == null
                        || target.position().distanceToSqr(requestedPlayerPosition) > 1.0) {
                    return false;
                }
                if (!(target instanceof AbstractGalleyEntity)) {
                    UUID head = navalRoster.order().stream().findFirst().orElse(null);
                    Member first = members.stream().filter(member -> member.unit.getUUID().equals(head)).findFirst().orElse(null);
                    if (first == null || first.position().multiply(1.0, 0.0, 1.0)
                            .distanceToSqr(requestedPlayerPosition.multiply(1.0, 0.0, 1.0)) > 9.0) {
                        return false;
                    }
                }
            }

            // A unit counts as present only if it is alive, on this level and still in its
            // selection group. A missing roster unit therefore keeps the command open.
            Set<UUID> present = new HashSet<>();
            Set<UUID> arrived = new HashSet<>();
            for (Member member : members) {
                if (!member.unit.isRemoved() && member.unit.isAlive() && member.unit.level() == level
                        && member.selectionGroup.id.equals(member.unit.getFormationGroupId())) {
                    present.add(member.unit.getUUID());
                }
            }
            if (!navalRoster.allPresent(present)) {
                return false;
            }
            // Once latched, completion no longer needs every ship to stay settled.
            if (navalCompletedCommand == commandIdentity) {
                return true;
            }
            for (Member member : members) {
                if (navalReady(member) && member.navalMovement.settled()) {
                    arrived.add(member.unit.getUUID());
                }
            }
            if (!navalRoster.allPresent(arrived)) {
                return false;
            }
            navalCompletedCommand = commandIdentity;
            return true;
        }

        /**
         * The land command is complete at once when holding or when there is neither a destination
         * nor a follow target. Naval columns delegate to navalCommandReached.
         */
        private boolean commandReached() {
            if (held || armyDestination == null && !followingPlayer) {
                return true;
            }
            if (naval()) {
                return navalCommandReached();
            }
            if (route == null || !routeReachedTarget) {
                return false;
            }
            if (followingPlayer) {
                Entity target = resolveFollowTarget(level, followTargetId);
                if (target == null) {
                    return false;
                }
                Vec3 actual = SableEntityRotationCompat.getLongDistancePathingPosition(target instanceof BaseCombatEntity combat
                        ? combat.getPathingPositionTarget() : target);
                Vec3 endpoint = route.sample(route.length());
                // When following, the route end must lie within two blocks (squared distance 4.0)
                // of the target, and the lane segment between them must fit.
                if (actual.distanceToSqr(endpoint) > 4.0 || !laneSegmentFitsForFollow(endpoint, actual)) {
                    return false;
                }
            }
            // Needs one joined member asking to park within 0.75 of the head. With head 40.0, a
            // member at 39.3 qualifies and one at 39.2 does not.
            double head = headProgress();
            return members.stream().anyMatch(member -> member.participating() && member.joined
                    && member.parkingRequested && member.progress >= head - 0.75
                    && atMarchEnd(member, member.limit));
        }

        /**
         * Returns null when leaderId names no member of this column.
         */
        private Member general() {
            return members.stream().filter(member -> member.unit.getUUID().equals(leaderId)).findFirst().orElse(null);
        }

        /**
         * Feeds the gate only with generals that are still commanded. Progress is snapped to the
         * full route length once a general sits at the march end, so small overshoot or undershoot
         * does not matter.
         */
        private MarchLeaderGate leaderGate() {
            var gate = new MarchLeaderGate();
            for (Member member : members) {
                if (member.isGeneral() && member.stillCommanded()) {
                    double progress = route != null && member.joined && atMarchEnd(member, route.length())
                            ? route.length()
                            : member.progress;
                    gate.include(member.joined, progress);
                }
            }
            return gate;
        }

        private boolean allRouteMembersParked() {
            // Requires at least one participating member, so an empty column never counts as all
            // parked.
            return routeReachedTarget && members.stream().anyMatch(Member::participating)
                    && members.stream().filter(Member::participating).allMatch(member -> member.parked);
        }

        private boolean allLeadersParked() {
            return gatedByLeader() && members.stream()
                    .filter(member -> member.isGeneral() && member.stillCommanded())
                    .allMatch(member -> member.participating() && member.parked);
        }

        /**
         * Chooses where a fresh search starts. An idle autonomous army starts at its general. An
         * idle commanded army starts at the member farthest from the destination, or at
         * marchOrigin when there are no members. Otherwise it uses the participating member
         * nearest the destination that the start probe resolves, falling back to the nearest one
         * or to marchOrigin.
         */
        private Vec3 closestStart(Vec3 destination) {
            if (armyIdle && autonomous && general() != null) {
                return general().position();
            }
            if (armyIdle && !autonomous) {
                return members.stream().max(Comparator.comparingDouble(
                        member -> member.position().distanceToSqr(destination))).map(Member::position).orElse(marchOrigin);
            }
            List<BaseCombatEntity> travelers = traversalUnits();
            List<Member> candidates = members.stream()
                    .filter(Member::participating)
                    .sorted(Comparator.comparingDouble(member -> member.position().distanceToSqr(destination)))
                    .toList();
            var probe = MarchPathSearch.startProbe(level, travelers);
            for (Member member : candidates) {
                if (probe.resolve(member.position()) != null) {
                    return member.position();
                }
            }
            return candidates.isEmpty() ? marchOrigin : candidates.get(0).position();
        }

        /**
         * Projects the destination onto the route and resets the leader route when the head is six
         * or more ahead of it. With head 30 and projection 20 the gap is 10 and the route resets;
         * with projection 25 the gap is 5 and the route is kept.
         */
        private void turnAroundIfNeeded(Vec3 destination) {
            double targetProgress = route.project(destination, 0.0, route.length());
            if (headProgress() - targetProgress < 6.0) {
                return;
            }
            resetLeaderRoute();
            debug("reroot owner={} reason=destination_behind_column", playerId);
        }

        /**
         * Travelers are the members with no navigation block reason plus a followed combat entity,
         * added only once.
         */
        private List<BaseCombatEntity> traversalUnits() {
            List<BaseCombatEntity> travelers = new ArrayList<>(members.stream()
                    .filter(member -> member.navigationBlockReason == null)
                    .map(member -> member.unit)
                    .toList());
            Entity target = followingPlayer ? resolveFollowTarget(level, followTargetId) : null;
            if (target instanceof BaseCombatEntity combat && !travelers.contains(combat)) {
                travelers.add(combat);
            }
            return travelers;
        }

        /**
         * Rebuilds the traversal profile and sizes and returns true only when a replan is needed.
         * Naval columns never use it.
         */
        private boolean refreshClearance() {
            if (naval()) {
                return false;
            }
            var nextProfile = MarchPathSearch.nativeTraversalProfile(traversalUnits());
            for (Member member : members) {
                // Each member's follow constraint profile is merged into the native one, so the
                // column moves within everyone's limits.
                nextProfile = MarchFollowConstraint.combine(nextProfile, MarchFollowConstraint.profile(member.unit));
            }
            int nextWidth = nextProfile.width();
            int nextHeight = nextProfile.height();
            int nextCorridor = MarchLayout.corridorWidth(ServerModConfig.INSTANCE.getMarchWidth(), nextWidth);
            double[] nextFootprints = members.stream().mapToDouble(Member::footprint).toArray();
            double[] nextSizes = new double[members.size() * 2];
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                var target = member.unit.getCollisionSizeTarget();
                nextSizes[i * 2] = member.width();
                nextSizes[i * 2 + 1] = (target == null ? member.unit : target).getBbHeight();
            }
            // Any difference in measurements, profile or layout presence triggers a repack.
            // Arrays.equals compares the footprints and sizes element by element.
            boolean changed = layoutDirty
                    || layout == null
                    || width != nextWidth
                    || height != nextHeight
                    || corridorWidth != nextCorridor
                    || !Arrays.equals(footprints, nextFootprints)
                    || !Arrays.equals(sizes, nextSizes)
                    || !nextProfile.equals(traversalProfile);
            if (!changed) {
                return false;
            }
            // Replans only when the new profile restricts an existing one. A first profile or a
            // looser one just repacks the rows.
            boolean replan = traversalProfile != null && nextProfile.restricts(traversalProfile);
            debug("traversal_update owner={} previous={} current={}", playerId, traversalProfile, nextProfile);
            traversalProfile = nextProfile;
            physicalAccessTick = Long.MIN_VALUE;
            sizes = nextSizes;
            footprints = nextFootprints;
            width = nextWidth;
            height = nextHeight;
            corridorWidth = nextCorridor;
            // The running search used the old profile, so it is cancelled before the rows are
            // reassigned.
            cancelSearch("traversal_changed");
            assignRows(replan);
            layoutDirty = false;
            return replan;
        }

        /**
         * Repacks rows and resets every member's per-layout state. Ranks follow list order, and a
         * general in slot 0 of an entity-led column is flagged to the packer.
         */
        private void assignRows(boolean replan) {
            entryPlanDirty = true;
            layout = MarchLayout.pack(corridorWidth, footprints, !members.isEmpty() && entityLed()
                    && members.get(0).isGeneral());
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                // A lane counts as changed when the member never had a rank or any of its
                // footprint, height or width differs from the assigned values.
                boolean laneChanged = member.rank < 0
                        || member.assignedFootprint != footprints[i]
                        || member.assignedHeight != sizes[i * 2 + 1]
                        || member.assignedWidth != sizes[i * 2];
                int previousRank = member.rank;
                member.rank = i;
                // A member that has not joined loses its lane index and must pick a lane again.
                member.laneIndex = member.joined ? member.laneIndex : -1;
                member.predecessor = -1;
                member.assignedFootprint = footprints[i];
                member.assignedHeight = sizes[i * 2 + 1];
                member.assignedWidth = sizes[i * 2];
                member.waitingForSpace = false;
                member.parkingRequested = false;
                member.parked = false;
                member.blockedBy = -1;
                if (laneChanged) {
                    member.resetLane();
                    member.joiningRoute = null;
                    member.entryProgress = member.progress;
                    member.nextJoinAttempt = 0L;
                    if (route != null && member.joined) {
                        // A joined member that no longer fits its lane has to re-enter the route.
                        boolean transverseReconciliation = replan
                                || Math.abs(member.lateral) + member.footprint() * 0.5
                                        > corridorWidth * 0.5 + 1e-06
                                || !laneSegmentFits(member, member.position(), member.lane().sample(member.progress));
                        if (transverseReconciliation) {
                            member.preserveEntryLane = true;
                            member.approachLateral = member.lateral;
                            member.joined = false;
                        }
                    }
                }
                debug("rank owner={} rank={} oldRank={} unit={} row={} laneId={} lateral={} predecessor={} activation={} tail={} laneChanged={} released={}",
                        playerId,
                        i,
                        previousRank,
                        member.unit.getUUID(),
                        layout.rows[i],
                        member.laneIndex,
                        member.lateral,
                        member.predecessor,
                        layout.activation[i],
                        i == members.size() - 1,
                        laneChanged,
                        member.released);
            }
        }

        /**
         * Checks clearance at one spot using integer clearance dimensions from GroupPathingManager
         * and the physical height of the collision size target when there is one.
         */
        private boolean laneFits(Member member, Vec3 position) {
            var reference = member.unit;
            int memberWidth = GroupPathingManager.resolveClearanceWidth(reference);
            int memberHeight = GroupPathingManager.resolveClearanceHeight(reference);
            var target = reference.getCollisionSizeTarget();
            double memberPhysicalHeight = (target == null ? reference : target).getBbHeight();
            return MarchClearance.fits(level, reference, position, memberWidth, memberHeight, member.width(), memberPhysicalHeight);
        }

        /**
         * Tests a straight connection for this single unit under its own native traversal profile,
         * not the column's combined profile.
         */
        private boolean laneSegmentFits(Member member, Vec3 a, Vec3 b) {
            var traveler = List.of(member.unit);
            return new MarchPhysicalAccess(
                    level,
                    traveler,
                    MarchPathSearch.nativeTraversalProfile(traveler)).connects(a, b);
        }

        /**
         * Furthest progress among participating, released and joined members, or 0 when there are
         * none.
         */
        private double headProgress() {
            return members.stream()
                    .filter(member -> member.participating() && member.released && member.joined)
                    .mapToDouble(member -> member.progress)
                    .max()
                    .orElse(0);
        }

        /**
         * Allows only one main search at a time. If the MARCH budget lane cannot spare two units
         * this tick, planning is retried on the next tick. The scope closes through
         * try-with-resources.
         */
        private void beginSearch(Vec3 destination) {
            if (mainSearch != null) {
                return;
            }
            try (PathingBudget.Scope work = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
                if (!work.take(2)) {
                    nextPlan = level.getGameTime() + 1;
                    return;
                }
                beginSearchBudgeted(destination);
            }
        }

        private void beginSearchBudgeted(Vec3 destination) {
            requestedPlayerPosition = destination;
            List<BaseCombatEntity> travelers = traversalUnits();
            if (travelers.isEmpty()) {
                return;
            }
            // A cached failure is cleared as soon as any part of the query differs or progress has
            // become possible.
            if (failedMainSearch != null) {
                // Do not repeat a search that already failed for the same query while its terrain is unchanged.
                if (failedMainQuery.destination().equals(destination)
                        && failedMainQuery.profile().equals(MarchPathSearch.traversalProfile(travelers))
                        && failedMainQuery.preferredWidth() == corridorWidth
                        && !canAdvanceFailedMain()
                        && failedMainSearch.watch().validFor(travelers)) {
                    return;
                }
                clearMainFailure();
            }
            int splice = -1;
            List<Vec3> reserved = new ArrayList<>();
            Vec3 start;
            // Without a route, or on a local patrol, the search starts fresh from closestStart and
            // that start is recorded as marchOrigin. Otherwise it extends the current route from a
            // splice point.
            if (route == null || localPatrol) {
                start = closestStart(destination);
                marchOrigin = start;
            } else {
                // Occupied progress is the furthest joined member, even one not yet released,
                // falling back to headProgress.
                double occupied = members.stream()
                        .filter(member -> member.participating() && member.joined)
                        .mapToDouble(member -> member.progress)
                        .max()
                        .orElse(headProgress());
                splice = followingPlayer
                        ? route.forwardSpliceIndex(occupied, 4.0)
                        : route.size() - 1;
                start = route.point(splice);
                // If the splice point is more than 24 ahead of the head, extension waits five
                // ticks so the column can catch up.
                if (route.distance(splice) - headProgress() > 24.0) {
                    nextPlan = level.getGameTime() + 5;
                    return;
                }
                // Route points before the splice are passed as reserved and fingerprinted into the
                // query.
                for (int i = 0; i < splice; i++) {
                    reserved.add(route.point(i));
                }
            }
            if (searchWindow == null) {
                searchWindow = new MarchSearchWindow(level);
            }
            // The window keeps all member positions inside it. Until it is ready for this start,
            // destination and width, the search retries each tick.
            searchWindow.retainMembers(members.stream().map(Member::position).toList(), width);
            if (!searchWindow.ready(start, destination, corridorWidth)) {
                nextPlan = level.getGameTime() + 1;
                return;
            }
            var query = new MainQuery(
                    start,
                    destination,
                    MarchPathSearch.traversalProfile(travelers),
                    corridorWidth,
                    MarchSearchContext.fingerprint(reserved));
            var pending = MarchPathSearch.mainSegment(
                    level,
                    travelers,
                    start,
                    destination,
                    reserved,
                    corridorWidth,
                    formationId,
                    followingPlayer ? destination : null);
            // The base route is null for a local patrol. The execution origin is the start for a
            // fresh search, or otherwise the current head position on the route.
            mainSearch = new MainSearch(
                    ++nextRequestId,
                    pending,
                    localPatrol ? null : route,
                    splice,
                    destination,
                    level.getGameTime(),
                    query,
                    route == null ? start : route.sample(headProgress()));
            // The first snapshot may be published 20 ticks after the search starts.
            nextPublication = level.getGameTime() + 20;
            debug("search owner={} request={} active=1 from={} to={} preferred={} minimum={} splice={}",
                    playerId,
                    nextRequestId,
                    start,
                    destination,
                    corridorWidth,
                    width,
                    splice);
        }

        /**
         * Steps the pending search within the given budget and publishes its route. It retries
         * wider windows on exhaustion, caches failures, and schedules the next plan.
         */
        private void advanceMainSearch(int budget) {
            MainSearch pending = mainSearch;
            if (pending == null) {
                return;
            }
            long now = level.getGameTime();
            // Changed terrain invalidates the main search, the join search and the failure cache,
            // and planning resumes two ticks later.
            if (pending.search().terrainChanged()) {
                cancelMainSearch("terrain_changed");
                cancelJoinSearch();
                clearMainFailure();
                nextPlan = now + 2;
                return;
            }
            boolean finished = pending.search().step(budget);
            if (!finished && now < nextPublication) {
                return;
            }
            // A finished search publishes its result. An unfinished one publishes its snapshot,
            // and the snapshot is also used when the result is null.
            MarchRoute replacement = finished
                    ? pending.search().resultRoute()
                    : pending.search().snapshotRoute();
            if (replacement == null) {
                replacement = pending.search().snapshotRoute();
            }
            boolean reached = finished && pending.search().reachedTarget();
            // A snapshot already ready for the next window closes the segment early and is treated
            // as finished.
            if (!finished && pending.search().readyForNextWindow(replacement)) {
                pending.search().finishSegment();
                finished = true;
                replacement = pending.search().resultRoute();
                reached = pending.search().reachedTarget();
            }
            // Useful means at least four blocks of gain. Starting 50 from the destination with a
            // last point 47 away gains 3, which is not useful.
            boolean useful = replacement != null && replacement.size() > 1
                    && pending.query().from().distanceTo(pending.destination())
                    - replacement.point(replacement.size() - 1).distanceTo(pending.destination())
                    >= 4.0;
            // An exhausted, useless and unreached result is retried instead of published, if new
            // terrain has loaded or the window can still grow.
            if (finished
                    && !reached
                    && !useful
                    && pending.search().stopReason() == GroupPathfinder.StopReason.EXHAUSTED) {
                boolean retryLoaded = pending.search().hasNewTerrain();
                if (retryLoaded || searchWindow != null && searchWindow.expand()) {
                    debug("window_retry owner={} formation={} reason={} padding={}",
                            playerId,
                            formationId,
                            retryLoaded
                                    ? "new_loaded_terrain"
                                    : "expand_detour",
                            searchWindow == null ? -1 : searchWindow.padding());
                    clearMainFailure();
                    cancelMainSearch("window_retry");
                    nextPlan = now + 1;
                    return;
                }
            }
            publishMainSearch(pending, replacement, reached, finished);
            double remaining = route == null ? 0.0 : Math.max(0.0, route.length() - headProgress());
            // Snapshots are published every 5 ticks when at most 8 of route remain ahead of the
            // head, and every 20 ticks otherwise.
            nextPublication = now + (remaining <= 8.0 ? 5 : 20);
            if (!finished) {
                return;
            }
            // A failure replaces any cached one, and its watch is kept so the identical query can
            // be skipped until the terrain changes.
            MarchPathSearch.Failure failure = pending.search().takeFailure();
            if (failure != null) {
                clearMainFailure();
                failedMainQuery = pending.query();
                failedMainSearch = failure;
                failedMainExecutionOrigin = pending.executionOrigin();
                failure.watch().retainUntilChanged();
                debug("failure_cache_store owner={} reason={} bytes={}",
                        playerId,
                        failure.reason(),
                        failure.watch().retainedBytes());
            }
            debug("search_finished owner={} army={} formation={} reason={} from={} destination={} routeLength={}",
                    playerId,
                    armyId,
                    formationId,
                    pending.search().stopReason(),
                    pending.query().from(),
                    pending.destination(),
                    route == null ? 0.0 : route.length());
            cancelMainSearch("finished");
            // The next plan is at least one tick away and never sooner than 20 ticks after this
            // search started.
            nextPlan = Math.max(now + 1, pending.started() + 20);
        }

        /**
         * Query key for the failure cache. destination, profile and preferredWidth are compared
         * before a repeat search, and from is used to measure a result's gain.
         */
        private record MainQuery(Vec3 from,
                                 Vec3 destination,
                                 MarchTraversalProfile profile,
                                 int preferredWidth,
                                 String reserved) {}

        /**
         * One in-flight search with its request id, base route, splice index, start tick, query
         * and the origin it was planned from.
         */
        private record MainSearch(long id,
                                  MarchPathSearch search,
                                  MarchRoute base,
                                  int splice,
                                  Vec3 destination,
                                  long started,
                                  MainQuery query,
                                  Vec3 executionOrigin) {}
    }
}
