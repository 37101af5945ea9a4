/*
 * Keeps a list of marching columns for each server level and drives them once per world tick.
 * Deferred march orders are queued by activateDeferredOrder and carried out at the start of
 * tickWorld. Carrying one out splits the ordered selection group into its own column, applies
 * hold, follow or destination to it, and re-adds the goals that were queued behind the order.
 * tickWorld then detaches suspended groups, merges following columns, and ticks each column on a
 * shared budget. Member ties one unit to its column and selection group and answers marker, intent
 * and queue questions from the column's state.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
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
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.goals.MarchFormationGoal;
import minelio.hundred_years_war.main.entity.goals.NavyMoveGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class MarchFormationManager {
	/**
	 * Keyed by level identity; a level's entry is removed at the end of tickWorld once its list is
	 * empty.
	 */
	private static final Map<ServerLevel, List<Column>> COLUMNS = new IdentityHashMap<>();
	/**
	 * Keyed by order id in insertion order, so activations run oldest first; queuing the same id
	 * again replaces the request but keeps its place.
	 */
	private static final Map<ServerLevel, Map<UUID, DeferredActivation>> DEFERRED = new IdentityHashMap<>();

	private record DeferredActivation(BaseCombatEntity unit, DeferredMarchOrderGoal.Order order) {}

	/**
	 * position is null for follow markers, and followTarget is null for point markers.
	 */
	public record MarchCommand(Object identity, BlockPos position, boolean attack, Entity followTarget) {
		public MarchCommand(Object identity, BlockPos position, boolean attack) {
			this(identity, position, attack, null);
		}
	}

	/**
	 * tokens and pending hold the group's queued orders; suspended and routeContinuationToken are
	 * set when members yield to a queued order and are cleared when the deferred order is carried
	 * out.
	 */
	private static final class SelectionGroup {
		private final UUID id;
		private final UUID army;
		private final UUID owner;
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
	 * Returns no marker for hold orders, for follow targets that cannot be resolved, or for orders
	 * with no position; follow targets are only resolved on a server level.
	 */
	public static List<MarchCommand> commandMarkersForDeferred(BaseCombatEntity unit, DeferredMarchOrderGoal.Order order) {
		if (order.hold()) return List.of();
		if (order.followTarget() != null && unit.level() instanceof ServerLevel level) {
			Entity target = resolveFollowTarget(level, order.followTarget());
			return target == null ? List.of() : List.of(new MarchCommand(order, null, false, target));
		}
		return order.position() == null ? List.of() : List.of(new MarchCommand(order, order.position(), order.attack()));
	}

	public static boolean activateDeferredOrder(BaseCombatEntity unit, DeferredMarchOrderGoal.Order order) {
		// Returning true means nothing was queued; false means the order is carried out by a later
		// tickWorld.
		if (!(unit.level() instanceof ServerLevel level) || !contains(unit)) return true;
		DEFERRED.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
				.put(order.id(), new DeferredActivation(unit, order));
		return false;
	}

	/**
	 * A true result drops the activation from DEFERRED; false keeps it so it is retried next tick.
	 */
	private static boolean performDeferredOrder(BaseCombatEntity unit, DeferredMarchOrderGoal.Order order) {
		if (!(unit.level() instanceof ServerLevel level) || !unit.isAlive() || unit.isRemoved()) return true;
		Column source = COLUMNS.getOrDefault(level, List.of()).stream()
				.filter(column -> column.active && column.selectionGroups.containsKey(order.formation())
						&& column.members.stream().anyMatch(candidate -> candidate.unit == unit))
				.findFirst().orElse(null);
		if (source == null) return true;
		// Participants are live members of the ordered group that still have this order anywhere
		// in their goal queue.
		List<Member> participants = source.members.stream()
				.filter(candidate -> candidate.selectionGroup.id.equals(order.formation())
						&& candidate.unit.isAlive() && !candidate.unit.isRemoved()
						&& candidate.unit.getGoalQueue().stream().anyMatch(entry -> entry.goal instanceof DeferredMarchOrderGoal deferred
								&& deferred.getOrder().id().equals(order.id())))
				.toList();
		// No participant still holds the order, so it was consumed or cancelled and the activation
		// is dropped.
		if (participants.stream().noneMatch(candidate -> candidate.unit.getGoalQueue().stream().anyMatch(entry -> entry.goal instanceof DeferredMarchOrderGoal deferred
				&& deferred.getOrder().id().equals(order.id())))) return true;
		Map<Member, List<PrioritizedGoal>> tails = new IdentityHashMap<>();
		// Every participant must have this order at the head of its queue; if one does not yet,
		// return false and wait, so the group splits only when all members are ready together.
		for (Member member : participants) {
			PrioritizedGoal first = member.unit.getGoalQueue().peek();
			if (first == null || !(first.goal instanceof DeferredMarchOrderGoal deferred)
					|| !deferred.getOrder().id().equals(order.id())) return false;
			tails.put(member, member.unit.getGoalQueue().stream().skip(1L).toList());
		}
		SelectionGroup sourceGroup = source.selectionGroups.get(order.formation());
		// The route is kept only for a plain position order whose id matches the continuation
		// token recorded by yieldQueuedCommand, and only while the source column still has a
		// route.
		boolean retainRoute = order.position() != null && !order.hold()
				&& order.followTarget() == null && order.id().equals(sourceGroup.routeContinuationToken)
				&& source.route != null;
		Column target = splitGroups(source, Set.of(order.formation()),
				retainRoute || (order.position() != null && !order.hold() && order.followTarget() == null));
		SelectionGroup group = target.selectionGroups.get(order.formation());
		// Clearing these stops detachSuspendedGroups from splitting this group again on the same
		// tick.
		group.routeContinuationToken = null;
		group.suspended = false;
		// Pending orders other than this one are saved here and put back after the order is
		// applied.
		List<Column.MarchOrder> later = group.pending.stream()
				.filter(value -> !value.token().equals(order.id())).toList();
		if (order.hold()) {
			target.hold();
		} else if (order.followTarget() != null) {
			// Following a target that would close a loop of columns falls back to holding.
			if (!followWouldCycle(target, order.followTarget())) {
				target.beginFollowing(order.followTarget());
			} else {
				target.hold();
			}
		} else if (order.position() != null) {
			// Only columns run for an army, and not under temporary control, go through the army
			// check.
			if (group.army != null && !target.temporaryControl) {
				ServerPlayer controller = level.getServer().getPlayerList().getPlayer(target.controllerId);
				// Only the owning controller's order is checked against the army's march state.
				if (controller != null && controller.getUUID().equals(group.owner)) {
					boolean accepted = retainRoute
							? ArmyManager.get(level.getServer())
									.continueMarchDestination(controller, group.army, order.position())
							: ArmyManager.get(level.getServer())
									.setMarchDestination(controller, group.army, order.position());
					// A rejected destination holds the column and returns true, so the activation
					// is dropped and the steps below do not run.
					if (!accepted) {
						debug("order_rejected owner={} army={} token={} reason=army_state_changed", target.controllerId, group.army, order.id());
						target.hold();
						return true;
					}
				}
			}
			// The fourth flag is the inverse of retainRoute.
			target.setDestination(Vec3.atBottomCenterOf(order.position()), false, order.attack(),
					!retainRoute, false);
			target.manualSurfaceDirection = true;
		}
		// Markers made after this point carry the order as their command identity.
		target.commandIdentity = order;
		group.pending.clear();
		group.pending.addAll(later);
		group.tokens.remove(order.id());
		// Put back each participant's goals that followed the deferred order, with their original
		// priorities.
		for (Member member : participants) {
			for (PrioritizedGoal entry : tails.get(member)) {
				member.unit.addCustomGoal(entry.priority, entry.goal);
			}
		}
		return true;
	}

	/**
	 * Only active columns with at least two groups are split; both collections are copied because
	 * splitGroups changes them during the loop.
	 */
	private static void detachSuspendedGroups(ServerLevel level) {
		for (Column column : new ArrayList<>(COLUMNS.getOrDefault(level, List.of()))) {
			if (!column.active || column.selectionGroups.size() < 2) continue;
			for (SelectionGroup group : new ArrayList<>(column.selectionGroups.values())) {
				// A group that recorded a continuation token keeps the route when it is split off.
				if (group.suspended) splitGroups(column, Set.of(group.id), group.routeContinuationToken != null);
			}
		}
	}

	/**
	 * The steps run in a fixed order: follow constraints, deferred orders, detaching suspended
	 * groups, merging followers, then the column ticks.
	 */
	public static void tickWorld(ServerLevel level) {
		MarchFollowConstraint.tick();
		Map<UUID, DeferredActivation> activations = DEFERRED.get(level);
		if (activations != null) {
			activations.values().removeIf(request -> performDeferredOrder(request.unit(), request.order()));
			if (activations.isEmpty()) DEFERRED.remove(level);
		}
		detachSuspendedGroups(level);
		mergeFollowing(level);
		List<Column> columns = COLUMNS.get(level);
		if (columns == null) return;
		// Rotating left by one moves the first column to the end, so a different column ticks
		// first each time; [A, B, C] becomes [B, C, A].
		if (columns.size() > 1) Collections.rotate(columns, -1);
		// The 192 budget is split evenly with integer division and never falls below 1: 5 columns
		// get 38 each, and 300 columns get 0, which is raised to 1.
		int budget = Math.max(1, 192 / Math.max(1, columns.size()));
		Iterator<Column> iterator = columns.iterator();
		while (iterator.hasNext()) {
			Column column = iterator.next();
			try {
				// A false tick ends the column. It is closed if it belongs to an army or its
				// controller is online in this level; otherwise it is suspended. It is removed
				// from the list in both cases.
				if (!column.tick(budget)) {
					if (column.armyId != null || (level.getServer().getPlayerList().getPlayer(column.controllerId) != null
							&& level.getServer().getPlayerList().getPlayer(column.controllerId).level() == level)) {
						column.close();
					} else {
						column.suspend();
					}
					iterator.remove();
				} else {
					column.publishFollowConstraint();
				}
			} catch (RuntimeException | LinkageError exception) {
				HywLogger.LOGGER.warn("March | stopped column for {} after a path update failed", column.playerId, exception);
				column.close();
				iterator.remove();
			}
		}
		if (columns.isEmpty()) COLUMNS.remove(level);
		// Debug paths are refreshed every 10 game ticks, and also right away when the last column
		// is gone.
		if (columns.isEmpty() || level.getGameTime() % 10L == 0L) GroupPathingManager.get(level).markDebugPathsDirty();
	}

	/**
	 * seen holds packed block positions, so a block shared by two routes is added only once.
	 */
	static void appendDebugPositions(ServerLevel level, LongOpenHashSet seen, List<BlockPos> positions) {
		List<Column> columns = COLUMNS.get(level);
		if (columns == null) return;
		for (Column column : columns) {
			appendDebugRoute(column.route, seen, positions);
			for (Member member : column.members) appendDebugRoute(member.joiningRoute, seen, positions);
		}
	}

	/**
	 * Each route node becomes a width by width square from its anchor; a node of width 3 adds up
	 * to 9 positions.
	 */
	private static void appendDebugRoute(MarchRoute route, LongOpenHashSet seen, List<BlockPos> positions) {
		if (route == null) return;
		for (int i = 0; i < route.size(); i++) {
			int width = route.width(i);
			BlockPos node = MarchPathSearch.anchor(route.point(i), width);
			for (int x = 0; x < width; x++) for (int z = 0; z < width; z++) {
				BlockPos position = node.offset(x, 0, z);
				if (seen.add(position.asLong())) positions.add(position);
			}
		}
	}

	/**
	 * Columns are suspended, not closed, before every map is emptied.
	 */
	public static void clearAll() {
		for (List<Column> columns : COLUMNS.values()) for (Column column : columns) column.suspend();
		COLUMNS.clear();
		DEFERRED.clear();
		MarchFollowConstraint.clearAll();
	}

	private record EntryRoster(double span, double[] offsets, MarchColumnPlan ledger) {}
	private record RetainedRoute(MarchRoute route, double removed, boolean reverse) {}
	private record EntryLane(double lateral, MarchLane path) {}
	private record EntryPoint(EntryLane lane, double progress, Vec3 position, double distance) {}
	private record ParkingBody(Vec3 position, double width, double depth, double height, double desired) {}

	/**
	 * One unit's place in a march column. It holds its selection group, its goal, its entry and
	 * lane planning state, and the intent last computed for it.
	 */
	public static final class Member {
		private Column column;
		private final SelectionGroup selectionGroup;
		private BaseCombatEntity unit;
		private MarchFormationGoal goal;
		private final ManualSurfaceMovement manualSurfaceMovement = new ManualSurfaceMovement();
		private Goal independentQueueGoal;
		private boolean combatActive;
		/**
		 * A member counts as active only while both this flag and its column's flag are set; see
		 * isActive.
		 */
		private boolean active = true;
		private boolean joined;
		private boolean onRoute;
		private String entryReason = "off_path";
		private boolean entryWaiting;
		private boolean preserveEntryLane;
		private boolean entryPrepared;
		private double entrySearchDistance;
		private int plannedWidth;
		private int plannedLane = -1;
		private int plannedCount;
		private double plannedSpan;
		private double plannedOffset;
		private Vec3 admissionTarget;
		private double admissionProgress;
		private double approachLateral;
		private long entryWaitingSince = Long.MIN_VALUE;
		private long lastJoinSlice = Long.MIN_VALUE;
		private List<EntryLane> entryLanes;
		private MarchRoute entryLaneSource;
		private long nextLaneReview;
		private long laneReviewSignature = Long.MIN_VALUE;
		private double laneOffset;
		private double laneStep = 9D / 8D;
		private int laneFall = 1;
		private EntryPoint nearestEntry;
		private List<EntryPoint> entryPointCache;
		private List<EntryLane> entryPointLanes;
		private Vec3 entryPointPosition;
		private double entryPointMinimum;
		private double entryQueueProgress;
		private boolean released;
		private double progress;
		private double limit;
		private final double speed = 1.0;
		private double movementSpeed = 0.01;
		private long nextJoinAttempt;
		private int failedEntries;
		private MarchPathSearch.Failure entryFailure;
		private Object failedEntryScene;
		private boolean expandedEntrySearch;
		private MarchTraversalProfile failedEntryProfile;
		private Vec3 failedEntryOrigin;
		private long nextEntryFailureCheck;
		private MarchRoute joiningRoute;
		private double joiningProgress;
		private int joiningCorridorNodes;
		private double lateral;
		private int rank = -1;
		private int savedRank = Integer.MAX_VALUE;
		private int laneIndex;
		private double assignedFootprint;
		private double assignedHeight;
		private double assignedWidth;
		private int predecessor = -1;
		private int blockedBy = -1;
		private String lastDebugState = "";
		private long nextDebugTick;
		private String navigationBlockReason;
		private MarchRoute laneSource;
		private MarchLane lane;
		private double entryProgress;
		private boolean waitingForSpace;
		private boolean followingSlowed;
		private boolean catchingUp;
		private int speedLeader = -1;
		private Member intentAhead;
		private Member intentBlocker;
		private boolean intentUncertain;
		private Object intentCommand;
		private MarchRoute intentRoute;
		private MarchRoute spacingProbeRoute;
		private Vec3 spacingProbePosition;
		private double spacingProgress;
		private boolean parkingRequested;
		private Vec3 endpointAnchor;
		private boolean parked;
		private MarchRoute navigationRoute;
		private double navigationLimit;
		private boolean navigationBackwards;
		private GroupPath navigationPath;
		private boolean navigationPaused;
		private long lastAdvanceTick = -1L;
		private double bestAdvance;
		private boolean trackingMain;
		private boolean trackingBackwards;
		private MarchRoute trackingEntry;
		private MarchNavalMember navalMovement;
		private boolean waitingForLeader;

		/**
		 * Uses the column's first selection group, or creates one keyed by the column's
		 * formationId with the column's army and player if it has none.
		 */
		private Member(Column column, BaseCombatEntity unit) {
			this(column, unit, column.selectionGroups.values().stream().findFirst().orElseGet(() ->
					column.selectionGroups.computeIfAbsent(column.formationId, id ->
							new SelectionGroup(id, column.armyId, column.playerId))));
		}

		private Member(Column column, BaseCombatEntity unit, SelectionGroup group) {
			this.column = column;
			this.selectionGroup = group;
			this.unit = unit;
			// Galleys get naval movement and are registered in the column's naval roster under
			// their group.
			if (unit instanceof AbstractGalleyEntity ship) {
				navalMovement = new MarchNavalMember(ship, group.id);
				column.navalRoster.register(unit.getUUID(), group.id);
			}
			unit.clearCombinedFormation();
			unit.assignFormationGroup(selectionGroup.id, "march");
			goal = new MarchFormationGoal(unit, this);
		}

		/**
		 * Follow markers have no position and are dropped here.
		 */
		public List<BlockPos> commandPositions() {
			return commandMarkers().stream()
					.map(MarchCommand::position).filter(Objects::nonNull).toList();
		}

		/**
		 * Markers come in order: the current follow or destination command, then the column's
		 * queued destinations, then the army's queued markers. The destination marker stays while
		 * the member is not parked, while the target is not yet reached, or while more
		 * destinations are queued.
		 */
		public List<MarchCommand> commandMarkers() {
			if (!isActive() || column.held || column.armyIdle) return List.of();
			List<MarchCommand> markers = new ArrayList<>();
			if (column.followingPlayer) {
				Entity target = commandFollowTarget();
				if (target != null) markers.add(new MarchCommand(column.commandIdentity, null, false, target));
			} else if (column.armyDestination != null && (!parked
					|| (column.naval() ? !column.navalCommandReached() : !column.routeReachedTarget) || !column.destinations.isEmpty())) {
				markers.add(new MarchCommand(column.commandIdentity, BlockPos.containing(column.armyDestination), column.attackMove));
			}
			for (Column.MarchOrder order : column.destinations) appendCommandMarker(markers, order);
			if (column.armyId != null && !column.temporaryControl) {
				markers.addAll(ArmyManager.get(column.level.getServer()).getQueuedMarchCommandMarkers(column.armyId));
			}
			return markers;
		}

		private void appendCommandMarker(List<MarchCommand> markers, Column.MarchOrder order) {
			if (order.hold()) return;
			if (order.followTarget() != null) {
				Entity target = resolveFollowTarget(column.level, order.followTarget());
				if (target != null) markers.add(new MarchCommand(order, null, false, target));
			} else if (order.position() != null) {
				markers.add(new MarchCommand(order, BlockPos.containing(order.position()), order.attack()));
			}
		}

		/**
		 * The checks run in order and the first match wins: inactive, held or suspended means
		 * waiting; combat comes before the crew check; a deck navigator comes before the release
		 * and route checks.
		 */
		public MarchIntent commandIntent() {
			if (!isActive() || column.held || column.armyIdle || selectionGroup.suspended || !stillCommanded()) {
				return MarchIntent.waiting();
			}
			if (yieldingToCombat()) return MarchIntent.entity(MarchIntent.Kind.COMBAT, unit.getHywTarget(), true);
			if (!unit.canExecuteCrewDependentLogic()) return MarchIntent.waiting();
			NavyDeckNavigator deck = NavyDeckNavigator.of(unit);
			if (deck != null) return deck.destination() == null ? MarchIntent.waiting()
					: MarchIntent.anchor(deck.destination(), column.attackMove);
			if (!released || column.paused || navigationBlockReason != null || waitingForLeader
					|| MarchFollowConstraint.isWaiting(unit)) return MarchIntent.waiting();
			if (navalMovement != null) return navalMovement.commandIntent(column.attackMove);
			if (column.route == null) return MarchIntent.waiting();
			// A unit not yet joined aims at the end of its joining route if it has one, otherwise
			// at its admission target, and reports WAIT while entry is waiting.
			if (!joined) {
				Vec3 point = admissionTarget;
				if (joiningRoute != null) point = joiningRoute.sample(joiningRoute.length());
				return point == null ? MarchIntent.waiting()
						: MarchIntent.point(entryWaiting ? MarchIntent.Kind.WAIT : MarchIntent.Kind.APPROACH,
								point, column.attackMove);
			}
			if (parked && column.routeReachedTarget && !column.followingPlayer) return MarchIntent.waiting();
			// Intent fields computed for an earlier command or route are stale, so the member
			// reports waiting until they are recomputed.
			if (intentCommand != column.commandIdentity || intentRoute != column.route) return MarchIntent.waiting();
			// While waiting for space the blocker is shown; otherwise the unit ahead is. A front
			// unit that has left the column or stopped taking part gives waiting.
			Member front = waitingForSpace && intentBlocker != null ? intentBlocker : intentAhead;
			if (front != null) {
				return front.column != column || !front.isActive() || !front.joined || !front.participating()
						|| !front.unit.isAlive() || front.unit.isRemoved() ? MarchIntent.waiting()
						: MarchIntent.entity(waitingForSpace ? MarchIntent.Kind.WAIT : MarchIntent.Kind.FOLLOW,
								front.unit, column.attackMove);
			}
			if (intentUncertain || waitingForSpace) return MarchIntent.waiting();
			Entity target = commandFollowTarget();
			if (target != null) return MarchIntent.entity(MarchIntent.Kind.DESTINATION, target, column.attackMove);
			return column.armyDestination == null ? MarchIntent.waiting()
					: MarchIntent.point(MarchIntent.Kind.DESTINATION, column.armyDestination, column.attackMove);
		}

		public Entity commandFollowTarget() {
			return !isActive() || column.held || !column.followingPlayer ? null
					: resolveFollowTarget(column.level, column.followTargetId);
		}

		public boolean isActive() {
			return active && column.active;
		}

		/**
		 * A deck unit whose next goal is a naval move may advance when the column has no
		 * destination or that destination cannot be projected onto the deck. Otherwise it may
		 * advance when suspended or held, or when no destinations are queued in the column or army
		 * and the command is reached.
		 */
		public boolean canAdvanceQueuedCommand() {
			NavyDeckNavigator deck = NavyDeckNavigator.of(unit);
			if (deck != null && unit.getGoalQueue().stream().skip(1L).findFirst()
					.map(entry -> entry.goal instanceof NavyMoveGoal).orElse(false)
					&& (column.armyDestination == null || deck.project(column.armyDestination) == null)) return true;
			if (selectionGroup.suspended || column.held) return true;
			return column.destinations.isEmpty() && (column.armyId == null || column.temporaryControl
					|| !ArmyManager.get(column.level.getServer()).hasQueuedMarchDestinations(column.armyId))
					&& column.commandReached();
		}

		/**
		 * There are two paths. An independent unit's reserved goal removes only this member from
		 * the column. Any other next goal suspends the whole selection group and halts the unit.
		 */
		public void yieldQueuedCommand() {
			PrioritizedGoal next = unit.getGoalQueue().stream().skip(1L).findFirst().orElse(null);
			if (next != null && next.goal == independentQueueGoal) {
				// 独立单位的保留项不是当前编队调度尾项；只释放本体，不能拆分/冻结共享状态。
				independentQueueGoal = null;
				column.cancelJoinSearch(this);
				releaseFormation();
				active = false;
				goal.releaseMovementSpeed();
				column.members.remove(this);
				column.membersChanged();
				return;
			}
			// Only a plain position order counts as a route continuation, and only while the
			// column has a route and is neither held nor on a local patrol.
			UUID continuation = next != null && next.goal instanceof DeferredMarchOrderGoal deferred
					&& deferred.getOrder().position() != null && deferred.getOrder().followTarget() == null
					&& !deferred.getOrder().hold() && column.route != null && !column.held && !column.localPatrol
					? deferred.getOrder().id() : null;
			// The first member to yield sets the token; a later member whose continuation differs
			// clears it, so the route is kept only when all yielding members agree.
			if (!selectionGroup.suspended) selectionGroup.routeContinuationToken = continuation;
			else if (!Objects.equals(selectionGroup.routeContinuationToken, continuation)) {
				selectionGroup.routeContinuationToken = null;
			}
			selectionGroup.suspended = true;
			halt();
			goal.releaseMovementSpeed();
		}

		/**
		 * Collision is ignored only between two released, participating members of the same
		 * active, unpaused column with a route, both still assigned to their selection group;
		 * MarchAdmission then decides by joined state, general status and shared entry column.
		 */
		public boolean ignoresEntryCollision(Member other) {
			return other != this && column == other.column && isActive() && other.isActive()
					&& column.route != null && !column.paused && released && other.released
					&& participating() && other.participating()
					&& selectionGroup.id.equals(unit.getFormationGroupId())
					&& other.selectionGroup.id.equals(other.unit.getFormationGroupId())
					&& MarchAdmission.ignoresCollision(joined, isGeneral(),
							other.joined, other.isGeneral(), sameEntryColumn(other));
		}

		private boolean sameEntryColumn(Member other) {
			return MarchAdmission.sameEntryColumn(plannedWidth, plannedLane, other.plannedWidth, other.plannedLane);
		}

		public boolean isReleased() {
			return released;
		}

		public boolean usesNavalMovement() {
			return navalMovement != null;
		}

		public void stopNavalMovement() {
			if (navalMovement != null) navalMovement.stop();
		}

		public boolean isHolding() {
			return column.held;
		}

		public boolean isAttackMove() {
			return column.attackMove;
		}
	}

}
