/*
 * Keeps a column of combat units marching along one shared route and adjusts each member's limit,
 * parking and speed every update. updateLimits is the per-update step: it releases members,
 * snapshots their bodies, decides who is at the march end or stopped, asks MarchParking for
 * blockers, then lets updateFollowingSpeed choose speed leaders before it writes each member's
 * limit and probes the route ahead. reviewLaneGeometry, trimTail and advancePatrol reshape the
 * route or the lanes. The cancel methods close pending path searches. close tears the column down,
 * and suspend saves member state around a close that leaves naval orders alone.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyIdleMovement;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.utils.FormationManager;

/**
 * Only nested private types are declared here, so all state lives in Column and SelectionGroup
 * instances.
 */
public final class MarchFormationManager {

    /**
     * A selection group identified by its own id, its army and its owner; close passes owner and
     * id to the naval state to cancel that group's naval orders.
     */
    private static final class SelectionGroup {
        private final UUID id;
        private final UUID army;
        private final UUID owner;
        /**
         * Starts at the smallest long, so it compares as earlier than any real game time until it
         * is set.
         */
        private long restoredAt = Long.MIN_VALUE;
        private long navalCommandRevision;
        private boolean manual;
        private boolean suspended;
        private UUID routeContinuationToken;
        private final java.util.Map<UUID, DeferredMarchOrderGoal.Order> tokens = new HashMap<>();
        private final Deque<Column.MarchOrder> pending = new ArrayDeque<>();

        private SelectionGroup(UUID id, UUID army, UUID owner) {
            this.id = id;
            this.army = army;
            this.owner = owner;
        }
    }

    /**
     * Per-member snapshot of position and footprint, built once per updateLimits call and indexed
     * like members, so every spacing test in one update sees the same positions.
     */
    private record ParkingBody(Vec3 position, double width, double depth,
                               double height, double desired) {}

    /**
     * A single marching column that owns its route, its members and every pending search.
     * Route-dependent methods expect route to be non-null.
     */
    private static final class Column {
        private final ServerLevel level;
        private final UUID playerId;
        private final UUID formationId;
        private boolean held;
        private boolean followingPlayer;
        /**
         * A fresh object that is compared only by identity; updateFollowingSpeed stamps it onto
         * each ordered member's intentCommand.
         */
        private Object commandIdentity = new Object();
        /**
         * Insertion order is kept, so close cancels naval orders group by group in the order the
         * groups were added.
         */
        private final Map<UUID, SelectionGroup> selectionGroups = new LinkedHashMap<>();
        private UUID armyId;
        private final List<Member> members = new ArrayList<>();
        private MarchNavalMember navalFollowAnchor;

        private boolean active = true;
        private MarchRoute route;

        /**
         * Keyed by Member identity; cancelJoinSearch closes each search before removing it, so no
         * search is dropped while still open.
         */
        private final Map<Member, MarchPathSearch> joinSearches = new IdentityHashMap<>();

        private MainSearch mainSearch;

        private MarchSearchWindow searchWindow;

        /**
         * Together with failedMainSearch and failedMainExecutionOrigin, this records the last
         * failed main search; canAdvanceFailedMain compares it with the current head, and
         * clearMainFailure drops it.
         */
        private MainQuery failedMainQuery;
        private MarchPathSearch.Failure failedMainSearch;
        private Vec3 failedMainExecutionOrigin;

        private boolean autonomous;
        private Vec3 idleAnchor;

        private boolean armyIdle;

        private boolean localPatrol;
        private MarchPathSearch patrolSearch;

        private long nextPatrol;

        private long patrolStarted;
        private boolean routeReachedTarget;
        private long nextPlan;
        private int width;
        private int corridorWidth;
        private MarchLayout layout;

        /**
         * Total route distance cut off the front by trimTail, so this value plus a member's
         * progress gives distance from the original route start.
         */
        private double routeOriginDistance;

        /**
         * Projects each marching member onto its lane and orders members head first by that
         * projected progress. It records parking and ahead intents, then gives each follower at
         * most one speed leader and one state, either slowed or catching up. The slowed and
         * catching flags from the previous call are passed back in as hysteresis.
         */
        private void updateFollowingSpeed(List<ParkingBody> bodies, int[] parking) {
            boolean[] previouslySlowed = new boolean[members.size()];
            boolean[] previouslyCatching = new boolean[members.size()];
            double[] actualProgress = new double[members.size()];
            List<Integer> ordered = new ArrayList<>();
            // Largest layout activation value, or 0 when there is no layout or it is empty. With
            // corridorWidth 3 and a reference of 4, speedClearance is hypot(3,4) = 5.
            double speedReference = layout == null
                    ? 0.0
                    : Arrays.stream(layout.activation).max().orElse(0.0);
            double speedClearance = Math.hypot(corridorWidth, speedReference);

            for (int index = 0; index < members.size(); index++) {
                Member member = members.get(index);
                previouslySlowed[index] = member.followingSlowed;
                previouslyCatching[index] = member.catchingUp;
                member.catchingUp = false;
                member.followingSlowed = false;
                member.speedLeader = -1;
                // Flags are reset before this check, so skipped members end with no leader and no
                // slowing. Their actualProgress stays 0 and they never enter ordered.
                if (!member.participating() || !member.released || !member.joined) {
                    continue;
                }
                ordered.add(index);
                // The projection is limited to three blocks either side of recorded progress and
                // clamped to the route. For example, progress 1.5 on a 10-block route searches [0,
                // 4.5].
                actualProgress[index] = member.lane().project(bodies.get(index).position(),
                        Math.max(0.0, member.progress - 3.0),
                        Math.min(route.length(), member.progress + 3.0));
            }
            // Sorted with the highest projected progress first, so position 0 is the head; equal
            // progress falls back to UUID order, which keeps ties stable from one update to the
            // next.
            ordered.sort(Comparator.comparingDouble((Integer index) -> actualProgress[index])
                    .reversed()
                    .thenComparing(index -> members.get(index).unit.getUUID()));
            // Intents are cleared on every member, not only ordered ones, so a member that drops
            // out keeps no stale blocker or command.
            for (Member member : members) {
                member.intentBlocker = null;
                member.intentAhead = null;
                member.intentUncertain = false;
                member.intentCommand = null;
                member.intentRoute = null;
            }

            // Record each member's parking blocker, tied peers in its lane and the member ahead of it.
            for (int back = 0; back < ordered.size(); back++) {
                int index = ordered.get(back);
                Member member = members.get(index);
                member.intentCommand = commandIdentity;
                member.intentRoute = route;
                if (parking[index] >= 0) {
                    member.intentBlocker = members.get(parking[index]);
                }
                // Earlier entries are never behind this member, so the scan stops at the first
                // peer more than 0.05 ahead; peers within that band on a shared lane are both
                // marked uncertain.
                for (int peer = back - 1; peer >= 0; peer--) {
                    int peerIndex = ordered.get(peer);
                    if (actualProgress[peerIndex] - actualProgress[index] > 0.05) {
                        break;
                    }
                    Member other = members.get(peerIndex);
                    if (sharesEffectiveLane(member, other, bodies.get(index),
                            bodies.get(peerIndex), actualProgress[peerIndex])) {
                        other.intentUncertain = true;
                        member.intentUncertain = true;
                    }
                }
                // The first earlier member that MarchSpacing counts as ahead and that shares the
                // lane becomes intentAhead; members ahead on other lanes are passed over.
                for (int front = back - 1; front >= 0; front--) {
                    int aheadIndex = ordered.get(front);
                    if (!MarchSpacing.isAhead(actualProgress[index], actualProgress[aheadIndex])) {
                        continue;
                    }
                    Member ahead = members.get(aheadIndex);
                    if (sharesEffectiveLane(member, ahead, bodies.get(index),
                            bodies.get(aheadIndex), actualProgress[aheadIndex])) {
                        member.intentAhead = ahead;
                        break;
                    }
                }
            }

            // Starts at 1 because the head has nobody ahead. Members with any parking result other
            // than -1 keep their parked handling and get no speed leader.
            for (int back = 1; back < ordered.size(); back++) {
                int index = ordered.get(back);
                Member member = members.get(index);
                if (parking[index] != -1 || member.waitingForLeader) {
                    continue;
                }
                ParkingBody body = bodies.get(index);
                // Search reach ahead is the larger of 48 formation-speed units and 1.5 times
                // speedClearance. At speed 0.25 with clearance 5 that is max(12, 7.5) = 12.
                double predecessorLimit = Math.max(
                        40.0
                                * FormationManager.getEntityFormationSpeed(member.unit)
                                * 1.2,
                        speedClearance * 1.5);
                for (int front = back - 1; front >= 0; front--) {
                    int aheadIndex = ordered.get(front);
                    Member ahead = members.get(aheadIndex);
                    double aheadGap = actualProgress[aheadIndex] - actualProgress[index];
                    // Later entries are even further ahead, so once one is beyond reach none can
                    // qualify.
                    if (aheadGap > predecessorLimit) {
                        break;
                    }
                    if (!MarchSpacing.isAhead(actualProgress[index], actualProgress[aheadIndex])) {
                        continue;
                    }
                    ParkingBody frontBody = bodies.get(aheadIndex);
                    if (!sharesEffectiveLane(member, ahead, body, frontBody, actualProgress[aheadIndex])) {
                        continue;
                    }
                    // The nearest shared-lane member ahead becomes the leader; every branch below
                    // then breaks, so no farther member is considered.
                    member.speedLeader = aheadIndex;
                    Vec3 footprint = body.position().subtract(frontBody.position());
                    // Reach at which the two bodies touch along the lane, plus three blocks of
                    // slack.
                    double contactAlong = MarchSpacing.parkingReach(body.width(),
                            body.depth(), frontBody.width(), frontBody.depth(),
                            body.desired(), frontBody.desired()) + 3.0;
                    // Slowed only when within contact reach along the lane, no more than two
                    // blocks apart vertically, and horizontally near; the previous slowed flag is
                    // passed in as hysteresis so the state does not flicker.
                    if (aheadGap <= contactAlong
                            && Math.abs(footprint.y) <= 2.0
                            && MarchSpacing.nearBodies(footprint.x, footprint.z,
                            body.desired(), frontBody.desired(), previouslySlowed[index])) {
                        member.followingSlowed = true;
                        break;
                    }
                    // The target gap is the larger of the desired spacing and the mean body depth;
                    // depths 1 and 2 give at least 1.5.
                    double catchUpGap = Math.max(
                            MarchSpacing.desiredGap(body.desired(), frontBody.desired()),
                            (body.depth() + frontBody.depth()) * 0.5);
                    member.catchingUp = MarchSpacing.shouldCatchUp(aheadGap,
                            footprint.horizontalDistanceSqr(), catchUpGap,
                            previouslyCatching[index], predecessorLimit);
                    break;
                }
            }
        }

        /**
         * Reports whether a joined member has finished at distance end. It returns true when the
         * member has overshot a shortened end, when its previous endpoint anchor still holds, or
         * when MarchParking accepts its remaining distance and offset.
         */
        private boolean atMarchEnd(Member member, double end) {
            if (route == null || !member.joined) {
                return false;
            }
            // Applies only when end was shortened below the route length; passing it by more than
            // 0.35 counts as arrived.
            if (end < route.length()
                    && member.progress > end + 0.35) {
                return true;
            }
            Vec3 endpoint = member.lane().sample(end);
            Vec3 offset = member.position().subtract(endpoint);
            if (MarchParking.retainsEndpoint(member.endpointAnchor, endpoint,
                    offset.horizontalDistanceSqr(), offset.y)) {
                return true;
            }
            // A member swimming at the endpoint with less than one block of vertical error is
            // treated as level with it.
            double verticalOffset = member.swimmingAt(member.lane().sample(end))
                    && Math.abs(offset.y) < 1.0 ? 0.0 : offset.y;
            return MarchParking.atEndpoint(end - member.progress,
                    offset.horizontalDistanceSqr(), verticalOffset, member.parkingRequested);
        }

        /**
         * Per-update step; route must be non-null. When following a player whose destination is
         * within two blocks of the route end, the end is pulled back 2.5 blocks so the column
         * stops short; a 30-block route ends at 27.5, and a very short one clamps at 0.
         */
        private void updateLimits(Vec3 destination) {
            double end = route.length();
            if (followingPlayer && route.sample(end).distanceToSqr(destination) < 4.0) {
                end = Math.max(0.0, end - 2.5);
            }
            releaseMembers();

            boolean[] leaderMembers = new boolean[members.size()];
            boolean[] endpoints = new boolean[members.size()];
            boolean[] stopped = new boolean[members.size()];
            boolean[] nearPlayerEndpoint = new boolean[members.size()];
            // Snapshot taken after releaseMembers, so newly released members are included.
            List<ParkingBody> parkingBodies = members.stream().map(Member::parkingBody).toList();
            for (int index = 0; index < members.size(); index++) {
                Member member = members.get(index);
                leaderMembers[index] = member.isGeneral();
                // Cleared here for every member before the parking decision, so the blocker lambda
                // and updateFollowingSpeed read the value this loop leaves.
                member.waitingForLeader = false;
                if (!member.participating() || !member.released || !member.joined) {
                    // Members outside the march lose their anchor, so retainsEndpoint cannot reuse
                    // an old endpoint when they rejoin.
                    member.endpointAnchor = null;
                    continue;
                }

                // Near the player's endpoint means within 2.5 blocks of end along the route,
                // within 2 blocks vertically, and horizontally close under MarchSpacing, with last
                // update's parking request as hysteresis.
                nearPlayerEndpoint[index] = followingPlayer
                        && end - member.progress < 2.5
                        && Math.abs(destination.y - member.position().y) < 2.0
                        && MarchSpacing.nearPredecessor(member.position().subtract(destination).horizontalDistanceSqr(),
                        2.5, member.parkingRequested);
                boolean atMarchEnd = atMarchEnd(member, end);
                // The lane point at end is kept as the anchor that the next atMarchEnd call passes
                // to retainsEndpoint.
                member.endpointAnchor = atMarchEnd
                        ? member.lane().sample(end)
                        : null;
                endpoints[index] = atMarchEnd || nearPlayerEndpoint[index];
                // Stopped means parking was already requested last update and navigation has
                // finished.
                stopped[index] = member.parkingRequested
                        && member.unit.getNavigation().isDone();
            }
            // A back member may be blocked by a front one only if the back member is not a general
            // or the front one is, so generals yield only to generals. Both members must be active
            // in the march, near each other and on a shared lane.
            int[] parking = MarchParking.blockers(endpoints, stopped, (back, front) -> {
                Member member = members.get(back);
                Member blocker = members.get(front);
                ParkingBody memberBody = parkingBodies.get(back);
                ParkingBody blockerBody = parkingBodies.get(front);
                return (!leaderMembers[back] || leaderMembers[front])
                        && member.participating()
                        && blocker.participating()
                        && member.released
                        && member.joined
                        && !member.waitingForLeader
                        && !blocker.waitingForLeader
                        && nearMember(member, blocker, memberBody, blockerBody,
                        member.waitingForSpace)
                        && sharesEffectiveLane(member, blocker, memberBody, blockerBody);
            });
            // Speed leaders are chosen after parking, so parked members are skipped there.
            updateFollowingSpeed(parkingBodies, parking);
            for (int index = 0; index < members.size(); index++) {
                Member member = members.get(index);
                // Released members that have not joined still get limit and parking state, but
                // they skip the route probe below.
                if (!member.participating() || !member.released) {
                    continue;
                }
                member.limit = end;
                member.blockedBy = -1;
                member.parkingRequested = parking[index] != -1;
                member.parked = member.parkingRequested && stopped[index];
                boolean waitingForSpace = member.parkingRequested;
                if (waitingForSpace) {
                    // blockedBy holds the blocking member's index, -2 for parking near the
                    // player's endpoint, -3 for other endpoint parking, and -1 when not waiting.
                    member.blockedBy = parking[index] >= 0
                            ? parking[index]
                            : nearPlayerEndpoint[index]
                            ? -2
                            : -3;
                }
                member.waitingForSpace = waitingForSpace;
                member.logState();

                if (!member.joined) {
                    continue;
                }
                // Probes the next three route points in the direction of travel, backwards when
                // limit is behind progress, clamped to the route. The first point that cannot be
                // stood on invalidates the route and ends this update, so later members are not
                // processed.
                int current = route.indexAt(member.progress);
                int direction = member.limit < member.progress ? -1 : 1;
                for (int offset = 1; offset <= 3; offset++) {
                    int checked = Math.max(0, Math.min(route.size() - 1,
                            current + direction * offset));
                    if (!canStandAt(route.point(checked))) {
                        invalidateRoute(checked);
                        return;
                    }
                }
            }
        }

        /**
         * The route point shifted sideways by the member's lane offset, scaled by
         * MarchLane.offsetAt for the unit's clearance width, then moved to a standable surface. A
         * boat's height is used when the unit reports a collision-size target.
         */
        private Vec3 preferredLanePoint(Member member, int routeIndex) {
            double laneDistance = route.distance(routeIndex);
            Vec3 routePoint = route.point(routeIndex);
            double lateralOffset = MarchLane.offsetAt(route, routeIndex, member.laneOffset,
                    GroupPathingManager.resolveClearanceWidth(member.unit));
            Vec3 candidate = routePoint.add(route.side(laneDistance).scale(lateralOffset));
            Entity boat = member.unit.getCollisionSizeTarget();
            double clearanceHeight = (boat == null ? member.unit : boat).getBbHeight();
            return MarchClearance.surfacePosition(level, member.unit, candidate, member.width(),
                    clearanceHeight, member.laneStep,
                    MarchLane.lateralDropLimit(member.laneStep, member.laneFall));
        }

        /**
         * Runs only for a lane built from the current route when a review is due, staggered by
         * UUID hash and repeated at most every 20 ticks. It compares up to four lane samples ahead
         * of the member with their preferred points and rebuilds the lane when a sample or segment
         * does not fit, or when a better point fits.
         */
        private void reviewLaneGeometry(Member member, long now) {
            if (!member.participating() || member.lane == null
                    || member.laneSource != route
                    || !MarchAdmission.laneReviewDue(now, member.nextLaneReview,
                    member.unit.getUUID().hashCode())) {
                return;
            }
            member.nextLaneReview = now + 20L;
            MarchLane currentLane = member.lane;
            // Unjoined members are reviewed from their entry progress, because they have no route
            // progress yet.
            int start = route.indexAt(member.joined ? member.progress : member.entryProgress);
            int direction = member.joined && member.limit < member.progress ? -1 : 1;
            long signature = 1L;
            boolean rebuild = false;
            int previous = -1;
            for (int offset = 0; offset <= 3; offset++) {
                int index = Math.max(0, Math.min(route.size() - 1, start + direction * offset));
                // Near the route ends clamping repeats an index, so sampling stops there instead
                // of testing it twice.
                if (index == previous) {
                    break;
                }
                previous = index;
                Vec3 actual = currentLane.sample(route.distance(index));
                Vec3 ideal = preferredLanePoint(member, index);
                boolean actualFits = laneFits(member, actual);
                // When the lane already sits on the preferred point, the same fit result is
                // reused.
                boolean idealFits = actual.equals(ideal) ? actualFits : laneFits(member, ideal);
                boolean actualSegment = true;
                boolean idealSegment = true;
                if (offset > 0) {
                    int previousIndex = Math.max(0, Math.min(route.size() - 1,
                            index - direction));
                    Vec3 previousPoint = currentLane.sample(route.distance(previousIndex));
                    // Segments whose two ends both lie on route centre points are not rechecked.
                    if (!actual.equals(route.point(index))
                            || !previousPoint.equals(route.point(previousIndex))) {
                        actualSegment = laneSegmentFits(member, previousPoint, actual);
                    }
                }
                // A correction only counts when the segments to the neighbouring
                // corrected samples also fit.
                if (!actual.equals(ideal) && idealFits) {
                    for (int neighbor : new int[] {index - 1, index + 1}) {
                        if (neighbor < 0 || neighbor >= route.size()) {
                            continue;
                        }
                        Vec3 neighborIdeal = preferredLanePoint(member, neighbor);
                        if (!laneFits(member, neighborIdeal)) {
                            // If a neighbour's preferred point does not fit, the segment is tested
                            // against the lane's current point there instead.
                            neighborIdeal = currentLane.sample(route.distance(neighbor));
                        }
                        idealSegment &= neighbor < index
                                ? laneSegmentFits(member, neighborIdeal, ideal)
                                : laneSegmentFits(member, ideal, neighborIdeal);
                    }
                }
                // A 31-multiplier hash over indices, points and four flag bits (1, 2, 4, 8) that
                // identifies the reviewed situation.
                signature = 31L * signature + index;
                signature = 31L * signature + actual.hashCode();
                signature = 31L * signature + ideal.hashCode();
                signature = 31L * signature + (actualFits ? 1 : 0)
                        + (idealFits ? 2 : 0) + (actualSegment ? 4 : 0)
                        + (idealSegment ? 8 : 0);
                // && binds tighter than ||, so a lane that differs from its preferred point only
                // triggers a rebuild when that point and its neighbour segments fit.
                rebuild |= !actualFits || !actualSegment || !actual.equals(ideal)
                        && idealFits && idealSegment;
            }
            // The signature is stored even when nothing is rebuilt, so an unchanged situation is
            // not rebuilt at the next review.
            if (!rebuild || signature == member.laneReviewSignature) {
                member.laneReviewSignature = signature;
                return;
            }

            MarchLane rebuilt = member.createLane(member.laneOffset);
            // The lane is swapped only if its shape changed; the navigation and entry caches built
            // from the old lane are dropped with it.
            if (!rebuilt.sameShape(currentLane)) {
                member.lane = rebuilt;
                member.navigationRoute = null;
                member.entryLanes = null;
                member.entryPointCache = null;
                member.entryPointLanes = null;
                member.nearestEntry = null;
            }
            member.laneReviewSignature = signature;
        }

        /**
         * The parameter is a route node index that shadows the field; this.route is the route
         * itself. All members stop where they are and searches are cancelled. A block beyond the
         * head's node keeps the route up to the last standable node; otherwise the leader route is
         * reset. nextPlan 0 asks for replanning.
         */
        private void invalidateRoute(int route) {
            MarchFollowConstraint.forgetConnection(formationId);
            MarchFormationManager.debug("blocked owner={} node={} position={} head={} minimum={}",
                    playerId, route, this.route.point(route),
                    headProgress(), width);
            for (Member dispatched : members) {
                dispatched.limit = dispatched.progress;
                if (dispatched.participating()) {
                    dispatched.halt();
                }
            }
            cancelSearch("body_blocked");
            int trustedHead = this.route.indexAt(headProgress());
            if (route > trustedHead) {
                int trustedTail = trustedHead;
                // Extends from the head's node while nodes stay standable. Head at node 5, block
                // at 9, nodes 6 and 7 standable and 8 not, gives trustedTail 7.
                for (int safe = trustedHead + 1; safe < route
                        && canStandAt(this.route.point(safe)); safe++) {
                    trustedTail = safe;
                }
                this.route = this.route.splice(trustedTail, List.of(this.route.point(trustedTail)));
            } else {
                resetLeaderRoute();
            }
            routeReachedTarget = false;
            nextPlan = 0L;
        }

        /**
         * Runs only with no pending searches and every member released and joined. It drops nodes
         * more than four blocks behind the rearmost member and shifts every member's distances by
         * the removed length, clamping entryProgress at 0.
         */
        private void trimTail() {
            if (!joinSearches.isEmpty() || mainSearch != null
                    || members.stream().anyMatch(member -> !member.released || !member.joined)) {
                return;
            }
            double minimum = members.stream().mapToDouble(member -> member.progress).min().orElse(0.0);
            int removeBefore = route.indexAt(Math.max(0.0, minimum - 4.0));
            // Trimming waits until at least 32 nodes can go, so small trims are batched.
            if (removeBefore < 32) {
                return;
            }
            double removedDistance = route.distance(removeBefore);
            route = route.trimBefore(removeBefore);
            routeOriginDistance += removedDistance;
            for (Member member : members) {
                member.progress -= removedDistance;
                member.limit -= removedDistance;
                member.entryProgress = Math.max(0.0, member.entryProgress - removedDistance);
            }
        }

        /**
         * Plans idle patrol routes for an autonomous column while its army is idle and no member
         * is yielding to combat. A finished search installs its route, and otherwise a new search
         * is started around idleAnchor once the chunks are loaded and the march budget allows.
         */
        private void advancePatrol(int budget, long now) {
            if (!autonomous || !armyIdle || held
                    || members.stream().anyMatch(Member::yieldingToCombat)) {
                return;
            }
            // A column on a non-patrol route waits until every route member is parked before
            // patrolling.
            if (route != null && !localPatrol && (!armyIdle || !allRouteMembersParked())) {
                return;
            }
            // A running search is stepped within budget. Only a search that reached its target
            // yields a route, and routes of one block or less are ignored.
            if (patrolSearch != null) {
                if (!patrolSearch.step(budget)) {
                    return;
                }
                MarchRoute planned = patrolSearch.reachedTarget() ? patrolSearch.resultRoute() : null;
                cancelPatrolSearch();
                // The next patrol comes 160 to 239 ticks later, offset by the formation's hash so
                // columns do not all replan together.
                nextPatrol = now + 160L + Math.floorMod(formationId.hashCode(), 80);
                if (planned != null && planned.length() > 1.0) {
                    cancelJoinSearch();
                    installRoute(planned);
                    localPatrol = true;
                    routeReachedTarget = false;
                    patrolStarted = now;
                }
                return;
            }
            if (now < nextPatrol) {
                return;
            }
            // A patrol in progress gets up to 400 ticks for members to park before another is
            // planned.
            if (localPatrol && now - patrolStarted < 400L
                    && members.stream().anyMatch(member -> member.participating() && !member.parked)) {
                return;
            }
            Member leader = general();
            if (leader == null || !leader.stillCommanded()) {
                return;
            }
            // Set before the later checks, so any early return retries after 100 ticks.
            nextPatrol = now + 100L;
            // Fixed on the first patrol, so later patrols are chosen relative to the same anchor.
            if (idleAnchor == null) {
                idleAnchor = leader.position();
            }
            Path destination = ArmyIdleMovement.findPath(leader.unit, idleAnchor, 10);
            if (destination == null || destination.getEndNode() == null) {
                return;
            }
            Vec3 target = Vec3.atBottomCenterOf(destination.getEndNode().asBlockPos());
            Vec3 leaderPosition = leader.position();
            int scanMargin = 18 + corridorWidth;
            // Subtraction binds before the shift, so the padded block range becomes chunk
            // coordinates. x from 100 to 130 with margin 20 gives chunks 5 to 9. Any unloaded
            // chunk cancels the attempt.
            int minX = Mth.floor(Math.min(leaderPosition.x, target.x)) - scanMargin >> 4;
            int maxX = Mth.floor(Math.max(leaderPosition.x, target.x)) + scanMargin >> 4;
            int minZ = Mth.floor(Math.min(leaderPosition.z, target.z)) - scanMargin >> 4;
            int maxZ = Mth.floor(Math.max(leaderPosition.z, target.z)) + scanMargin >> 4;
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                for (int chunkX = minX; chunkX <= maxX; chunkX++) {
                    if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return;
                    }
                }
            }
            // Needs two budget units; without them it retries next tick. The scope is closed by
            // try-with-resources.
            try (PathingBudget.Scope cost = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
                if (!cost.take(2L)) {
                    nextPatrol = now + 1L;
                    return;
                }
                patrolSearch = MarchPathSearch.completeRoute(level,
                        members.stream().map(member -> member.unit).toList(),
                        leaderPosition, target, List.of(), corridorWidth, 16);
            }
        }

        private void cancelPatrolSearch() {
            if (patrolSearch != null) {
                patrolSearch.close();
            }
            patrolSearch = null;
        }

        private void cancelJoinSearch(Member member) {
            MarchPathSearch search = joinSearches.remove(member);
            if (search != null) {
                search.close();
            }
        }

        private void cancelJoinSearch() {
            joinSearches.values().forEach(MarchPathSearch::close);
            joinSearches.clear();
        }

        private void cancelMainSearch() {
            cancelMainSearch("controller_update");
        }

        /**
         * Logs the request before closing its search.
         */
        private void cancelMainSearch(String reason) {
            if (mainSearch != null) {
                MarchFormationManager.debug("search_cancel owner={} army={} formation={} request={} reason={} from={} destination={}",
                        playerId, armyId, formationId, mainSearch.id(), reason,
                        mainSearch.query().from(), mainSearch.destination());
                mainSearch.search().close();
                mainSearch = null;
            }
        }

        private void cancelSearch() {
            cancelSearch("controller_update");
        }

        /**
         * Closes the window and debug view, then patrol, join and main searches; the reason is
         * passed only to the main search log.
         */
        private void cancelSearch(String reason) {
            if (searchWindow != null) {
                searchWindow.close();
                searchWindow = null;
            }
            MarchSearchDebug.remove(level, formationId);
            cancelPatrolSearch();
            cancelJoinSearch();
            cancelMainSearch(reason);
        }

        /**
         * Captures the state of each living member whose save is non-null, then closes without
         * cancelling naval orders. Afterwards it gives those units back their saved formation
         * group and pending march state, so they can rejoin a march.
         */
        private void suspend() {
            java.util.IdentityHashMap<BaseCombatEntity, CompoundTag> states = new java.util.IdentityHashMap<>();
            for (Member member : members) {
                CompoundTag state = MarchFormationManager.saveMember(member.unit);
                if (state != null && member.unit.isAlive()) {
                    states.put(member.unit, state);
                }
            }
            close(false);
            states.forEach((unit, state) -> {
                unit.assignFormationGroup(state.getUUID("Formation"), "march");
                unit.setPendingMarchState(state);
            });
        }

        /**
         * True only when a failed query exists and the origin a new search would start from has
         * changed. With no route it compares against the closest start; with a route, both the
         * head position and the submit node must differ. The submit node is four blocks ahead when
         * following a player, else the last node.
         */
        private boolean canAdvanceFailedMain() {
            if (failedMainQuery == null) {
                return false;
            }
            if (route == null) {
                return PathSearchPolicy.newOrigin(failedMainQuery.from(), closestStart(failedMainQuery.destination()));
            }
            int submitted = followingPlayer
                    ? route.forwardSpliceIndex(headProgress(), 4.0)
                    : route.size() - 1;
            return PathSearchPolicy.newOrigin(failedMainExecutionOrigin, route.sample(headProgress()))
                    && PathSearchPolicy.newOrigin(failedMainQuery.from(), route.point(submitted));
        }

        /**
         * Closes the failure's watch before forgetting it.
         */
        private void clearMainFailure() {
            if (failedMainSearch != null) {
                failedMainSearch.watch().close();
            }
            failedMainSearch = null;
            failedMainQuery = null;
        }

        private void close() {
            close(true);
        }

        /**
         * Naval orders are cancelled per selection group only when asked. The window is nulled
         * after closing, so cancelSearch does not close it again. Members that are still commanded
         * are halted, stripped of commanded goals and set to hold. route is cleared last because
         * the earlier steps may still read it.
         */
        private void close(boolean cancelNaval) {
            if (cancelNaval && naval()) {
                MarchNavalState navalState = MarchNavalState.get(level.getServer());
                if (navalState != null) {
                    for (SelectionGroup group : selectionGroups.values()) {
                        navalState.cancel(group.owner, group.id, level.getGameTime());
                    }
                }
            }
            if (navalFollowAnchor != null) {
                navalFollowAnchor.stop();
                navalFollowAnchor = null;
            }
            MarchFollowConstraint.clear(formationId);
            if (searchWindow != null) {
                searchWindow.close();
                searchWindow = null;
            }
            clearMainFailure();
            active = false;
            cancelSearch();
            for (Member member : members) {
                member.releaseFormation(false);
                member.active = false;
                member.goal.releaseMovementSpeed();
                if (member.stillCommanded()) {
                    member.halt();
                    member.unit.clearCommandedGoals();
                    member.unit.setCommandHold(true);
                }
            }
            route = null;
        }
    }

}
