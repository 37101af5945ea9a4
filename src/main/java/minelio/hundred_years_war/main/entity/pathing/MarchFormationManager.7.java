/*
 * Keeps the state of marching columns, in which a controlling player or an army leader moves a set
 * of combat units along a shared route. Each Column owns its members, a queue of march orders, the
 * active route and search state, and the selection groups its units came from. Each tick advances
 * the order queue, drops members that died or slipped out of control, and sends naval columns to
 * their own logic. For land columns it then checks navigation, replans every 20 ticks, splits the
 * tick budget among searches, and updates progress, entries and limits. Naval membership and
 * orders are mirrored into MarchNavalState snapshots, and the roster takes back the expected
 * members and revisions they return.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class MarchFormationManager {

    /**
     * A set of units selected together under one owner and optional army; members point back to
     * it, and it carries deferred order tokens and pending march orders that are cleared whenever
     * the group is re-adopted by addMembers.
     */
    private static final class SelectionGroup {

        private final UUID id;
        private final UUID army;
        private final UUID owner;
        /**
         * Starts at Long.MIN_VALUE, a value below any game time.
         */
        private long restoredAt = Long.MIN_VALUE;
        /**
         * Set from the command revision of the saved naval snapshot in rememberNavalOrder.
         */
        private long navalCommandRevision;
        private boolean manual;
        private boolean suspended;
        /**
         * Cleared on every route reset; while all groups are suspended and any of them still holds
         * one, tick keeps the current route instead of resetting it, and a general without command
         * in player mode is not treated as gone while its group holds one.
         */
        private UUID routeContinuationToken;
        private final Map<UUID, DeferredMarchOrderGoal.Order> tokens = new HashMap<>();
        private final Deque<Column.MarchOrder> pending = new ArrayDeque<>();

        private SelectionGroup(UUID id, UUID army, UUID owner) {
            this.id = id;
            this.army = army;
            this.owner = owner;
        }
    }

    /**
     * One formation's march: its owner, leader, members, order queue, route, searches and naval
     * roster, advanced by tick.
     */
    private static final class Column {

        private final ServerLevel level;
        /**
         * Compared with unit and general owner UUIDs in army mode, and also written into leaderId
         * when the leader leaves the column.
         */
        private final UUID playerId;
        /**
         * Looked up as an online player when the column has no army; that player's control decides
         * which units stay members.
         */
        private UUID controllerId;
        /**
         * Entity looked up as the leader in army mode; that entity must be a BaseCombatEntity
         * owned by playerId or tick fails.
         */
        private UUID leaderId;
        private final UUID formationId;

        /**
         * The shorter constructors default to no follow target, no hold and a fresh random token,
         * so two orders to the same position with the same flags still differ as records.
         */
        private record MarchOrder(Vec3 position, boolean attack, UUID followTarget, boolean hold, UUID token) {

            private MarchOrder(Vec3 position, boolean attack) {
                this(position, attack, null, false);
            }

            private MarchOrder(Vec3 position, boolean attack, UUID followTarget, boolean hold) {
                this(position, attack, followTarget, hold, UUID.randomUUID());
            }
        }

        /**
         * Queued orders; tick only takes the head once commandReached reports the current command
         * done.
         */
        private final Deque<MarchOrder> destinations = new ArrayDeque<>();
        private boolean held;

        private boolean attackMove;
        private boolean followingPlayer;
        private UUID followTargetId;
        /**
         * Replaced by the order just taken from the queue each time tick advances it.
         */
        private Object commandIdentity = new Object();
        /**
         * Insertion-ordered; membersChanged drops any group no member and no naval roster entry
         * refers to.
         */
        private final Map<UUID, SelectionGroup> selectionGroups = new LinkedHashMap<>();
        private UUID armyId;
        /**
         * In army mode tick stops, returning false, once more than 40 ticks pass without this
         * being refreshed.
         */
        private long lastArmySync;
        private Vec3 marchOrigin;
        private Vec3 armyDestination;
        private boolean mapDestination;
        private boolean travelOrdered;

        /**
         * UUIDs of living army units removed from the column after leaving command; while
         * non-empty, a column with no members still ticks true.
         */
        private final Set<UUID> armyOverrides = new HashSet<>();
        private final List<Member> members = new ArrayList<>();
        private final MarchNavalRoster navalRoster = new MarchNavalRoster();

        private MarchNavalMember navalFollowAnchor;
        /**
         * Cleared whenever membership, the naval roster or the leader route changes.
         */
        private Object navalCompletedCommand;

        private boolean active = true;
        private boolean paused;
        private MarchRoute route;
        private Vec3 requestedPlayerPosition;
        private MainSearch mainSearch;

        /**
         * Trimmed to member positions every 10 ticks and closed once the destination is completed
         * and all route members are parked.
         */
        private MarchSearchWindow searchWindow;

        private boolean autonomous;
        private Vec3 idleAnchor;
        private boolean armyIdle;
        private boolean localPatrol;

        private boolean temporaryControl;
        private long nextPatrol;
        /**
         * Compared with the live destination to decide whether the current march is complete.
         */
        private Vec3 appliedDestination;
        private boolean routeReachedTarget;
        /**
         * Earliest game time for the next replan; 0 forces a replan on the next tick.
         */
        private long nextPlan;
        private int width;
        private int height;
        private int corridorWidth;
        private double routeOriginDistance;
        /**
         * Starts true so entry columns are assigned as soon as the first route exists.
         */
        private boolean entryPlanDirty = true;

        private boolean layoutDirty;
        private MarchTraversalProfile traversalProfile;
        private MarchPhysicalAccess physicalAccess;
        /**
         * Game time of the cached physicalAccess; the cache is rebuilt when this differs from the
         * current time.
         */
        private long physicalAccessTick = Long.MIN_VALUE;

        /**
         * Reset at the start of every tick.
         */
        private long generalEntryTick = Long.MIN_VALUE;

        /**
         * Publishes or clears this column's follow constraint on the followed entity: it is
         * cleared for naval columns, when not following, held or inactive, when the target is not
         * a BaseCombatEntity, or when no commanded, unsuspended member remains.
         */
        private void publishFollowConstraint() {
            if (naval()) {
                MarchFollowConstraint.clear(formationId);
                return;
            }
            Entity target = followingPlayer && !held && active
                    ? MarchFormationManager.resolveFollowTarget(level, followTargetId)
                    : null;
            if (!(target instanceof BaseCombatEntity combat)
                    || members.stream().noneMatch(member -> member.stillCommanded() && !member.selectionGroup.suspended)) {
                MarchFollowConstraint.clear(formationId);
                return;
            }
            Vec3 position = SableEntityRotationCompat.getLongDistancePathingPosition(combat.getPathingPositionTarget());
            double gap = Double.POSITIVE_INFINITY;
            boolean connected = false;
            // Without a route the gap stays infinite and the target counts as unconnected; with
            // one, the target is projected onto the route starting 2 blocks behind the head,
            // clamped at 0.
            if (route != null) {
                double projected = route.project(position, Math.max(0.0D, headProgress() - 2.0D), route.length());
                Vec3 onRoute = route.sample(projected);
                // Connected means the target lies within 2 blocks of its projection (squared
                // distance 4) and the short segment between them is physically passable.
                connected = position.distanceToSqr(onRoute) <= 4.0D
                    && laneSegmentFitsForFollow(onRoute, position);
                // Route distance ahead of the head plus the off-route offset; for example, head at
                // 30, projection at 35 and an offset of 1.5 give a gap of 6.5, while a projection
                // behind the head only counts the offset.
                gap = Math.max(0.0D, projected - headProgress()) + position.distanceTo(onRoute);
            }
            // The last argument is the position of the joined participating member with the most
            // progress, or null if none has joined.
            MarchFollowConstraint.publish(combat, formationId,
                    members.stream()
                            .filter(member -> member.stillCommanded()
                                    && !member.selectionGroup.suspended)
                            .map(member -> member.unit)
                            .toList(),
                    corridorWidth,
                    gap,
                    connected,
                    members.stream()
                            .filter(member -> member.participating() && member.joined)
                            .max(Comparator.comparingDouble(member -> member.progress))
                            .map(Member::position)
                            .orElse(null));
        }

        private boolean laneSegmentFitsForFollow(Vec3 from, Vec3 to) {
            return physicalAccess().connects(from, to);
        }

        /**
         * Built at most once per game tick from the current traversal units, using the stored
         * traversal profile if one exists and otherwise deriving one from those units.
         */
        private MarchPhysicalAccess physicalAccess() {
            if (physicalAccess == null || physicalAccessTick != level.getGameTime()) {
                List<BaseCombatEntity> travelers = traversalUnits();
                MarchTraversalProfile profile = traversalProfile == null
                        ? MarchPathSearch.traversalProfile(travelers)
                        : traversalProfile;
                physicalAccess = new MarchPhysicalAccess(level, travelers, profile);
                physicalAccessTick = level.getGameTime();
            }
            return physicalAccess;
        }

        /**
         * Drops the route, all searches and the naval follow anchor, and clears per-member lane,
         * entry, progress and navigation state so the next plan starts from scratch; the idle
         * anchor becomes the general's position, or the march origin if there is no general.
         */
        private void resetLeaderRoute() {
            navalCompletedCommand = null;
            if (navalFollowAnchor != null) {
                navalFollowAnchor.stop();
                navalFollowAnchor = null;
            }
            selectionGroups.values().forEach(group -> group.routeContinuationToken = null);
            Member leader = general();
            idleAnchor = leader == null ? marchOrigin : leader.position();
            localPatrol = false;
            // Staggers patrols: the next one comes 20 to 99 ticks from now, so a formation whose
            // hash gives 35 mod 80 patrols 55 ticks later.
            nextPatrol = level.getGameTime() + 20L + Math.floorMod(formationId.hashCode(), 80);
            cancelSearch("route_reset");
            route = null;
            routeOriginDistance = 0.0D;
            requestedPlayerPosition = null;
            appliedDestination = null;
            routeReachedTarget = false;
            nextPlan = 0L;
            paused = false;
            layoutDirty = true;
            entryPlanDirty = true;
            for (Member member : members) {
                if (member.navalMovement != null) {
                    member.navalMovement.resetOrder();
                }
                member.plannedLane = -1;
                member.followingSlowed = false;
                member.catchingUp = false;
                member.speedLeader = -1;
                member.waitingForLeader = false;
                member.released = false;
                // Must run before joined is cleared below: members already on the route keep their
                // entry lane through the reset.
                member.preserveEntryLane |= member.joined;
                // Copied before resetLane so the approach keeps the last lateral offset.
                member.approachLateral = member.lateral;
                member.joined = false;
                member.entryWaitingSince = Long.MIN_VALUE;
                member.joiningRoute = null;
                member.limit = 0.0D;
                member.entryProgress = 0.0D;
                member.progress = 0.0D;
                member.parkingRequested = false;
                member.parked = false;
                member.waitingForSpace = false;
                member.blockedBy = -1;
                member.nextJoinAttempt = 0L;
                member.failedEntries = 0;
                member.joiningProgress = 0.0D;
                member.joiningCorridorNodes = 0;
                member.resetLane();
                // Only commanded units not yielding to combat are stopped, so fighting units keep
                // moving.
                if (member.stillCommanded() && !member.yieldingToCombat()) {
                    member.halt();
                }
                member.navigationPath = null;
                member.navigationPaused = false;
                member.navigationBackwards = false;
                member.navigationLimit = 0.0D;
                member.trackingEntry = null;
                member.lastAdvanceTick = -1L;
            }
        }

        /**
         * Orders newcomers: the general first, then by squared distance to the player's
         * long-distance pathing position, with the unit UUID as a deterministic tie-break.
         */
        private Comparator<Member> insertionOrder(LivingEntity player) {
            Vec3 destination = SableEntityRotationCompat.getLongDistancePathingPosition(player);
            return Comparator
                    .<Member>comparingInt(member -> member.isGeneral() ? 0 : 1)
                    .thenComparingDouble(member -> member.position().distanceToSqr(destination))
                    .thenComparing(member -> member.unit.getUUID());
        }

        /**
         * With no original groups, every addition becomes a Member under a new selection group.
         */
        private void addMembers(LivingEntity player, List<BaseCombatEntity> additions) {
            addMembers(player, additions, Map.of());
        }

        /**
         * Units whose UUID maps to an original group rejoin that group with its pending orders and
         * tokens wiped and suspension lifted; putIfAbsent keeps a group already registered under
         * that id. The merged order then replaces the member list.
         */
        private void addMembers(
                LivingEntity player,
                List<BaseCombatEntity> additions,
                Map<UUID, SelectionGroup> originalGroups
        ) {
            List<Member> incoming = new ArrayList<>();
            for (BaseCombatEntity unit : additions) {
                SelectionGroup original = originalGroups.get(unit.getUUID());
                if (original == null) {
                    incoming.add(new Member(this, unit));
                } else {
                    original.pending.clear();
                    original.tokens.clear();
                    original.suspended = false;
                    selectionGroups.putIfAbsent(original.id, original);
                    incoming.add(new Member(this, unit, original));
                }
            }
            List<Member> merged = MarchLayout.mergeOrder(members, incoming, insertionOrder(player));
            members.clear();
            members.addAll(merged);
            MarchFormationManager.debug("membership owner={} action=add added={} total={}",
                    playerId, incoming.size(), members.size());
            membersChanged();
            // When refreshClearance reports true, the existing route is discarded and members are
            // halted so a route fitting the new traversal needs is planned.
            if (refreshClearance()) {
                rebuildForTraversalChange();
            }
            // Goals are attached only after membership and clearance are updated, at priority 1.
            for (Member member : incoming) {
                member.unit.addCustomGoal(1, member.goal);
            }

            rememberNavalOrders();
        }

        /**
         * Called after any membership change: prunes orphaned selection groups, reorders the naval
         * roster to match member order, persists naval membership, cancels searches and marks the
         * layout dirty.
         */
        private void membersChanged() {
            navalCompletedCommand = null;

            // A group survives while either a member or a naval roster entry still refers to it.
            selectionGroups.keySet().removeIf(id -> !navalRoster.containsGroup(id)
                    && members.stream().noneMatch(member -> member.selectionGroup.id.equals(id)));
            navalRoster.order(members.stream().map(member -> member.unit.getUUID()).toList());
            rememberNavalMembership();
            cancelSearch("membership_changed");
            layoutDirty = true;
            MarchFormationManager.debug("membership owner={} action=reindex remaining={}",
                    playerId, members.size());
        }

        /**
         * A lighter reset than resetLeaderRoute: the route and join state go, but progress, lanes
         * and the naval anchor are untouched; nextPlan 0 makes the next tick replan at once.
         */
        private void rebuildForTraversalChange() {
            cancelSearch();
            route = null;
            routeOriginDistance = 0.0D;
            nextPlan = 0L;
            requestedPlayerPosition = null;
            routeReachedTarget = false;
            MarchFormationManager.debug("replan owner={} reason=stricter_traversal minimum={} height={}",
                    playerId, width, height);
            for (Member member : members) {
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
         * Returns false when the column is inactive, its army sync is stale, the controller or
         * leader is missing, dead or in another level, or the army leader is not owned by
         * playerId. With no members left, it returns true only if naval ships or army overrides
         * remain; naval columns return the naval tick's result; otherwise it returns true.
         */
        private boolean tick(int budget) {
            generalEntryTick = Long.MIN_VALUE;
            if (!active) {
                return false;
            }
            // Following a target that would form a follow cycle turns into a hold.
            if (followingPlayer && MarchFormationManager.followWouldCycle(this, followTargetId)) {
                hold();
            }
            // Once the current command is reached, the next queued order becomes the command:
            // following ends, the order's position becomes the army destination, and members
            // resume if the attack flag changed.
            if (!destinations.isEmpty() && commandReached()) {
                cancelMainSearch();
                MarchOrder next = destinations.removeFirst();
                commandIdentity = next;
                followingPlayer = false;
                followTargetId = null;
                MarchFollowConstraint.clear(formationId);
                mapDestination = false;
                travelOrdered = true;
                armyDestination = next.position();
                if (attackMove != next.attack()) {
                    attackMove = next.attack();
                    resumeMembers(true);
                }
                // Army columns not under temporary control also move the army's stored march
                // destination forward.
                if (armyId != null && !temporaryControl) {
                    ArmyManager.get(level.getServer()).advanceMarchDestination(
                            armyId, BlockPos.containing(armyDestination));
                }
                routeReachedTarget = false;
                nextPlan = 0L;

                rememberNavalOrders();
            }
            if (armyId != null
                    && level.getGameTime() - lastArmySync > 40L) {
                return false;
            }
            // The reference entity is the online controller when there is no army and the leader
            // entity in army mode.
            Entity resolved = armyId == null
                    ? level.getServer().getPlayerList().getPlayer(controllerId)
                    : level.getEntity(leaderId);
            if (!(resolved instanceof LivingEntity player)
                    || player.level() != level
                    || !player.isAlive()) {
                return false;
            }
            if (armyId != null
                    && (!(player instanceof BaseCombatEntity general)
                    || !playerId.equals(general.getOwnerUUID()))) {
                return false;
            }
            // A member leaves if it died, was removed, changed level or formation group, or left
            // the controller's control or the owner's ownership; army units still alive but no
            // longer commanded are kept as overrides.
            boolean removed = members.removeIf(candidate -> {
                boolean remove = !candidate.unit.isAlive()
                        || candidate.unit.isRemoved()
                        || candidate.unit.level() != level
                        || !candidate.selectionGroup.id.equals(candidate.unit.getFormationGroupId())
                        || (armyId == null
                        ? !ServerRelationHelper.hasControlOver(level.getServer().getPlayerList().getPlayer(controllerId),
                        candidate.unit)
                        : !playerId.equals(candidate.unit.getOwnerUUID()));
                if (remove) {
                    if (armyId != null && candidate.unit.isAlive() && !candidate.stillCommanded()) {
                        armyOverrides.add(candidate.unit.getUUID());
                    }
                    candidate.releaseFormation();
                    candidate.active = false;
                    candidate.goal.releaseMovementSpeed();
                }
                return remove;
            });

            reconcileNavalRoster();
            if (members.isEmpty()) {
                return !navalRoster.isEmpty() || (armyId != null && !armyOverrides.isEmpty());
            }
            // If the general vanished in entity-led mode, or in player mode lost command without a
            // continuation token, leadership falls back to playerId and no member waits for a
            // leader.
            if (entityLed() && (general() == null
                    || (armyId == null && !general().stillCommanded()
                    && general().selectionGroup.routeContinuationToken == null))) {
                MarchFormationManager.debug("leader owner={} mode=absent reason=leader_left_column", playerId);
                leaderId = playerId;
                for (Member member : members) {
                    member.waitingForLeader = false;
                }
                membersChanged();
            }
            if (removed) {
                membersChanged();
            }
            // Naval columns skip all land route logic below.
            if (naval()) {
                return tickNaval();
            }
            if (refreshClearance()) {
                rebuildForTraversalChange();
            }
            for (Member member : members) {
                member.updateCombatState();
            }
            // Every group suspended while one still holds a continuation token: the route is kept
            // as it is for when the group resumes.
            if (!held && route != null
                    && selectionGroups.values().stream().allMatch(group -> group.suspended)
                    && selectionGroups.values().stream()
                    .anyMatch(group -> group.routeContinuationToken != null)) {
                return true;
            }
            // Held, or nothing left under command: an existing route is reset fully, otherwise
            // only pending searches are cancelled.
            if (held || members.stream().noneMatch(Member::stillCommanded)) {
                if (route != null) {
                    resetLeaderRoute();
                } else {
                    cancelSearch();
                }
                return true;
            }

            long now = level.getGameTime();
            // Search window upkeep runs every 10 ticks, staggered per formation.
            if (searchWindow != null
                    && Math.floorMod(now + formationId.hashCode(), 10) == 0) {
                searchWindow.retainMembers(
                        members.stream().map(Member::position).toList(), width);
                if (mainSearch == null && route != null && routeReachedTarget) {
                    // After the target is reached with no main search running, search area far
                    // from the head's route point is released.
                    searchWindow.releaseDistantSearchArea(route.sample(headProgress()));
                }
            }

            // Members that cannot navigate on their own are taken off the route.
            boolean available = false;
            for (Member member : members) {
                // The first failing check decides the reason: missing crew, standing on a naval
                // deck, navigation dependent on another entity, or a coordinate space unfit for
                // long-distance pathing relative to the player.
                String reason = !member.unit.canExecuteCrewDependentLogic()
                        ? "crew_unavailable"
                        : NavyDeckNavigator.of(member.unit) != null
                        ? "naval_surface"
                        : !member.unit.canUseIndependentNavigation()
                        ? "dependent_navigation"
                        : !SableEntityRotationCompat.shouldUseLongDistancePathing(member.unit, player.blockPosition())
                        ? "coordinate_space"
                        : null;
                // Logs only when a member's reason changes, not on every tick.
                if (!Objects.equals(reason, member.navigationBlockReason)) {
                    MarchFormationManager.debug("navigation_availability owner={} army={} formation={} unit={} general={} reason={}",
                            playerId, armyId, formationId, member.unit.getUUID(), member.isGeneral(),
                            reason == null ? "ready" : reason);
                }
                member.navigationBlockReason = reason;
                if (reason != null) {
                    cancelJoinSearch(member);
                    member.joiningRoute = null;
                    member.joined = false;
                    member.endpointAnchor = null;
                    // Units on a naval surface are detached from the route but not halted.
                    if (!"naval_surface".equals(reason)) {
                        member.halt();
                    }
                } else if (member.stillCommanded()) {
                    available = true;
                }
            }
            // With no commanded member able to navigate, the column pauses: limits freeze at
            // current progress, movement stops and searches are cancelled.
            paused = !available;
            if (paused) {
                for (Member member : members) {
                    member.limit = member.progress;
                    if (member.stillCommanded() && NavyDeckNavigator.of(member.unit) == null) {
                        member.halt();
                    }
                }
                cancelSearch();
                return true;
            }

            // Map destinations take their height from the surface heightmap when the target chunk
            // is loaded and the dimension has no ceiling; shifting by 4 turns block coordinates
            // into chunk coordinates.
            if (mapDestination
                    && armyDestination != null
                    && !level.dimensionType().hasCeiling()) {
                BlockPos target = BlockPos.containing(armyDestination);
                if (level.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4) != null) {
                    armyDestination = new Vec3(
                        armyDestination.x,
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getX(), target.getZ()),
                        armyDestination.z);
                }
            }
            Entity followTarget = followingPlayer
                ? MarchFormationManager.resolveFollowTarget(level, followTargetId)
                : null;
            // A vanished follow target stops all commanded members and withdraws the follow
            // constraint.
            if (followingPlayer && followTarget == null) {
                for (Member member : members) {
                    if (member.stillCommanded()) {
                        member.halt();
                    }
                }
                MarchFollowConstraint.clear(formationId);
                return true;
            }
            Vec3 destination = followingPlayer
                ? SableEntityRotationCompat.getLongDistancePathingPosition(
                followTarget instanceof BaseCombatEntity combat
                    ? combat.getPathingPositionTarget()
                    : followTarget)
                : armyDestination;
            if (destination == null) {
                return true;
            }

            if (mainSearch != null) {
                mainSearch.search().setFollowPosition(followingPlayer ? destination : null);
            }

            if (route != null) {
                updateProgress();
            }
            // Complete only for fixed destinations whose route reached the exact destination last
            // applied.
            boolean completedDestination = !followingPlayer
                    && routeReachedTarget
                    && destination.equals(appliedDestination);
            if (completedDestination && allRouteMembersParked() && searchWindow != null) {
                searchWindow.close();
                searchWindow = null;
            }
            // Replans at most every 20 ticks, never for an autonomous idle army or a completed
            // march.
            if ((!autonomous || !armyIdle) && !completedDestination && now >= nextPlan) {
                nextPlan = now + 20L;
                // If the follow target moved 4 or more blocks (squared distance 16) from the
                // search's destination, the partial route found so far is published before the
                // search is cancelled and restarted.
                if (followingPlayer && mainSearch != null
                        && destination.distanceToSqr(mainSearch.destination()) >= 16.0D) {
                    publishMainSearch(mainSearch, mainSearch.search().snapshotRoute(), false, false);
                    MarchFormationManager.debug("search_retarget owner={} formation={} from={} to={}",
                            playerId, formationId, mainSearch.destination(), destination);
                    cancelMainSearch("follow_target_moved");
                }
                requestedPlayerPosition = destination;
                if (mainSearch == null) {
                    // A following column with a route may turn around toward the target before
                    // searching.
                    if (followingPlayer && route != null) {
                        turnAroundIfNeeded(destination);
                    }
                    beginSearch(destination);
                }
            }
            pruneJoinSearches();

            // The tick budget is scaled down by the size of the searched corridor.
            int searchBudget = Math.max(1, budget / Math.max(1, corridorWidth * corridorWidth * height / 2));
            int perSearchBudget = Math.max(1, searchBudget / (mainSearch == null ? 1 : 2));
            int mainBudget = Math.max(1,
                    (budget / Math.max(1, width * width * height / 2)) / 2);
            advanceMainSearch(mainBudget);
            advancePatrol(perSearchBudget, now);
            // Entry columns are reassigned only when marked dirty, so not on every tick.
            if (route != null && entryPlanDirty) {
                assignEntryColumns();
            }
            if (route != null) {
                for (Member member : members) {
                    reviewLaneGeometry(member, now);
                }
            }

            advanceJoinSearch(perSearchBudget, now);
            if (route == null) {
                return true;
            }
            updateProgress();
            admitEntries();
            updateEntryQueue();
            // Limits aim at the route's last point while patrolling locally, at the applied
            // destination for fixed marches, and at the live target while following.
            updateLimits(localPatrol
                ? route.point(route.size() - 1)
                : !followingPlayer && appliedDestination != null
                ? appliedDestination : destination);
            applyEntrySpeed();
            if (route != null) {
                trimTail();
            }
            return true;
        }

        /**
         * Drops one ship from the naval roster and re-saves its group's membership, using the
         * group owner, or playerId if the group is gone; the snapshot's expected members and
         * revision are restored into the roster. The completed naval command is cleared either
         * way.
         */
        private void forgetNavalUnit(UUID id) {
            UUID groupId = navalRoster.group(id);
            if (groupId == null) {
                return;
            }
            navalRoster.remove(id);
            SelectionGroup group = selectionGroups.get(groupId);
            MarchNavalState state = MarchNavalState.get(level.getServer());
            if (state != null) {
                MarchNavalState.Snapshot saved = state.membership(group == null ? playerId : group.owner, groupId,
                        navalRoster.members(groupId), level.getGameTime());
                navalRoster.restore(groupId, saved.expected(), saved.revision());
            }
            navalCompletedCommand = null;
        }

        /**
         * For naval columns, persists each group's current roster and restores the expected
         * members and revision the saved state returns; does nothing without a naval state.
         */
        private void rememberNavalMembership() {
            if (!naval()) {
                return;
            }
            MarchNavalState state = MarchNavalState.get(level.getServer());
            if (state == null) {
                return;
            }
            for (SelectionGroup group : selectionGroups.values()) {
                MarchNavalState.Snapshot saved = state.membership(group.owner, group.id,
                        navalRoster.members(group.id), level.getGameTime());
                navalRoster.restore(group.id, saved.expected(), saved.revision());
            }
        }

        /**
         * Persists the group's current command, restores expected membership and revision, and
         * records the snapshot's command revision on the group.
         */
        private void rememberNavalOrder(SelectionGroup group) {
            if (!naval() || group == null) {
                return;
            }
            MarchNavalState state = MarchNavalState.get(level.getServer());
            if (state == null) {
                return;
            }
            MarchNavalState.Snapshot saved = state.command(group.owner, group.id,
                    navalRoster.members(group.id), level.getGameTime());
            navalRoster.restore(group.id, saved.expected(), saved.revision());
            group.navalCommandRevision = saved.commandRevision();
        }

        private void rememberNavalOrders() {
            if (!naval()) {
                return;
            }
            for (SelectionGroup group : selectionGroups.values()) {
                rememberNavalOrder(group);
            }
        }

        /**
         * Roster entries whose ship is unloaded or removed are kept; only loaded entities that are
         * not living galleys in the same formation group, or that the controller no longer
         * controls or playerId no longer owns, are forgotten.
         */
        private void reconcileNavalRoster() {
            ServerPlayer controller = level.getServer().getPlayerList().getPlayer(controllerId);
            for (UUID id : navalRoster.order()) {
                Entity actual = level.getEntity(id);
                if (actual == null || actual.isRemoved()) {
                    continue;
                }
                if (!(actual instanceof AbstractGalleyEntity ship)
                        || !ship.isAlive()
                        || !navalRoster.group(id).equals(ship.getFormationGroupId())
                        || (armyId == null
                        ? controller == null || !ServerRelationHelper.hasControlOver(controller, ship)
                        : !playerId.equals(ship.getOwnerUUID()))) {
                    forgetNavalUnit(id);
                }
            }
        }

        /**
         * Ready when navalBlockReason returns no reason.
         */
        private boolean navalReady(Member member) {
            return navalBlockReason(member) == null;
        }
    }

}
