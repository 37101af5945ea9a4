/*
 * Drives a fleet army's ships as a single-file column toward the army destination, led by the
 * general's ship. Each call to sync refreshes chunk tickets and rebuilds per-army State when the
 * destination, attack mode, flagship or member set changes. It then walks the column in order: the
 * head gets a FleetMoveGoal to the destination, and every later ship plans a slot on the trail of
 * the ship before it through followColumn. Ships that a player steers or reorders, that are towed,
 * or that lose their crew owner drop out or wait, and the counts gathered during the walk set the
 * reached flag and the status string. reset, pause and hold discard State and stop only the goals
 * this controller queued, through stopOwned.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnConnection;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnConnectionQuery;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnFollower;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnMotion;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnTrail;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.entity.utils.MarchIntentProvider;
import minelio.hundred_years_war.main.entity.utils.NavyFormationGeometry;

final class FleetMarchController {
    private final ArmyManager manager;
    /**
     * Per-army march state keyed by army id; an entry exists only while a route is run, which
     * hasRoute reports, and pause removes it.
     */
    private final Map<UUID, State> states = new HashMap<>();

    /**
     * destination, flagship and attack hold the values seen at the last column rebuild, so sync
     * can compare them with the army to detect a change; changed forces the next rebuild
     * regardless.
     */
    private static final class State {
        /**
         * Keyed by unit id; expected is the set of unit ids that passed sync's dimension and
         * operation filter at the last rebuild.
         */
        final Map<UUID, Member> members = new HashMap<>();
        final Set<UUID> expected = new HashSet<>();
        /**
         * Column order, general first; entries may name units with no Member, which sync counts as
         * waiting.
         */
        final List<UUID> column = new ArrayList<>();
        net.minecraft.core.BlockPos destination;
        UUID flagship;
        boolean attack;
        boolean changed = true;
        boolean reached;
        /**
         * One of idle, loading, controlled, marching or blocked, as chosen at the end of sync.
         */
        String status = "idle";
    }

    /**
     * Per-ship follow state: the trail this ship leaves for the ship behind, its follower plan on
     * the trail of the ship ahead, and the connection steering used while joining the column.
     */
    private static final class Member {
        final AbstractGalleyEntity ship;
        final NavyColumnTrail trail = new NavyColumnTrail();
        final NavyColumnFollower follower = new NavyColumnFollower();
        final NavyColumnConnection connection = new NavyColumnConnection();
        final NavyColumnConnectionQuery connectionQuery = new NavyColumnConnectionQuery();
        FleetMoveGoal goal;
        /**
         * Set while the ship's owner differs from the army owner; when it clears, sync drops the
         * goal so a fresh one is issued.
         */
        boolean waitingCrew;
        /**
         * True for ships added while the army already had a destination; until issue clears it,
         * orders already on the ship are tolerated instead of counting as a player override.
         */
        boolean pendingOrder;
        /**
         * Both recomputed at the start of every sync.
         */
        boolean available;
        boolean towed;
        /**
         * Join block last chosen by followColumn; tickets for it are requested again on each later
         * call.
         */
        net.minecraft.core.BlockPos joinTarget;
        /**
         * Positions of the ship ahead and of this ship at the moment of parking; followColumn
         * keeps reporting settled while both stay within tolerance.
         */
        Vec3 parkedAnchor;
        Vec3 parkedPosition;
        /**
         * Order snapshot that newerOrderWhileWaiting compares against.
         */
        Orders waitingOrders;

        Member(AbstractGalleyEntity ship, boolean pendingOrder) {
            this.ship = ship;
            this.pendingOrder = pendingOrder;
            this.waitingOrders = Orders.capture(ship);
        }

        /**
         * True when the ship has gained a goal, a hold, a different follow target or a patrol
         * point missing from the previous snapshot; the snapshot is then replaced so each order
         * counts once. Removed orders never count, so orders finishing are not mistaken for a
         * player command.
         */
        boolean newerOrderWhileWaiting() {
            Orders current = Orders.capture(ship);
            boolean newer = current.goals.stream().anyMatch(goal -> !waitingOrders.goals.contains(goal))
                    || current.held && !waitingOrders.held
                    || current.follow != null && current.follow != waitingOrders.follow
                    || current.patrol.stream().anyMatch(point -> !waitingOrders.patrol.contains(point));
            waitingOrders = current;
            return newer;
        }

        /**
         * Called whenever the link to the ship ahead may be stale: drops join steering and removes
         * this member's step constraint from the navigation.
         */
        void resetConnection() {
            connection.reset();
            connectionQuery.close();
            if (ship.getNavigation() instanceof SurfaceShipNavigation navigation) {
                navigation.clearColumnStepConstraint(this);
            }
        }
    }

    /**
     * Goals are compared with List.contains, so by equals of the goal objects, and patrol points
     * are copied so later changes on the ship don't alter the snapshot.
     */
    private record Orders(List<Object> goals, boolean held, net.minecraft.world.entity.Entity follow, List<?> patrol) {
        static Orders capture(AbstractGalleyEntity ship) {
            List<Object> goals = new ArrayList<>();
            ship.getGoalQueue().forEach(order -> goals.add(order.goal));
            return new Orders(goals, ship.commandHold(), ship.getActiveFollowTargetEntity(), List.copyOf(ship.getNavyPatrolPoints()));
        }
    }

    /**
     * Move goal issued by the controller; sync relinks ahead and behind each call, and the two
     * waiting flags freeze the ship without removing the goal.
     */
    private static final class FleetMoveGoal extends MoveToBlockGoal implements MarchIntentProvider {
        final AbstractGalleyEntity ship;
        final Member member;
        BlockPos target;
        /**
         * Set by executeNext; sync reads it to count the head as arrived and followColumn to
         * decide whether to reissue.
         */
        boolean completed;
        Member ahead;
        Member behind;
        boolean waitingForSlot;
        boolean waitingForMember;
        /**
         * Tracks start and stop so commandIntent reports waiting while the goal isn't running.
         */
        private boolean displayRunning;

        FleetMoveGoal(Member member, BlockPos target, BlockPos requested, UUID group) {
            super(member.ship, 1.0, group);
            this.member = member;
            this.ship = member.ship;
            this.target = target;
            setTargetPos(target);
            setRequestedCommandPosition(requested);
        }

        /**
         * Target and home change only when the block differs; the requested command position is
         * always refreshed, as the destination or the ship ahead may have moved.
         */
        void retarget(BlockPos target, BlockPos requested) {
            if (!this.target.equals(target)) {
                this.target = target;
                setTargetPos(target);
                ship.setCommandHomePosition(target);
            }
            setRequestedCommandPosition(requested);
        }

        @Override
        public MarchIntent commandIntent() {
            boolean attack = ship.getGoalQueue().peek() != null && ship.getGoalQueue().peek().priority == 3;
            if (completed || !member.available || member.towed || ship.isPlayerOperating()
                    || !ship.canExecuteCrewDependentLogic()) {
                return MarchIntent.waiting();
            }
            LivingEntity combatTarget = ship.getHywTarget();
            // In attack mode a live, pursuable combat target overrides the march.
            if (attack && combatTarget != null && combatTarget.isAlive() && !combatTarget.isRemoved()
                    && ship.isMoveAttackPursuitAllowed(combatTarget)) {
                return MarchIntent.entity(MarchIntent.Kind.COMBAT, combatTarget, true);
            }
            // A goal that isn't running, is held for a missing ship, or can't continue shows as
            // waiting.
            if (!displayRunning || waitingForMember || !super.canContinueToUse()) return MarchIntent.waiting();
            SurfaceShipNavigation navigation = (SurfaceShipNavigation) ship.getNavigation();
            if (member.connection.active()) {
                return waitingForSlot ? MarchIntent.waiting()
                        : MarchIntent.point(MarchIntent.Kind.APPROACH, navigation.currentCommandIntentPoint(), attack);
            }
            // A finite follower cursor means the ship has a slot on the ahead ship's trail, so it
            // shows following that ship, or waiting behind it while its slot is held.
            if (ahead != null && Double.isFinite(member.follower.cursor())) {
                return MarchIntent.entity(waitingForSlot ? MarchIntent.Kind.WAIT : MarchIntent.Kind.FOLLOW, ahead.ship, attack);
            }
            if (waitingForSlot) return MarchIntent.waiting();
            // Only the head has no ahead link, so it shows the destination; a follower without a
            // trail cursor shows its navigation's next intent point.
            return MarchIntent.point(ahead == null ? MarchIntent.Kind.DESTINATION : MarchIntent.Kind.APPROACH,
                    ahead == null ? navigation.commandTargetPosition(getCommandMarkerPosition())
                            : navigation.currentCommandIntentPoint(), attack);
        }

        @Override
        public void start() {
            super.start();
            displayRunning = true;
        }

        @Override
        public void stop() {
            displayRunning = false;
            super.stop();
        }

        @Override
        public void tick() {
            // While either waiting flag is set the ship is held at zero speed and the parent tick
            // is skipped.
            if (waitingForSlot || waitingForMember) {
                ship.getNavigation().setSpeedModifier(0.0);
                return;
            }
            super.tick();
            // The step constraint applies only to an available follower; passing null removes it,
            // as for the head or a ship turned unavailable.
            if (!completed) {
                ((SurfaceShipNavigation) ship.getNavigation()).setColumnStepConstraint(member,
                        member.available && ahead != null ? this::allowStep : null);
            }
            var path = ship.getNavigation().getPath();
            AbstractGalleyEntity aheadShip = ahead == null || ahead.ship.isRemoved() ? null : ahead.ship;
            AbstractGalleyEntity behindShip = behind == null || behind.ship.isRemoved() ? null : behind.ship;
            Vec3 next = path == null || path.isDone() ? null : path.getNextEntityPos(ship);
            // Keep spacing to the ships ahead and behind in the column.
            double speed = NavyColumnMotion.speedScale(
                    ship.position(), next,
                    aheadShip == null ? null : aheadShip.position(),
                    aheadShip == null ? 0.0 : hullGap(ship, aheadShip),
                    behindShip == null ? null : behindShip.position(),
                    behindShip == null ? 0.0 : hullGap(ship, behindShip),
                    ship.getMaximumSailingSpeed());
            ship.getNavigation().setSpeedModifier(speed);
        }

        /**
         * Step filter handed to the navigation: a step passes when there is no live ship ahead or
         * the segment to next keeps hull-gap clearance from it. Otherwise steering is invalidated
         * and the ship stops until followColumn clears waitingForSlot.
         */
        private boolean allowStep(Vec3 next) {
            if (ahead == null || ahead.ship.isRemoved()
                    || NavyColumnConnection.safeSegment(ship.position(), next, ahead.ship.position(), hullGap(ship, ahead.ship))) {
                return true;
            }
            member.connection.invalidateSteering();
            waitingForSlot = true;
            ship.getNavigation().setSpeedModifier(0.0);
            return false;
        }

        @Override
        public void executeNext() {
            completed = true;
            super.executeNext();
        }
    }

    FleetMarchController(ArmyManager manager) {
        this.manager = manager;
    }

    /**
     * Starts a march afresh: discards old state and overrides, turns attack mode off, and seeds
     * members from owned or ownerless galleys in the world with no operation running. The column
     * is built on the next sync because changed is set.
     */
    void reset(ArmyData.Army army) {
        pause(army);
        army.fleetMarchOverrides.clear();
        army.fleetMarchAttack = false;
        State state = states.computeIfAbsent(army.id, ignored -> new State());
        for (ArmyData.Unit unit : manager.members(army)) {
            if (unit.presence != ArmyData.Presence.WORLD || unit.operation != ArmyData.Operation.NONE) continue;
            BaseCombatEntity actual = manager.entity(unit);
            if (actual instanceof AbstractGalleyEntity ship
                    && (ship.getOwnerUUID() == null || army.owner.equals(ship.getOwnerUUID()))) {
                state.members.put(unit.id, new Member(ship, army.destination != null));
            }
        }
        state.changed = true;
    }

    /**
     * Forces a rebuild on the next sync and clears reached, so a new command can't be read as
     * already arrived.
     */
    void commandIdentity(ArmyData.Army army) {
        State state = states.computeIfAbsent(army.id, ignored -> new State());
        state.changed = true;
        state.reached = false;
    }

    /**
     * Nothing happens when the mode is unchanged; otherwise the next sync sees the flip and
     * replaces every ship's goal, because attack priority is fixed when a goal is issued.
     */
    void setMoveAttack(ArmyData.Army army, boolean attack) {
        if (army.fleetMarchAttack == attack) return;
        army.fleetMarchAttack = attack;
        commandIdentity(army);
        manager.data.setDirty();
    }

    /**
     * Removing the state first makes hasRoute false; only goals this controller queued are
     * stopped, other orders stay.
     */
    void pause(ArmyData.Army army) {
        State state = states.remove(army.id);
        if (state != null) state.members.values().forEach(FleetMarchController::stopOwned);
    }

    /**
     * Every eligible ship loses all orders, is held, and is added to overrides so later syncs
     * leave it alone. Always returns true.
     */
    boolean hold(ArmyData.Army army) {
        pause(army);
        for (ArmyData.Unit unit : manager.members(army)) {
            if (unit.presence != ArmyData.Presence.WORLD || unit.operation != ArmyData.Operation.NONE) continue;
            BaseCombatEntity actual = manager.entity(unit);
            if (actual instanceof AbstractGalleyEntity ship
                    && (ship.getOwnerUUID() == null || army.owner.equals(ship.getOwnerUUID()))) {
                ship.clearShipOrders();
                ship.setCommandHold(true);
                army.fleetMarchOverrides.add(unit.id);
            }
        }
        manager.data.setDirty();
        return true;
    }

    boolean hasRoute(ArmyData.Army army) {
        return states.containsKey(army.id);
    }

    boolean waypointReached(ArmyData.Army army) {
        State state = states.get(army.id);
        return state != null && state.reached;
    }

    String status(ArmyData.Army army) {
        State state = states.get(army.id);
        // Without state, an army with a destination reports loading, since sync has not yet built
        // its column.
        return state == null ? army.destination == null ? "idle" : "loading" : state.status;
    }

    /**
     * Returns false only when deployment, a succession checkpoint or reinforcements pause the
     * march; otherwise true, even when the leader isn't ready, in which case every goal is dropped
     * and status is loading.
     */
    boolean sync(ArmyData.Army army, LivingEntity leader) {
        List<ArmyData.Unit> records = manager.members(army).stream()
                .filter(ArmyData.Unit::alive)
                .filter(unit -> unit.presence == ArmyData.Presence.WORLD)
                .toList();
        for (ArmyData.Unit unit : records) {
            BaseCombatEntity actual = manager.entity(unit);
            // Radius grows with hull size, clamped to 2..5: a hull radius of 20 gives ceil(1.25)+1
            // = 3, one of 100 gives 8 which clamps to 5, and anything up to 16 gives 2.
            int radius = actual instanceof AbstractGalleyEntity ship
                    ? Math.min(5, Math.max(2, (int) Math.ceil(NavyFormationGeometry.radius(ship) / 16.0) + 1))
                    : 2;
            // Requested for every live unit before the pause check, so tickets are kept even when
            // the march then pauses.
            manager.tickets.requestArea(unit.dimension, net.minecraft.core.BlockPos.containing(unit.position), radius);
        }
        if (army.deployment != ArmyData.Deployment.IDLE || army.successionCheckpointPending
                || !army.successionReinforcements.isEmpty()) {
            pause(army);
            return false;
        }
        State state = states.computeIfAbsent(army.id, ignored -> new State());
        if (!(leader instanceof AbstractGalleyEntity flagship) || !leader.isAlive()
                || !(leader.level() instanceof ServerLevel level)) {
            waitForLeader(state);
            state.status = "loading";
            return true;
        }
        ArmyData.Unit flagshipRecord = manager.data.units.get(army.general);
        // A general with no record, or busy with an operation, also makes every ship wait.
        if (flagshipRecord == null || flagshipRecord.operation != ArmyData.Operation.NONE) {
            waitForLeader(state);
            state.status = "loading";
            return true;
        }
        // Ids join expected even when their entity isn't a usable galley; such ids stay in the
        // column with no Member and count as waiting.
        Set<UUID> expected = new HashSet<>();
        for (ArmyData.Unit record : records) {
            if (!army.dimension.equals(record.dimension) || record.operation != ArmyData.Operation.NONE) continue;
            expected.add(record.id);
            BaseCombatEntity actual = manager.entity(record);
            if (!(actual instanceof AbstractGalleyEntity ship)
                    || ship.level() != level || ship.getOwnerUUID() != null && !army.owner.equals(ship.getOwnerUUID())) {
                continue;
            }
            Member old = state.members.get(record.id);
            // A different entity for the same unit replaces the member and forces a rebuild.
            if (old == null || old.ship != ship) {
                if (old != null) old.resetConnection();
                state.members.put(record.id, new Member(ship, army.destination != null));
                state.changed = true;
            }
            int hullRadius = Math.min(5, Math.max(2, (int) Math.ceil(NavyFormationGeometry.radius(ship) / 16.0) + 1));
            // A second ticket at the live ship position, which may differ from the stored unit
            // position.
            manager.tickets.requestArea(record.dimension, ship.blockPosition(), hullRadius);
        }
        // Members outside expected have their goals stopped and are dropped.
        state.members.entrySet().removeIf(entry -> {
            if (expected.contains(entry.getKey())) return false;
            stopOwned(entry.getValue());
            return true;
        });
        boolean changed = state.changed
                || !Objects.equals(state.destination, army.destination)
                || state.attack != army.fleetMarchAttack
                || !state.expected.equals(expected)
                || !Objects.equals(state.flagship, army.general);
        if (changed) {
            state.members.values().forEach(Member::resetConnection);
            // An attack flip replaces every goal, because priority 3 or 1 is fixed in issue; a new
            // destination or flagship only drops the head's goal, as followers are re-planned from
            // the trail on each sync.
            if (state.attack != army.fleetMarchAttack) {
                state.members.values().forEach(FleetMarchController::stopOwned);
                state.members.values().forEach(member -> member.goal = null);
            } else if (!Objects.equals(state.destination, army.destination)
                    || !Objects.equals(state.flagship, army.general)) {
                Member head = state.members.get(army.general);
                if (head != null) {
                    stopOwned(head);
                    head.goal = null;
                }
            }
            state.expected.clear();
            state.expected.addAll(expected);
            state.destination = army.destination;
            state.attack = army.fleetMarchAttack;
            state.flagship = army.general;
            // The flagship leads; new ships join the column ordered by distance to it.
            state.column.removeIf(id -> !expected.contains(id) || id.equals(army.general));
            state.column.add(0, army.general);
            // Example: if ships B and C join at squared distances 400 and 100 from the flagship, C
            // goes before B; ties fall back to UUID order and ids without a member sort last.
            expected.stream().filter(id -> !state.column.contains(id))
                    .sorted(Comparator.comparingDouble((UUID id) -> {
                        Member member = state.members.get(id);
                        return member == null ? Double.MAX_VALUE
                                : ArmyManager.horizontalDistanceSquared(member.ship.position(), flagship.position());
                    }).thenComparing(Comparator.naturalOrder()))
                    .forEach(state.column::add);
            state.reached = false;
            state.changed = false;
        }
        // Availability and links are rebuilt below; each live ship extends its trail, passing 512
        // plus four times its hull radius, e.g. 592 for a radius of 20.
        for (Member member : state.members.values()) {
            member.available = false;
            member.towed = NavyConvoy.isFollower(member.ship);
            if (member.goal != null) {
                FleetMoveGoal activeGoal = member.goal;
                member.goal.behind = null;
                activeGoal.ahead = null;
                member.goal.waitingForMember = false;
            }
            if (!member.ship.isRemoved()) {
                member.trail.record(member.ship.position(), member.ship.getForward(),
                        512.0 + NavyFormationGeometry.radius(member.ship) * 4.0);
            }
        }
        long now = level.getGameTime();
        // participating counts ships under this controller's command; waiting counts missing,
        // crewless or locked ones; with arrived, moving and blocked these decide reached and
        // status.
        int participating = 0;
        int arrived = 0;
        int moving = 0;
        int waiting = 0;
        int blocked = 0;
        for (UUID id : state.column) {
            Member member = state.members.get(id);
            if (member == null || member.ship.isRemoved()) {
                if (member != null) member.resetConnection();
                waiting++;
                continue;
            }
            AbstractGalleyEntity ship = member.ship;
            // A player steering the ship puts it in overrides for the rest of the march;
            // overridden ships are not counted at all.
            if (ship.isPlayerOperating()) markOverride(army, member);
            if (army.fleetMarchOverrides.contains(id)) continue;
            if (member.pendingOrder && member.newerOrderWhileWaiting()) {
                markOverride(army, member);
                continue;
            }
            participating++;
            // Towed ships are counted and then uncounted, leaving them out of participating.
            if (member.towed) {
                stopOwned(member);
                member.goal = null;
                participating--;
                continue;
            }
            // A null owner also lands here, so an ownerless galley waits as crewless until it is
            // claimed.
            if (!army.owner.equals(ship.getOwnerUUID())) {
                member.resetConnection();
                member.waitingCrew = true;
                waiting++;
                continue;
            }
            boolean resumed = member.waitingCrew;
            member.waitingCrew = false;
            if (resumed) member.goal = null;
            boolean owned = member.goal != null
                    && ship.getGoalQueue().stream().anyMatch(order -> order.goal == member.goal);
            boolean foreign = ship.getGoalQueue().stream().anyMatch(order -> order.goal != member.goal)
                    || ship.commandHold() || ship.getActiveFollowTargetEntity() != null
                    || !ship.getNavyPatrolPoints().isEmpty();
            // Once the controller has issued its own goal, any other order, a hold, a follow
            // target or patrol, or the loss of an unfinished goal from the queue counts as a
            // player override and the ship leaves the march.
            if (!member.pendingOrder && (foreign || member.goal != null && !member.goal.completed && !owned)) {
                markOverride(army, member);
                participating--;
                continue;
            }
            if (NavyConvoy.movementLocked(ship)) {
                stopOwned(member);
                member.goal = null;
                waiting++;
                continue;
            }
            member.available = true;
        }
        // Second walk in column order: previous is the nearest earlier ship still in the chain,
        // and previousSettled tells followColumn whether its anchor has come to rest.
        Member previous = null;
        boolean flagshipArrived = false;
        boolean previousSettled = false;
        for (UUID id : state.column) {
            Member member = state.members.get(id);
            boolean head = id.equals(army.general);
            // The head always takes part; overridden and towed followers are skipped, so the next
            // ship links to the one before them.
            if (head || !army.fleetMarchOverrides.contains(id)) {
                if (head || member == null || !member.towed) {
                    if (member == null || member.ship.isRemoved()) {
                        // A missing ship breaks the chain: the ship before it holds through
                        // waitingForMember, and the ship after it has no previous and is counted
                        // blocked.
                        if (previous != null && previous.goal != null) previous.goal.waitingForMember = true;
                        previous = null;
                        previousSettled = false;
                        continue;
                    }
                    AbstractGalleyEntity ship = member.ship;
                    boolean settled = false;
                    if (member.available) {
                        if (head) {
                            // The head's goal is issued once; later destination changes drop it
                            // during the rebuild so it is reissued here.
                            if (army.destination != null && member.goal == null) {
                                issue(member, army.destination, army.destination, state.attack, army.id);
                            }
                            settled = army.destination == null || member.goal != null && member.goal.completed;
                            flagshipArrived = settled;
                            if (army.destination != null && !settled) {
                                requestAhead(army, ship, army.destination);
                            }
                        } else if (previous == null) {
                            if (member.goal != null) member.goal.waitingForMember = true;
                            blocked++;
                        } else {
                            settled = followColumn(army, member, previous, now, state.attack, previousSettled);
                        }
                        if (settled) {
                            arrived++;
                        } else if (!ship.getNavigation().isDone()) {
                            moving++;
                        } else if (ship.getNavigation() instanceof SurfaceShipNavigation navigation
                                && !navigation.isSearchPending()) {
                            blocked++;
                        }
                    }
                    // Links are set even for unavailable members, so tick and commandIntent still
                    // see their neighbours.
                    if (previous != null) {
                        if (member.goal != null) member.goal.ahead = previous;
                        if (previous.goal != null) previous.goal.behind = member;
                    }
                    previous = member;
                    previousSettled = settled;
                }
            }
        }
        // Reached needs the flagship arrived, at least one participant, every participant arrived
        // and nothing waiting.
        state.reached = army.destination != null && flagshipArrived && participating > 0
                && arrived == participating && waiting == 0;
        // Status precedence: idle, then controlled when every ship is overridden or towed, then
        // marching, blocked, and finally loading.
        state.status = army.destination == null || state.reached ? "idle"
                : participating == 0 && waiting == 0 ? "controlled"
                : moving > 0 ? "marching"
                : waiting > 0 || blocked > 0 ? "blocked" : "loading";
        return true;
    }

    /**
     * Plans one follower step toward its slot on previous's trail and returns true when the ship
     * counts as settled there; parking is only allowed when anchorSettled reports that the ship
     * ahead settled this sync.
     */
    private boolean followColumn(ArmyData.Army army, Member member, Member previous, long now, boolean attack,
                                 boolean anchorSettled) {
        AbstractGalleyEntity ship = member.ship;
        if (!(ship.getNavigation() instanceof SurfaceShipNavigation navigation)) return false;
        double gap = hullGap(ship, previous.ship);
        // When bind returns true the old goal, join target and park are discarded so the follower
        // starts from the new trail.
        if (member.follower.bind(previous.ship.getUUID(), previous.trail)) {
            stopOwned(member);
            member.goal = null;
            member.joinTarget = null;
            member.parkedPosition = null;
            member.parkedAnchor = null;
        }
        // A parked ship stays settled while neither it nor the ship ahead has moved.
        if (member.parkedAnchor != null) {
            // Example with a gap of 30: the park breaks if the ship ahead moves 1 block, this ship
            // drifts more than 3 blocks, or it comes within 22 blocks of the ship ahead.
            if (!anchorSettled
                    || ArmyManager.horizontalDistanceSquared(previous.ship.position(), member.parkedAnchor) >= 1.0
                    || ArmyManager.horizontalDistanceSquared(ship.position(), member.parkedPosition) > 9.0
                    || ArmyManager.horizontalDistanceSquared(ship.position(), previous.ship.position())
                    < (gap - 8.0) * (gap - 8.0)) {
                member.parkedPosition = null;
                member.parkedAnchor = null;
            } else {
                return true;
            }
        }
        if (member.joinTarget != null) requestJoin(army, ship, member.joinTarget);
        NavyColumnFollower.Plan plan = member.follower.plan(ship.position(), previous.ship.position(), gap, now,
                member.goal == null ? null : Vec3.atBottomCenterOf(member.goal.target),
                member.goal != null && member.goal.completed,
                member.goal != null && member.goal.waitingForSlot);
        NavyColumnTrail.Sample slot = plan.slot();
        // No slot on the trail yet: the goal stays queued but frozen.
        if (slot == null) {
            if (member.goal != null) member.goal.waitingForSlot = true;
            return false;
        }
        // Without a refresh the earlier plan stands; the ship is settled only at its slot with no
        // join steering in progress.
        if (!plan.refresh()) {
            return !member.connection.active() && plan.atSlot();
        }
        NavyColumnTrail.Sample next = plan.next();
        if (next == null) return false;
        NavyColumnConnection.Plan steering = member.connection.plan(ship.position(), previous.ship.position(), next,
                slot, previous.trail.firstDistance(), gap);
        next = steering.next();
        // If the ship's own block has no placement surface it stops and waits; otherwise the move
        // goal is dropped and the follower advances straight to the steering sample.
        if (steering.arrived()) {
            if (navigation.placementQuery().position(ship.blockPosition(), ship.getY()) == null) {
                if (member.goal != null) member.goal.waitingForSlot = true;
                ship.getNavigation().stop();
                requestJoin(army, ship, ship.blockPosition());
                return false;
            }
            stopOwned(member); member.goal = null;
            member.follower.accept(next); return member.follower.atSlot(ship.position(), slot);
        }
        if (steering.connecting()) {
            // The query's callback records and tickets any join target it proposes; a null result
            // stops the ship until a later sync, and a running goal is retargeted rather than
            // replaced. A connecting ship never counts as settled.
            NavyColumnConnectionQuery.Result connection = member.connectionQuery.resolve(ship, member.connection, steering,
                    previous.ship.position(), gap, target -> {
                        member.joinTarget = target;
                        requestJoin(army, ship, target);
                    });
            if (connection.target() == null) {
                if (member.goal != null) member.goal.waitingForSlot = true;
                ship.getNavigation().stop();
                return false;
            }
            BlockPos target = connection.target();
            BlockPos requested = army.destination == null ? previous.ship.blockPosition() : army.destination;
            if (member.goal == null || member.goal.completed) issue(member, target, requested, attack, army.id);
            else member.goal.retarget(target, requested);
            member.goal.waitingForSlot = false;
            return false;
        }
        // Plain trail following: the join query is no longer needed.
        member.connectionQuery.close();
        double clearance = gap - 8.0;
        net.minecraft.core.BlockPos target = net.minecraft.core.BlockPos.containing(next.position());
        member.joinTarget = target;
        requestJoin(army, ship, target);
        var surface = navigation.placementQuery().position(target, next.position().y);
        if (surface == null) {
            // With no surface at the trail sample, the ship parks where it stands only if all
            // these hold; its distance from the ship ahead must lie between gap - 8 and gap + 48,
            // e.g. 22 to 78 blocks for a gap of 30.
            if (anchorSettled && next.distance() < 0.0 && previous.trail.firstDistance() == 0.0
                    && ArmyChunkTickets.ready(manager.level(army.dimension), target)
                    && navigation.placementQuery().loaded(target)
                    && ArmyManager.horizontalDistanceSquared(ship.position(), previous.ship.position()) >= clearance * clearance
                    && ArmyManager.horizontalDistanceSquared(ship.position(), previous.ship.position())
                    <= (gap + 48.0) * (gap + 48.0)
                    && navigation.placementQuery().position(ship.blockPosition(), ship.getY()) != null) {
                // A ship still carrying pre-march orders has them cleared and stops being pending;
                // otherwise only this controller's goal is stopped.
                if (member.pendingOrder) {
                    ship.clearShipOrders();
                    member.pendingOrder = false;
                } else {
                    stopOwned(member);
                }
                ship.setHomePosition(ship.blockPosition());
                member.goal = null;
                member.joinTarget = null;
                member.parkedAnchor = previous.ship.position();
                member.parkedPosition = ship.position();
                return true;
            }
            if (member.goal != null) member.goal.waitingForSlot = true;
            return false;
        }
        // The target keeps the sample's x and z but takes the surface's floored y.
        target = new net.minecraft.core.BlockPos(target.getX(), (int) Math.floor(surface.y), target.getZ());
        member.follower.accept(next);
        member.connection.joined();
        BlockPos requested = army.destination == null ? previous.ship.blockPosition() : army.destination;
        // A new goal is issued when none exists or the finished one is stale: its target block
        // moved, or the ship is more than 3 blocks (squared 9) from the surface or the sample. A
        // finished goal still close is left in place; a running goal is retargeted.
        if (member.goal == null || member.goal.completed && (!member.goal.target.equals(target)
                || ArmyManager.horizontalDistanceSquared(ship.position(), surface) > 9.0
                || ArmyManager.horizontalDistanceSquared(ship.position(), next.position()) > 9.0)) {
            issue(member, target, requested, attack, army.id);
        } else if (!member.goal.completed) {
            member.goal.retarget(target, requested);
        }
        if (member.goal != null) member.goal.waitingForSlot = false;
        return member.follower.atSlot(ship.position(), slot);
    }

    /**
     * Tickets a point up to 64 blocks toward target: for a target 100 blocks east the point is 64
     * blocks east, for one 10 blocks away it is the target; within 1 block nothing is requested.
     */
    private void requestAhead(ArmyData.Army army, AbstractGalleyEntity ship, BlockPos target) {
        Vec3 delta = Vec3.atBottomCenterOf(target).subtract(ship.position());
        double distance = delta.horizontalDistance();
        if (distance <= 1.0) return;
        Vec3 ahead = ship.position().add(delta.x / distance * Math.min(distance, 64.0), 0.0,
                delta.z / distance * Math.min(distance, 64.0));
        manager.tickets.requestArea(army.dimension, net.minecraft.core.BlockPos.containing(ahead), 2);
    }

    private static double hullGap(AbstractGalleyEntity a, AbstractGalleyEntity b) {
        return NavyColumnMotion.gap(NavyFormationGeometry.radius(a), NavyFormationGeometry.radius(b));
    }

    /**
     * Tickets both the way toward the join block and a hull-sized area around it, using the same
     * clamped radius as sync.
     */
    private void requestJoin(ArmyData.Army army, AbstractGalleyEntity ship, BlockPos target) {
        requestAhead(army, ship, target);
        int radius = Math.min(5, Math.max(2, (int) Math.ceil(NavyFormationGeometry.radius(ship) / 16.0) + 1));
        manager.tickets.requestArea(army.dimension, target, radius);
    }

    /**
     * Drops every goal so members are reissued once the leader is ready.
     */
    private static void waitForLeader(State state) {
        for (Member member : state.members.values()) {
            stopOwned(member);
            member.goal = null;
        }
    }

    /**
     * Dirty is set only when the id is newly added, so repeated calls on later syncs don't mark
     * the data again.
     */
    private void markOverride(ArmyData.Army army, Member member) {
        member.resetConnection();
        if (army.fleetMarchOverrides.add(member.ship.getUUID())) {
            manager.data.setDirty();
        }
    }

    /**
     * Replaces all of the ship's orders with a fresh goal at priority 3 for attack marches, which
     * commandIntent checks, or 1 otherwise. Clearing pendingOrder makes later foreign orders count
     * as overrides.
     */
    private static void issue(Member member, BlockPos target, BlockPos requested, boolean attack, UUID group) {
        member.ship.clearShipOrders();
        member.pendingOrder = false;
        member.goal = new FleetMoveGoal(member, target, requested, group);
        member.ship.addCustomGoal(attack ? 3 : 1, member.goal);
        member.ship.setArrivalDistance(member.ship.getDefaultArrivalDistance());
    }

    /**
     * Removes only this controller's goal and leaves other orders; if it is the sole queued goal
     * the whole queue is cleared. When it is executing, executeNext marks it completed and
     * advances, otherwise it is pulled from the queue. member.goal stays set, so callers null it
     * when a new goal should be issued.
     */
    private static void stopOwned(Member member) {
        member.resetConnection();
        if (member.goal == null || member.ship.isRemoved()
                || member.ship.getGoalQueue().stream().noneMatch(order -> order.goal == member.goal)) return;
        if (member.ship.getGoalQueue().size() == 1) {
            member.ship.clearShipOrders();
            return;
        }
        PrioritizedGoal current = member.ship.getCurrentCommandedGoal();
        if (current != null && current.goal == member.goal) member.goal.executeNext();
        else member.ship.getGoalQueue().removeIf(order -> order.goal == member.goal);
        member.ship.removeCustomGoal(member.goal);
        member.goal.stop();
    }
}
