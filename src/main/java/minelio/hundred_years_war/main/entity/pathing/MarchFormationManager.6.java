/*
 * Keeps marching columns of combat units moving together along shared routes. A Column holds its
 * members, the entity that leads them, queued destinations and selection groups. Command methods
 * such as setDestination, hold, beginFollowing and enqueue rewrite that shared state and then
 * restore each member's goal. A Member carries one unit's progress along the route, its lane and
 * its waiting flags, which logState turns into one debug label and halt uses to freeze the unit in
 * place. Naval members are ordered through a separate roster that is kept in the same order as the
 * member list.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class MarchFormationManager {

    /**
     * A subset of a column's members that share queued orders. The pending deque holds the orders,
     * and tokens maps each order token to the one DeferredMarchOrderGoal.Order that all members of
     * the group reuse.
     */
    private static final class SelectionGroup {
        private final UUID id;
        private final UUID army;
        private final UUID owner;
        /**
         * Starts at Long.MIN_VALUE and is set to the next game tick whenever the column takes a
         * new command or queues an order for this group.
         */
        private long restoredAt = Long.MIN_VALUE;
        private long navalCommandRevision;
        private boolean manual;
        private boolean suspended;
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
     * Entry data kept per integer key in entryRosters, which is a TreeMap so its keys iterate in
     * ascending order.
     */
    private record EntryRoster(double span, double[] offsets, MarchColumnPlan ledger) {
    }

    /**
     * Result of replacementPrefix: the stretch of the old route that is kept, the route distance
     * cut from its start (which setDestination subtracts from each member's progress), and whether
     * that stretch was reversed.
     */
    private record RetainedRoute(MarchRoute route, double removed, boolean reverse) {
    }

    /**
     * One unit's march state inside a Column. Its flags feed the state label in logState, and halt
     * clears its movement.
     */
    public static final class Member {
        private Column column;
        private BaseCombatEntity unit;
        private final ManualSurfaceMovement manualSurfaceMovement = new ManualSurfaceMovement();
        private boolean active = true;
        private boolean joined;
        private boolean onRoute;
        private String entryReason = "off_path";
        private boolean entryWaiting;
        private EntryPoint nearestEntry;
        private boolean released;
        private double progress;
        private double limit;
        private MarchRoute joiningRoute;
        private double joiningProgress;
        private double lateral;
        /**
         * -1 means the member has no rank; logState checks both bounds before it reads layout.rows
         * with this value.
         */
        private int rank = -1;
        private int laneIndex;
        /**
         * -1 means no predecessor; blockedBy and speedLeader use the same -1 for none.
         */
        private int predecessor = -1;
        private int blockedBy = -1;
        private String lastDebugState = "";
        private long nextDebugTick;
        private String navigationBlockReason;
        private boolean waitingForSpace;
        private boolean followingSlowed;
        private boolean catchingUp;
        private int speedLeader = -1;
        private boolean parkingRequested;
        private boolean parked;
        private GroupPath navigationPath;
        private boolean navigationPaused;
        /**
         * -1 means no advance has been recorded; both halt and a retained-route remap reset it to
         * -1.
         */
        private long lastAdvanceTick = -1L;
        private boolean waitingForLeader;

        /**
         * Builds one label from a priority chain in which the first true test wins. A held column
         * reads "holding" even when navigation is also blocked, and "endpoint" is reported only
         * when no waiting or entry state applies.
         */
        private void logState() {
            if (!HywLogger.ENABLE_MARCH_DEBUG)
                return;
            String state = column.held ? "holding"
                    : yieldingToCombat() ? "combat"
                    : navigationBlockReason != null ? "navigation_blocked:" + navigationBlockReason
                    : column.paused ? "column_paused"
                    : column.route == null ? "planning"
                    : !released ? "await_route_release"
                    : waitingForLeader ? "ahead_of_leader"
                    : parkingRequested ? (parked ? "parked" : "parking")
                    : waitingForSpace ? "waiting"
                    : !joined ? (entryWaiting ? (onRoute ? "await_admission" : "entry_queue")
                    : joiningRoute == null ? "await_entry" : "entering")
                    : followingSlowed ? "following_slow"
                    : catchingUp ? "catching_up"
                    : progress >= limit - 0.35 ? "endpoint" : "moving";
            // Logging is throttled per member. A repeated label is logged again only after 100
            // ticks, so "moving" logged at tick 1000 stays silent until tick 1100, while a change
            // to "waiting" at tick 1010 is logged at once.
            long now = column.level.getGameTime();
            if (state.equals(lastDebugState) && now < nextDebugTick)
                return;
            lastDebugState = state;
            nextDebugTick = now + 100L;
            debug("state owner={} army={} formation={} unit={} rank={} row={} laneId={} lane={} state={} predecessor={} blocker={} pos={} progress={} limit={} joined={} navDone={} cursor={} nodes={} entryProgress={} entryLength={} next={} mode={} leader={} requested={} routeLength={} reached={} general={} leaderProgressLimit={} speedLeader={} slowed={} followScale={} onRoute={} entryReason={} entryDistance={}",
                    column.playerId, column.armyId, column.formationId, unit.getUUID(), rank,
                    active && rank >= 0 && rank < column.layout.rows.length ? column.layout.rows[rank] : -1,
                    laneIndex, lateral, state, predecessor, blockedBy, position(), progress, limit, joined,
                    unit.getNavigation().isDone(), navigationPath == null ? -1 : navigationPath.getNextNodeIndex(),
                    navigationPath == null ? 0 : navigationPath.getNodeCount(), joiningProgress,
                    joiningRoute == null ? -1.0 : joiningRoute.length(),
                    navigationPath == null || navigationPath.isDone() ? null : navigationPath.getNextEntityPos(unit),
                    column.followingPlayer ? "follow_player" : column.armyDestination == null ? "idle" : "destination",
                    column.entityLed() ? column.leaderId : null, column.requestedPlayerPosition,
                    column.route == null ? -1.0 : column.route.length(), column.routeReachedTarget, isGeneral(),
                    column.leaderGate().progressLimit(), speedLeader, followingSlowed,
                    MarchSpacing.paceScale(followingSlowed, catchingUp, 1.2),
                    onRoute, entryReason, nearestEntry == null ? -1.0 : nearestEntry.distance());
        }

        /**
         * Stops every movement channel the unit has: naval, manual surface, path navigation and
         * cross-domain movement. It then sets the wanted position to the unit's own position at
         * speed 0, so the move control has no target left to walk to.
         */
        private void halt() {
            stopNavalMovement();
            manualSurfaceMovement.stopped();
            lastAdvanceTick = -1L;
            // The path is checked before navigation is stopped. It is marked paused only when the
            // navigation is still running this member's own unfinished navigationPath.
            if (navigationPath != null && unit.getNavigation().getPath() == navigationPath
                    && !unit.getNavigation().isDone()) {
                navigationPaused = true;
            }
            unit.getNavigation().stop();
            unit.stopCrossDomainMovement();
            unit.getMoveControl().setWantedPosition(position().x, position().y, position().z, 0.0);
        }
    }

    /**
     * One formation: its leader, its members, its current route and the commands it is carrying
     * out. All command methods mutate this shared state.
     */
    private static final class Column {
        private final ServerLevel level;
        private final UUID playerId;
        private UUID controllerId;
        private UUID leaderId;
        private final UUID formationId;
        private long restoredAt = Long.MIN_VALUE;

        /**
         * One queued order. The shorter constructors give each order a fresh random token, so two
         * orders to the same place stay distinct. A null position is allowed and is turned into a
         * null block position in enqueue.
         */
        private record MarchOrder(Vec3 position, boolean attack,
                                  UUID followTarget, boolean hold, UUID token) {
            private MarchOrder(Vec3 position, boolean attack) {
                this(position, attack, null, false);
            }

            private MarchOrder(Vec3 position, boolean attack, UUID followTarget, boolean hold) {
                this(position, attack, followTarget, hold, UUID.randomUUID());
            }
        }

        /**
         * Orders appended behind the current one. setDestination caps this deque at 256 entries
         * and silently drops any order beyond that.
         */
        private final Deque<MarchOrder> destinations = new ArrayDeque<>();
        private boolean held;
        private boolean attackMove;
        private boolean manualSurfaceDirection;
        private boolean followingPlayer;
        private UUID followTargetId;
        /**
         * Replaced with a new Object whenever a command restarts the march, so holders of the old
         * object can tell the command changed by an identity check.
         */
        private Object commandIdentity = new Object();
        private final Map<UUID, SelectionGroup> selectionGroups = new LinkedHashMap<>();
        private UUID armyId;
        private long lastArmySync;
        private Vec3 marchOrigin;
        private Vec3 armyDestination;
        private boolean mapDestination;
        private boolean travelOrdered;

        /**
         * leaderId is set from the commanding entity in the constructor, so this is true only when
         * a general or another non-owner entity leads.
         */
        private boolean entityLed() { return !leaderId.equals(playerId); }
        private boolean gatedByLeader() {
            // True while any general member still follows this column's command.
            return members.stream().anyMatch(member -> member.isGeneral() && member.stillCommanded());
        }
        private final Set<UUID> armyOverrides = new HashSet<>();
        private final List<Member> members = new ArrayList<>();
        private final MarchNavalRoster navalRoster = new MarchNavalRoster();
        private MarchNavalMember navalFollowAnchor;
        private Object navalCompletedCommand;

        /**
         * && binds tighter than ||: the column is naval if the naval roster has entries, or if
         * there is at least one member and every member is a galley. An empty column with an empty
         * roster is not naval.
         */
        private boolean naval() { return !navalRoster.isEmpty() || !members.isEmpty()
                && members.stream().allMatch(member -> member.unit instanceof AbstractGalleyEntity); }
        /**
         * A unit matches the column's domain only if it is a galley exactly when the column is
         * naval.
         */
        private boolean sameDomain(BaseCombatEntity unit) { return naval() == unit instanceof AbstractGalleyEntity; }
        private boolean active = true;
        private boolean paused;
        private MarchRoute route;
        private final Map<Member, MarchPathSearch> joinSearches = new IdentityHashMap<>();
        private Vec3 requestedPlayerPosition;
        private Vec3 initialPlayerPosition;
        private static final int PLAN_INTERVAL = 20;
        private long nextPatrol;
        private long nextPublication;
        private long nextPlan;
        private int width;
        private int height;
        private int corridorWidth;
        private MarchLayout layout;
        private record MainQuery(Vec3 from, Vec3 destination, MarchTraversalProfile profile, int preferredWidth,
                                 String reserved) {
        }

        private record MainSearch(long id, MarchPathSearch search, MarchRoute base, int splice, Vec3 destination,
                                 long started, MainQuery query, Vec3 executionOrigin) {
        }

        private long patrolStarted;

        private double[] footprints = new double[0];
        private double[] sizes = new double[0];
        private double routeOriginDistance;
        private boolean entryPlanDirty = true;
        private final Map<Integer, EntryRoster> entryRosters = new TreeMap<>();
        private boolean layoutDirty;
        private MarchTraversalProfile traversalProfile;
        private MarchPhysicalAccess physicalAccess;
        private long physicalAccessTick = Long.MIN_VALUE;
        private MarchRoute generalEntryRoute;
        private MainSearch mainSearch;
        private MarchSearchWindow searchWindow;
        private MainQuery failedMainQuery;
        private MarchPathSearch.Failure failedMainSearch;
        private Vec3 failedMainExecutionOrigin;
        private boolean autonomous;
        private Vec3 idleAnchor;
        private boolean armyIdle;
        private boolean localPatrol;
        private boolean temporaryControl;
        private MarchPathSearch patrolSearch;
        private long nextRequestId;
        private Vec3 appliedDestination;
        private boolean routeReachedTarget;

        /**
         * Player-owned column with no army; it uses the player's own UUID as the owner.
         */
        private Column(ServerPlayer player, List<BaseCombatEntity> units) {
            this(player, player.getUUID(), null, units);
        }

        private Column(LivingEntity player, UUID owner, UUID army, List<BaseCombatEntity> units) {
            this(player, owner, army, units, UUID.randomUUID());
        }

        /**
         * The leader defaults to the commanding entity. For a column with no army, the first
         * non-puppet army general among the units takes over as leader. Puppets never become
         * members. Members are sorted relative to the commander first, and the naval roster is
         * then ordered from that sorted list so both orders agree.
         */
        private Column(LivingEntity player, UUID owner, UUID army, List<BaseCombatEntity> units, UUID id) {
            formationId = id;
            level = (ServerLevel) player.level();
            playerId = owner;
            controllerId = owner;
            leaderId = player.getUUID();
            armyId = army;
            if (army == null) {
                BaseCombatEntity selectedLeader = units.stream().filter(unit -> !(unit instanceof IPuppet))
                        .filter(BaseCombatEntity::isArmyGeneral).findFirst().orElse(null);
                if (selectedLeader != null) {
                    leaderId = selectedLeader.getUUID();
                }
            }
            // Player groups follow their owner unless the owner is in freecam; army groups wait
            // for explicit destinations.
            followingPlayer = army == null && !FreecamStateManager.isPlayerInFreecam(owner);
            followTargetId = followingPlayer ? owner : null;
            // The commander's long-distance pathing position is used both as the first player
            // position and as the march origin.
            initialPlayerPosition = SableEntityRotationCompat.getLongDistancePathingPosition(player);
            for (BaseCombatEntity unit : units) {
                if (!(unit instanceof IPuppet))
                    members.add(new Member(this, unit));
            }
            members.sort(insertionOrder(player));
            navalRoster.order(members.stream().map(member -> member.unit.getUUID()).toList());
            marchOrigin = initialPlayerPosition;
            refreshClearance();
            logOrder("create");
        }

        /**
         * Default overload: restart the route. Through the next overload this also means queued
         * goals are not preserved.
         */
        private void setDestination(Vec3 destination, boolean queue, boolean attack) {
            setDestination(destination, queue, attack, true);
        }

        private void setDestination(Vec3 destination, boolean queue, boolean attack, boolean restartRoute) {
            // Queued goals are preserved only when the route is not restarted.
            setDestination(destination, queue, attack, restartRoute, !restartRoute);
        }

        /**
         * Either appends an order or replaces the current command. When the order replaces the
         * command, the method tries to keep the part of the current route the joined members
         * already stand on. Failing that, it keeps the route but drops the search when no restart
         * is asked and no local patrol runs, or else resets the leader route.
         */
        private void setDestination(Vec3 destination, boolean queue, boolean attack,
                                    boolean restartRoute, boolean preserveQueued) {
            // The restore mark is one tick ahead, and every selection group copies it below.
            restoredAt = level.getGameTime() + 1L;
            // Queuing only applies while the column is already moving, either following or with a
            // destination, and is not held. Otherwise the order replaces the current command.
            if (queue && !held && (followingPlayer || armyDestination != null)) {
                if (destinations.size() < 256) {
                    destinations.addLast(new MarchOrder(destination, attack));
                    debug("append owner={} target={} attack={} remaining={} routePresent={}", playerId, destination, attack,
                            destinations.size(), route != null);
                }
                return;
            }
            // A new command ends any finished naval command, any published follow constraint and
            // any manual surface steering.
            navalCompletedCommand = null;
            MarchFollowConstraint.clear(formationId);
            manualSurfaceDirection = false;
            for (Member member : members)
                member.manualSurfaceMovement.stopped();
            if (restartRoute)
                commandIdentity = new Object();
            followingPlayer = false;
            followTargetId = null;
            // Orders queued per group belong to the old command and are dropped with it.
            selectionGroups.values().forEach(group -> {
                group.pending.clear();
                group.tokens.clear();
                group.restoredAt = restoredAt;
            });
            mapDestination = false;
            travelOrdered = true;
            held = false;
            attackMove = attack;
            destinations.clear();
            armyDestination = destination;
            // Computed after the new destination is stored but before members resume.
            // resumeMembers is told a route is kept, so promoting a general only marks the layout
            // dirty and does not throw away the retained route.
            RetainedRoute retained = restartRoute ? replacementPrefix(destination) : null;
            resumeMembers(preserveQueued, !restartRoute || retained != null);
            if (retained != null) {
                cancelSearch("replacement_prefix");
                route = retained.route();
                entryPlanDirty = true;
                routeOriginDistance = 0.0;
                routeReachedTarget = false;
                appliedDestination = null;
                requestedPlayerPosition = null;
                for (Member member : members) {
                    // Progress is shifted onto the retained route and clamped. With removed 12,
                    // progress 20 and retained length 10, the result is 8; if the route is
                    // reversed, the result then becomes 10 - 8 = 2.
                    member.progress = Math.max(0.0,
                            Math.min(route.length(), member.progress - retained.removed()));
                    if (retained.reverse()) {
                        member.progress = route.length() - member.progress;
                        // A reversed route swaps the progress axis and mirrors every lane side.
                        member.preserveEntryLane |= member.joined;
                        member.lateral = -member.lateral;
                        // A planned lane is mirrored across the lane count, so lane 0 of 3 becomes
                        // lane 2, and its offset changes sign.
                        if (member.plannedLane >= 0) {
                            member.plannedLane = member.plannedCount - 1 - member.plannedLane;
                            member.plannedOffset = -member.plannedOffset;
                        }
                        member.approachLateral = member.lateral;
                        member.joined = false;
                        member.entryWaitingSince = Long.MIN_VALUE;
                    }
                    member.entryProgress = member.progress;
                    member.resetLane();
                    member.lastAdvanceTick = -1L;
                    member.navigationPath = null;
                    member.navigationPaused = false;
                    member.joiningRoute = null;
                    member.waitingForSpace = false;
                    member.parked = false;
                    member.parkingRequested = false;
                    member.blockedBy = -1;
                    member.limit = route.length();
                }
            } else if (!restartRoute && !localPatrol) {
                cancelMainSearch();
                routeReachedTarget = false;
            } else {
                resetLeaderRoute();
            }
            // Zero makes the next planning pass due at once.
            nextPlan = 0L;
            rememberNavalOrders();
            logOrder("move");
        }

        /**
         * Returns null, meaning nothing is kept, unless all of these hold: a route of at least two
         * points exists, there is no local patrol, and some joined, participating member stands on
         * it. The head is the furthest progress. The route's last horizontal segment up to the
         * head is compared with the horizontal direction from the head to the new destination.
         */
        private RetainedRoute replacementPrefix(Vec3 destination) {
            if (route == null || localPatrol || route.size() < 2) return null;
            List<Member> joined = members.stream()
                    .filter(member -> member.joined && member.participating()).toList();
            if (joined.isEmpty()) return null;
            double head = joined.stream().mapToDouble(member -> member.progress).max().orElse(0.0);
            int end = route.indexAt(head);
            // Moves the end index one point further when a next point exists and the distance at
            // end is below head plus 0.25.
            if (end + 1 < route.size() && route.distance(end) < head + 0.25) end++;
            if (end == 0) return null;
            Vec3 forward = route.point(end).subtract(route.point(end - 1)).multiply(1, 0, 1).normalize();
            Vec3 next = destination.subtract(route.sample(head)).multiply(1, 0, 1);
            double alignment = next.normalize().dot(forward);
            // Rejects a destination within 1 block horizontally (squared length below 1) or one
            // that is more than 60 degrees off the route line in both directions, where the
            // absolute cosine is below 0.5. For example, forward (1,0,0) against a destination
            // bearing of (0,0,1) gives alignment 0 and nothing is kept.
            if (next.lengthSqr() < 1.0 || Math.abs(alignment) < 0.5) return null;
            for (Member member : joined) {
                Vec3 point = member.lane().sample(member.progress);
                // Every joined member must stand within 2 blocks of its lane point (squared
                // distance 4), and the segment from it to that point must fit, or nothing is kept.
                if (member.position().distanceToSqr(point) > 4.0
                        || !laneSegmentFits(member, member.position(), point)) return null;
            }
            // The rear of the kept stretch is the route index at the lowest member progress. It
            // must lie before the end index, otherwise no stretch remains.
            int first = route.indexAt(joined.stream().mapToDouble(member -> member.progress)
                    .min().orElse(0.0));
            if (first >= end) return null;
            double removed = route.distance(first);
            // Cuts the route after end, then drops everything before first. removed is the route
            // distance at first, which members' progress is later reduced by.
            MarchRoute occupied = route.splice(end, List.of()).trimBefore(first);
            // A negative alignment means the new destination lies behind the head, so the kept
            // stretch is walked backwards.
            boolean reverse = alignment < 0.0;
            // A reversed stretch is dropped if the destination lies ahead of the rear segment's
            // horizontal direction, or if physical access cannot connect each point back to the
            // one before it.
            if (reverse && destination.subtract(route.point(first))
                    .dot(route.point(first + 1).subtract(route.point(first)).multiply(1, 0, 1)) > 0.0) return null;
            if (reverse) for (int i = 1; i < occupied.size(); i++) {
                if (!physicalAccess().connects(occupied.point(i), occupied.point(i - 1))) return null;
            }
            return new RetainedRoute(reverse ? occupied.reversedKeepingSides() : occupied, removed, reverse);
        }

        private void resumeMembers() { resumeMembers(false); }

        private void resumeMembers(boolean preserveQueued) { resumeMembers(preserveQueued, false); }

        /**
         * Clears every group's suspension and route continuation token, then restores each
         * member's goal. When the owner leads, the first army general among the members takes the
         * lead and moves to index 0. The route is then either kept with a dirty layout or reset.
         */
        private void resumeMembers(boolean preserveQueued, boolean retainRoute) {
            for (SelectionGroup group : selectionGroups.values()) {
                group.suspended = false;
                group.routeContinuationToken = null;
            }
            for (Member member : members)
                member.restoreGoal(preserveQueued);
            if (!entityLed()) {
                Member leader = members.stream().filter(member -> member.unit.isArmyGeneral())
                        .findFirst().orElse(null);
                if (leader != null) {
                    leaderId = leader.unit.getUUID();
                    members.remove(leader);
                    members.add(0, leader);
                    if (retainRoute && route != null) layoutDirty = true;
                    else resetLeaderRoute();
                }
            }
        }

        /**
         * Stops the column where it stands. It drops follow state, destinations and every group's
         * queued orders, and resets the leader route. Each member then has its goal restored, is
         * halted, gives up its movement speed and is flagged to hold.
         */
        private void hold() {
            restoredAt = level.getGameTime() + 1L;
            held = true;
            attackMove = false;
            followingPlayer = false;
            followTargetId = null;
            MarchFollowConstraint.clear(formationId);
            selectionGroups.values().forEach(group -> {
                group.pending.clear();
                group.tokens.clear();
                group.restoredAt = restoredAt;
            });
            // Clearing travelOrdered and armyDestination means a later queued setDestination
            // replaces the command instead of appending, because the queue test needs an active
            // destination or follow.
            travelOrdered = false;
            armyDestination = null;
            destinations.clear();
            resetLeaderRoute();
            for (SelectionGroup group : selectionGroups.values())
                group.suspended = false;
            for (Member member : members) {
                member.restoreGoal();
                member.halt();
                member.goal.releaseMovementSpeed();
                member.unit.setCommandHold(true);
            }
            rememberNavalOrders();
        }

        private void logOrder(String reason) {
            if (!HywLogger.ENABLE_MARCH_DEBUG)
                return;
            debug("order owner={} reason={} follow={} target={} destination={} members={} groups={}",
                    playerId, reason, followingPlayer, followTargetId, armyDestination, members.size(),
                    selectionGroups.size());
        }

        /**
         * Starts or continues following a target. The loop over groups runs in both cases: for
         * groups tied to an army it clears the army's march destination, unless control is
         * temporary. It also marks every group manual and empties its queue.
         */
        private void beginFollowing(UUID target) {
            restoredAt = level.getGameTime() + 1L;
            // Continuing means the column already follows this same target and is not held. In
            // that case the route and leader are kept, and only queued goals are trimmed.
            boolean continuing = followingPlayer && !held && target.equals(followTargetId);
            for (SelectionGroup group : selectionGroups.values()) {
                if (group.army != null && !temporaryControl) {
                    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
                    // The army destination is cleared only when the owner is online; otherwise
                    // that step is skipped.
                    if (owner != null)
                        ArmyManager.get(level.getServer()).clearMarchDestination(owner, group.army);
                }
                group.manual = true;
                group.restoredAt = restoredAt;
                group.pending.clear();
                group.tokens.clear();
            }
            if (continuing) {
                for (SelectionGroup group : selectionGroups.values())
                    group.suspended = false;
                for (Member member : members) {
                    // Members that no longer follow the column's command get their goal restored.
                    // Commanded members keep their running march goal but lose everything else
                    // queued.
                    if (!member.stillCommanded()) {
                        member.restoreGoal();
                    } else {
                        // Drop queued orders but keep the member's current march goal.
                        member.unit.getGoalQueue().removeIf(entry -> entry.goal != member.goal);
                    }
                }
                rememberNavalOrders();
                publishFollowConstraint();
                return;
            }
            // A new follow detaches the column from its army and from any destination, and starts
            // a fresh command identity.
            MarchFollowConstraint.clear(formationId);
            armyId = null;
            armyIdle = false;
            autonomous = false;
            held = false;
            attackMove = false;
            followingPlayer = true;
            followTargetId = target;
            travelOrdered = false;
            mapDestination = false;
            armyDestination = null;
            destinations.clear();
            commandIdentity = new Object();
            resumeMembers();
            resetLeaderRoute();
            rememberNavalOrders();
            publishFollowConstraint();
            logOrder("follow");
        }

        /**
         * Queues an order for one selection group. queuedCount is the highest number of deferred
         * march goals held by any member of the group; at 256 or more, or with an unknown group,
         * the order is dropped.
         */
        private void enqueue(UUID groupId, MarchOrder order) {
            SelectionGroup group = selectionGroups.get(groupId);
            long queuedCount = members.stream().filter(member -> member.selectionGroup == group)
                    .mapToLong(member -> member.unit.getGoalQueue().stream()
                            .filter(entry -> entry.goal instanceof DeferredMarchOrderGoal).count())
                    .max().orElse(0L);
            if (group == null || queuedCount >= 256L) return;
            group.restoredAt = level.getGameTime() + 1L;
            group.pending.addLast(order);
            // The token keeps the Order object unique, so a re-queued order with the same token
            // reuses the existing Order and does not create a new one. A null position becomes a
            // null block position.
            DeferredMarchOrderGoal.Order queuedOrder = group.tokens.computeIfAbsent(order.token(),
                    id -> new DeferredMarchOrderGoal.Order(id, group.id,
                            order.position() == null ? null : BlockPos.containing(order.position()),
                            order.attack(), order.followTarget(), order.hold()));
            // Each living member of the group gets its own DeferredMarchOrderGoal at priority 1,
            // and all of these goals share the one Order.
            for (Member member : members) {
                if (member.selectionGroup == group && member.unit.isAlive())
                    member.unit.addCustomGoal(1, new DeferredMarchOrderGoal(member.unit, queuedOrder));
            }
            rememberNavalOrder(group);
        }

        /**
         * Caps speed only when the column follows a combat entity, using that entity's formation
         * speed. When it follows a player, follows nothing, or the target cannot be found, the
         * result is positive infinity, meaning no cap.
         */
        private double followSpeedLimit() {
            Entity target = followingPlayer
                    ? MarchFormationManager.resolveFollowTarget(level, followTargetId) : null;
            return target instanceof BaseCombatEntity combat
                    ? FormationManager.getEntityFormationSpeed(combat) : Double.POSITIVE_INFINITY;
        }
    }
}
