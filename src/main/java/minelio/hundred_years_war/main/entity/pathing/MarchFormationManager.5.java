/*
 * Keeps each unit's march state inside a column and drives its per-tick movement. move() picks one
 * of three modes: ships hand off to their naval mover, deck-navigated units steer straight at the
 * army destination or followed entity, and land units either walk a connection route into the
 * column (moveConnection) or follow the shared main route (follow). follow() checks a few nodes
 * ahead for standable ground and watches for stalls against a best-advance mark. It issues
 * GroupPath chunks of at most 16 blocks to the entity's navigation. Lane geometry is cached per
 * route and lateral offset, and rebuilding it drops every cached entry point, so changes to offset
 * or route must go through lane(). Switching into or out of combat yielding clears the joined
 * state so the unit re-enters the route afterwards.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.goals.CastleGateMeleeAttackGoal;
import minelio.hundred_years_war.main.entity.goals.MarchFormationGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class MarchFormationManager {

	/**
	 * A lateral offset paired with the lane geometry built at that offset; entryLanes() only ever
	 * builds one of these.
	 */
	private record EntryLane(double lateral, MarchLane path) {
	}

	/**
	 * One concrete approach to the full route: the lane, the progress along the
	 * route, the physical position and its distance.
	 */
	private record EntryPoint(EntryLane lane, double progress, Vec3 position, double distance) {
	}

	/**
	 * Collision extents of the moving body, each clamped to at least 0.01, plus the desired
	 * same-formation distance used for spacing.
	 */
	private record ParkingBody(Vec3 position, double width, double depth, double height, double desired) {
	}

	/**
	 * One unit's march state; unit and goal can be swapped by replaceEntity and restoreGoal, while
	 * selectionGroup is fixed for the member's lifetime.
	 */
	public static final class Member {
		private Column column;
		private final SelectionGroup selectionGroup;
		private BaseCombatEntity unit;
		private MarchFormationGoal goal;
		/** 仅供玩家手动示向复用滑跃状态；不会进入行军 guide 路径。 */
		private final ManualSurfaceMovement manualSurfaceMovement = new ManualSurfaceMovement();
		private boolean combatActive;
		private boolean joined;
		private boolean onRoute;
		private boolean entryWaiting;
		private boolean preserveEntryLane;
		private boolean entryPrepared;
		/**
		 * -1 means no planned lane, so lane() and entryLanes() fall back to approachLateral.
		 */
		private int plannedLane = -1;
		private double plannedOffset;
		private Vec3 admissionTarget;
		private double approachLateral;
		/**
		 * Long.MIN_VALUE marks that the member is not currently waiting to enter.
		 */
		private long entryWaitingSince = Long.MIN_VALUE;
		private List<EntryLane> entryLanes;
		private MarchRoute entryLaneSource;
		/** Game tick at which the entry lane is reviewed next. */
		private long nextLaneReview;
		/** Last scenario for which the entry review has already run. */
		private long laneReviewSignature = Long.MIN_VALUE;
		private double laneOffset;
		/**
		 * Step height and fall distance of the profile the current lane was built with; createLane
		 * drops reuse of the previous lane when either changes.
		 */
		private double laneStep = 1.125;
		private int laneFall = 1;
		private EntryPoint nearestEntry;
		private List<EntryPoint> entryPointCache;
		private List<EntryLane> entryPointLanes;
		private Vec3 entryPointPosition;
		private boolean released;
		private double progress;
		private double limit;
		/**
		 * getMovementSpeed never uses less than 0.01, whatever is stored here.
		 */
		private double movementSpeed = 0.0100;
		private long nextJoinAttempt;
		private int failedEntries;
		private MarchPathSearch.Failure entryFailure;
		private MarchRoute joiningRoute;
		private double joiningProgress;
		private double lateral;
		private String navigationBlockReason;
		private MarchRoute laneSource;
		private MarchLane lane;
		private double entryProgress;
		private boolean waitingForSpace;
		private boolean followingSlowed;
		private boolean catchingUp;
		/**
		 * -1 means no speed leader; restoreGoal resets it.
		 */
		private int speedLeader = -1;
		private Member intentAhead;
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
		/**
		 * -1 means stall tracking has not started, which makes follow() take a fresh baseline on
		 * its next call.
		 */
		private long lastAdvanceTick = -1;
		private double bestAdvance;
		private boolean trackingMain;
		private boolean trackingBackwards;
		private MarchRoute trackingEntry;
		private MarchNavalMember navalMovement;

		private boolean waitingForLeader;

		/**
		 * Yields only during an attack-move in a column that is not held, and never while the
		 * selection group is suspended: for a siege hold, an ongoing gate breach, or a live target
		 * that can be reached and may be pursued.
		 */
		public boolean yieldingToCombat() {
			if (selectionGroup.suspended) {
				return false;
			}
			// Siege attack-move holds its position.
			if (column.attackMove && !column.held && unit.shouldHoldSiegeAttackMovePosition()) {
				return true;
			}
			// Keep yielding while the unit is breaching a gate.
			if (column.attackMove && !column.held && CastleGateMeleeAttackGoal.isBreaching(unit)) {
				return true;
			}
			LivingEntity target = unit.getHywTarget();
			return column.attackMove && !column.held && target != null && target.isAlive()
					&& unit.hasMoveAttackPursuitReachability(target) && unit.isMoveAttackPursuitAllowed(target);
		}

		/**
		 * True only when the group is active, the march goal is still queued, the column is not
		 * held, navigation is not blocked and the unit is not yielding to combat.
		 */
		private boolean participating() {
			return !selectionGroup.suspended && stillCommanded() && !column.held
					&& navigationBlockReason == null && !yieldingToCombat();
		}

		private void restoreGoal() {
			restoreGoal(false);
		}

		/**
		 * With preserveQueued false the filter keeps nothing, so every commanded goal is dropped;
		 * with true, every queued goal except the old march goal is re-added after the new march
		 * goal. The new goal gets priority 3 under attack-move, otherwise 1.
		 */
		private void restoreGoal(boolean preserveQueued) {
			followingSlowed = false;
			catchingUp = false;
			speedLeader = -1;
			List<PrioritizedGoal> queuedGoals = unit.getGoalQueue().stream()
					.filter(entry -> preserveQueued && entry.goal != goal)
					.toList();
			// Capture the follow target before the commanded goals are cleared so it
			// can be restored afterwards.
			Entity pendingFollow = preserveQueued ? unit.getActiveFollowTargetEntity() : null;
			unit.clearFollowTargets();
			unit.clearPatrolPoints();
			if (unit instanceof AbstractGalleyEntity ship) {
				ship.clearOwnCommandedGoals();
			} else {
				unit.clearCommandedGoals();
			}
			goal = new MarchFormationGoal(unit, this);
			unit.addCustomGoal(column.attackMove ? 3 : 1, goal);
			for (PrioritizedGoal entry : queuedGoals) {
				unit.addCustomGoal(entry.priority, entry.goal);
			}
			if (pendingFollow instanceof LivingEntity living) {
				unit.setFollowTarget(living);
			} else if (pendingFollow != null) {
				unit.setFollowVehicleTarget(pendingFollow);
			}
		}

		/**
		 * Acts only on a change between fighting and marching, so calling it every tick is cheap
		 * and repeated calls do not reset state again.
		 */
		private void updateCombatState() {
			boolean fighting = yieldingToCombat();
			if (fighting == combatActive) return;
			combatActive = fighting;
			// Remembers that the unit had joined before the switch, so the next entry can keep its
			// lane.
			preserveEntryLane |= joined;
			// The re-entry approach reuses the lateral offset the unit marched at.
			approachLateral = lateral;
			joined = false;
			entryWaitingSince = Long.MIN_VALUE;
			joiningRoute = null;
			waitingForLeader = false;
			waitingForSpace = false;
			parked = false;
			parkingRequested = false;
			resetLane();
			nextJoinAttempt = 0;
			goal.releaseMovementSpeed();
			// After combat, progress is re-projected over the whole route, because the unit may
			// have wandered anywhere along it.
			if (!fighting && column.route != null) {
				progress = entryProgress = lane().project(position(), 0, column.route.length());
			}
		}

		private boolean isGeneral() {
			return unit.isArmyGeneral()
					|| column.entityLed() && unit.getUUID().equals(column.leaderId);
		}

		/**
		 * Scales the base speed by MarchSpacing.paceScale for slowed following or catching up
		 * (factor 1.2). Catch-up speed is capped by the follow constraint's limit so a unit cannot
		 * outrun it.
		 */
		public double getMovementSpeed() {
			boolean moving = isActive() && !column.held && !column.paused;
			boolean catchAllowed = moving && joined && catchingUp && !waitingForSpace
					&& !parkingRequested && !waitingForLeader;
			double result = Math.max(0.01, movementSpeed) * MarchSpacing.paceScale(
					moving && joined && followingSlowed,
					catchAllowed,
					1.2);
			return catchAllowed ? Math.min(result, MarchFollowConstraint.speedLimit(unit)) : result;
		}

		/**
		 * Swaps in a new entity for this member. Naval registration is redone, and the roster
		 * order is rebuilt from the member list order. Entry restarts from the old progress
		 * because lane geometry depends on the body's size and traversal profile.
		 */
		public void replaceEntity(BaseCombatEntity entity) {
			stopNavalMovement();
			// The naval record is dropped only when the entity is really different; a re-spawned
			// entity with the same UUID keeps it.
			if (!unit.getUUID().equals(entity.getUUID())) {
				column.forgetNavalUnit(unit.getUUID());
			}
			unit = entity;
			navalMovement = entity instanceof AbstractGalleyEntity ship
					? new MarchNavalMember(ship, selectionGroup.id) : null;
			if (navalMovement != null) {
				column.navalRoster.register(unit.getUUID(), selectionGroup.id);
			}
			column.navalRoster.order(column.members.stream()
					.map(member -> member.unit.getUUID()).toList());
			column.navalCompletedCommand = null;
			unit.assignFormationGroup(selectionGroup.id, "march");
			joined = false;
			entryProgress = progress;
			joiningRoute = null;
			resetLane();
		}

		private Vec3 position() {
			return SableEntityRotationCompat.getLongDistancePathingPosition(unit.getPathingPositionTarget());
		}

		/**
		 * Requires the pathing body to be in water, able to float, and a finite water-floor level
		 * at the point's block.
		 */
		private boolean swimmingAt(Vec3 point) {
			return unit.getPathingPositionTarget().isInWater()
					&& unit.getNavigation().canFloat()
					&& Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(
					column.level, BlockPos.containing(point)));
		}

		/**
		 * At least 0.5 so narrow bodies still reserve lane space.
		 */
		private double width() {
			Entity target = unit.getCollisionSizeTarget();
			return Math.max(0.5, (target == null ? unit : target).getBbWidth());
		}

		/** Collision box and desired spacing of the moving body. */
		private ParkingBody parkingBody() {
			Entity body = unit.getCollisionSizeTarget();
			if (body == null) body = unit;
			AABB bounds = body.getBoundingBox();
			return new ParkingBody(position(), Math.max(0.01, bounds.getXsize()),
					Math.max(0.01, bounds.getZsize()), Math.max(0.01, bounds.getYsize()),
					unit.getSameFormationDesiredDistance());
		}

		/**
		 * Progress along the lane used for spacing. Unjoined units re-project only
		 * near the last probe unless the route changed or they moved far.
		 */
		private double crowdingProgress(ParkingBody body) {
			// Joined units already carry exact progress; only unjoined ones need a projection.
			if (joined) return progress;
			// Example: last probe at progress 10 on an unchanged route, and the body moved under 4
			// blocks (16 squared), gives a search window of [7, 13]; otherwise the whole route [0,
			// length] is searched.
			boolean reacquire = spacingProbeRoute != column.route
					|| spacingProbePosition == null
					|| spacingProbePosition.distanceToSqr(body.position()) > 16.0;
			spacingProgress = lane().project(body.position(),
					reacquire ? 0.0 : Math.max(0.0, spacingProgress - 3.0),
					reacquire ? column.route.length() : Math.min(column.route.length(), spacingProgress + 3.0));
			spacingProbeRoute = column.route;
			spacingProbePosition = body.position();
			return spacingProgress;
		}

		private double footprint() {
			return MarchLayout.footprint(
					width(),
					GroupPathingManager.resolveClearanceWidth(unit),
					unit.getSameFormationDesiredDistance());
		}

		private MarchLane lane() {
			// Offset priority: the joined lateral, then the planned offset, then the approach
			// offset.
			double offset = joined ? lateral
					: plannedLane >= 0 ? plannedOffset : approachLateral;
			if (laneSource != column.route || lane == null || Math.abs(laneOffset - offset) > 1.0E-6) {
				// Reuse the previous lane geometry when only the route changed.
				MarchLane previous = Math.abs(laneOffset - offset) < 1.0E-6 ? lane : null;
				laneSource = column.route;
				laneOffset = offset;
				lane = createLane(offset, previous);
				// A new lane invalidates the last review, and the next review is scheduled for the
				// next tick.
				laneReviewSignature = Long.MIN_VALUE;
				nextLaneReview = column.level.getGameTime() + 1;
				// Cached entry data belongs to the old lane.
				entryLanes = null;
				entryPointCache = null;
				entryPointLanes = null;
				nearestEntry = null;
			}
			return lane;
		}

		private MarchLane createLane(double offset) {
			return createLane(offset, null);
		}

		/**
		 * Builds a lane at the given offset that uses this unit's width, height, clearance and
		 * traversal profile. Surface lookup, fit check, connectivity and surface sampling all come
		 * from this unit and one shared access object.
		 */
		private MarchLane createLane(double offset, MarchLane previous) {
			List<BaseCombatEntity> traveler = List.of(unit);
			MarchTraversalProfile profile = MarchPathSearch.nativeTraversalProfile(traveler);
			// Reusing old geometry built for a different step or fall limit could accept surfaces
			// this body cannot reach.
			if (laneStep != profile.stepHeight() || laneFall != profile.fallDistance()) {
				previous = null;
			}
			laneStep = profile.stepHeight();
			laneFall = profile.fallDistance();
			// One access object serves both the connectivity and surface checks of this lane.
			MarchPhysicalAccess access =
					new MarchPhysicalAccess(column.level, traveler, profile);
			return new MarchLane(column.route, offset,
					GroupPathingManager.resolveClearanceWidth(unit),
					point -> MarchClearance.surfacePosition(column.level, unit, point, width(),
							(unit.getCollisionSizeTarget() == null
									? unit : unit.getCollisionSizeTarget()).getBbHeight(),
							laneStep,
							MarchLane.lateralDropLimit(laneStep, laneFall)),
					point -> column.laneFits(this, point),
					access::connects,
					previous,
					access::surface,
					column.level::getGameTime);
		}

		/** The single entry lane: the planned or approach offset on the shared lane. */
		private List<EntryLane> entryLanes() {
			MarchLane shared = lane();
			// Rebuilt when the route changed or lane() produced a new lane object, so the entry
			// lane always wraps the current shared lane.
			if (entryLanes == null || entryLaneSource != column.route || entryLanes.get(0).path() != shared) {
				entryLaneSource = column.route;
				entryLanes = List.of(new EntryLane(
						plannedLane >= 0 ? plannedOffset : approachLateral, shared));
			}
			return entryLanes;
		}

		/**
		 * Changing the approach offset clears the lane and navigation route so the next lane()
		 * rebuilds at the new offset and the next follow() issues a fresh path.
		 */
		private void approach(EntryPoint target) {
			if (Math.abs(approachLateral - target.lane().lateral()) > 1.0E-6) {
				approachLateral = target.lane().lateral();
				lane = null;
				laneSource = null;
				navigationRoute = null;
			}
			entryProgress = target.progress();
		}

		/**
		 * Clears lane, intent and entry caches but leaves joined, progress and the current
		 * navigation path untouched; callers reset those themselves.
		 */
		private void resetLane() {
			endpointAnchor = null;
			lane = null;
			laneSource = null;
			navigationRoute = null;
			intentAhead = null;
			intentCommand = null;
			intentRoute = null;
			entryLanes = null;
			entryLaneSource = null;
			nearestEntry = null;
			onRoute = false;
			entryWaiting = false;
			entryPointCache = null;
			entryPointLanes = null;
			entryPointPosition = null;
			admissionTarget = null;
			entryPrepared = false;
		}

		private void releaseFormation() {
			releaseFormation(true);
		}

		/**
		 * With forget false, or when the unit is temporarily unloaded, the naval record is kept.
		 * The formation group is cleared only if the unit still belongs to this selection group,
		 * so a unit already moved to another group keeps its new assignment.
		 */
		private void releaseFormation(boolean forget) {
			stopNavalMovement();
			if (forget && !temporarilyUnloaded(unit)) {
				column.forgetNavalUnit(unit.getUUID());
			}
			if (entryFailure != null) {
				entryFailure.watch().close();
				entryFailure = null;
			}
			if (selectionGroup.id.equals(unit.getFormationGroupId())) {
				unit.clearFormationGroup();
				unit.setFormationType("none");
			}
		}

		/**
		 * Checks by identity whether the current march goal is still queued; restoreGoal replaces
		 * goal, so older instances no longer count.
		 */
		private boolean stillCommanded() {
			return unit.getGoalQueue().stream().anyMatch(entry -> entry.goal == goal);
		}

		/**
		 * Called each tick. Naval movers run only while released and crewed and stop otherwise.
		 * Deck units steer directly without lanes. Land units stop whenever the column is held,
		 * paused, blocked or has no route.
		 */
		public void move() {
			if (navalMovement != null) {
				if (isActive() && !column.held && released && !selectionGroup.suspended
						&& !yieldingToCombat() && unit.canExecuteCrewDependentLogic()) {
					navalMovement.move();
				} else {
					navalMovement.stop();
				}
				return;
			}
			NavyDeckNavigator deck = NavyDeckNavigator.of(unit);
			if (deck != null) {
				if (yieldingToCombat()) {
					return;
				}
				if (isActive() && !column.held && unit.canExecuteCrewDependentLogic()) {
					Entity follow = column.followingPlayer
							? resolveFollowTarget(column.level, column.followTargetId) : null;
					Vec3 target = follow == null ? column.armyDestination : follow.position();
					if (target == null) {
						halt();
						return;
					}
					// Manual surface steering takes over when it handled this tick.
					if (column.manualSurfaceDirection && !column.followingPlayer
							&& (!column.autonomous || column.temporaryControl)
							&& manualSurfaceMovement.tick(unit,
							NavyAnchor.shore(SableEntityRotationCompat.projectCommandPositionToWorld(unit.level(), target)), 1.0)) {
						return;
					}
					deck.request(target, 1.0, null);
					return;
				}
				halt();
				return;
			}
			// While the follow constraint holds the unit, keep the stall timer fresh.
			if (MarchFollowConstraint.isWaiting(unit)) {
				lastAdvanceTick = column.level.getGameTime();
				return;
			}
			logState();
			if (yieldingToCombat()) return;
			if (column.held) {
				halt();
				return;
			}
			// Unjoined members walk their connection route; joined members follow the main route.
			if (isActive() && released && !column.paused
					&& navigationBlockReason == null
					&& column.route != null && unit.canExecuteCrewDependentLogic()) {
				if (!joined) {
					// Refreshing the advance tick while waiting to enter keeps the wait from
					// counting as being stuck.
					if (entryWaiting) {
						lastAdvanceTick = column.level.getGameTime();
						halt();
						return;
					}
					moveConnection();
				} else if (waitingForSpace) {
					halt();
				} else if (column.atMarchEnd(this, limit)) {
					halt();
				} else {
					follow(column.route, progress, limit, true);
				}
			} else {
				halt();
			}
		}

		/**
		 * Follows the connection route toward the main route. Progress never goes backwards while
		 * the issued forward path on this route reports consumed nodes. It is re-projected in a
		 * small window, e.g. from 10 over [9.75, 14].
		 */
		private void moveConnection() {
			if (joiningRoute == null) {
				halt();
				return;
			}
			if (navigationRoute == joiningRoute && navigationPath != null && !navigationBackwards) {
				joiningProgress = Math.max(joiningProgress,
						MarchRoute.consumedProgress(navigationPath));
			}
			joiningProgress = joiningRoute.project(position(), Math.max(0.0, joiningProgress - 0.25),
					Math.min(joiningRoute.length(), joiningProgress + 4.0));
			// Drifting more than 2.5 blocks (6.25 squared) from the projected point drops the
			// route and allows a new attempt at once.
			if (position().distanceToSqr(joiningRoute.sample(joiningProgress)) > 6.25) {
				joiningRoute = null;
				nextJoinAttempt = 0;
				halt();
				return;
			}
			// Once the remaining length and distance to the endpoint count as arrived, the
			// connection is finished and the member halts.
			if (MarchSpacing.reachedConnection(joiningRoute.length() - joiningProgress,
					MarchRoute.arrivalDistanceSquared(position(),
							joiningRoute.sample(joiningRoute.length()),
							swimmingAt(joiningRoute.sample(joiningRoute.length()))))) {
				joiningRoute = null;
				halt();
				return;
			}
			follow(joiningRoute, joiningProgress, joiningRoute.length(), false);
		}

		/**
		 * Walks source from start toward end, which may lie behind start for backwards travel.
		 * lanes true means the main route with lane positions; false means a connection route with
		 * plain surface positions.
		 */
		private void follow(MarchRoute source, double start, double end, boolean lanes) {
			boolean backwards = end < start;
			int current = source.indexAt(start);
			// Checks the next three nodes ahead in travel direction, clamped to the route ends.
			for (int n = 1; n <= 3; n++) {
				int index = Math.max(0, Math.min(source.size() - 1, current + (backwards ? -n : n)));
				boolean corridorNode = source == column.route;
				// Main-route nodes must be standable for the column; connection nodes must fit
				// this member's lane.
				if (corridorNode ? !column.canStandAt(source.point(index))
						: !column.laneFits(this, source.point(index))) {
					if (source == column.route) {
						column.invalidateRoute(index);
					} else {
						joiningRoute = null;
						failedEntries++;
						nextJoinAttempt = 0;
						halt();
					}
					return;
				}
			}
			long now = column.level.getGameTime();
			// Tracking restarts on first use, on a mode, direction or connection-route change, on
			// a real advance beyond 0.25, or on a jump back of more than 4. Example moving forward
			// from best 10: start 10.3 or 5 resets the timer, start 9 does not.
			if (lastAdvanceTick < 0 || trackingMain != lanes || trackingBackwards != backwards
					|| (!lanes && trackingEntry != source)
					|| (backwards ? start < bestAdvance - 0.25 : start > bestAdvance + 0.25)
					|| (backwards ? start > bestAdvance + 4.0 : start < bestAdvance - 4.0)) {
				lastAdvanceTick = now;
				bestAdvance = start;
				trackingMain = lanes;
				trackingBackwards = backwards;
				trackingEntry = lanes ? null : source;
			}
			// About 8 blocks' worth of ticks at current speed, at least 80. Example: speed 0.05
			// gives 160 ticks, speed 0.2 gives 80 because of the floor.
			long timeout = Math.max(80, (long) Math.ceil(8.0 / Math.max(0.005, getMovementSpeed())));
			// Units already within 0.75 of the target are never treated as stuck.
			if (now - lastAdvanceTick >= timeout && Math.abs(end - start) > 0.75) {
				debug("stuck owner={} unit={} kind={} pos={} progress={} target={} cursor={} action=reconnect",
						column.playerId, unit.getUUID(), lanes ? "main" : "entry", position(), start, end,
						navigationPath == null ? -1 : navigationPath.getNextNodeIndex());
				if (lanes) {
					joined = false;
					// Re-entry resumes at the next route node after the stuck position.
					entryProgress = source.distance(Math.min(source.size() - 1, source.indexAt(start) + 1));
				}
				joiningRoute = null;
				nextJoinAttempt = now + 20L;
				halt();
				return;
			}
			boolean navigationFinished = unit.getNavigation().isDone();
			boolean geometryChanged = navigationRoute != source
					|| (backwards ? navigationLimit < end - 0.01 : navigationLimit > end + 0.01);
			// A route or limit change does not force a new path if the unfinished part of the
			// current path still matches the new geometry.
			if (geometryChanged && navigationPath != null && navigationBackwards == backwards
					&& source.matchesRemaining(navigationPath, end, (distance, point) -> lanes
					? column.lanePosition(this, distance, point)
					: column.physicalAccess().surface(point))) {
				// The remaining path still matches the new geometry; keep it.
				navigationRoute = source;
				geometryChanged = false;
			}
			// The next chunk is requested only when the issued limit falls short of end and the
			// current path is nearly consumed.
			boolean extendChunk = !navigationPaused && navigationPath != null
					&& (backwards ? navigationLimit > end + 0.01 : navigationLimit < end - 0.01)
					&& MarchRoute.readyForNextChunk(navigationPath, position(),
							swimmingAt(navigationPath.getEntityPosAtNode(
									unit, navigationPath.getNodeCount() - 1)));
			// A new path is also issued when the navigation finished or now holds another path,
			// unless the path is paused.
			boolean replace = extendChunk
					|| geometryChanged
					|| navigationPath == null
					|| navigationBackwards != backwards
					|| !navigationPaused && (navigationFinished || unit.getNavigation().getPath() != navigationPath);
			if (replace) {
				// Issue at most 16 blocks of route per chunk.
				double issuedEnd = backwards
						? Math.max(end, start - 16.0)
						: Math.min(end, start + 16.0);
				GroupPath candidate = source.navigationPath(start, issuedEnd, (distance, point) -> lanes
						? column.lanePosition(this, distance, point)
						: column.physicalAccess().surface(point));
				Vec3 actual = position();
				// When the path cannot start from the actual position, the member leaves the route
				// and retries after 20 ticks.
				if (!MarchRoute.preparePreciseDeparture(candidate, actual,
						point -> MarchRoute.canFollowShortcut(unit, actual, point))) {
					Entity movement = unit.getPathingPositionTarget();
					if (movement == null) movement = unit;
					// A pending chunk extension while airborne keeps the current path.
					if (extendChunk && !geometryChanged && navigationRoute == source
							&& !navigationFinished && unit.getNavigation().getPath() == navigationPath
							&& !movement.onGround() && !swimmingAt(actual)
							&& !(movement instanceof LivingEntity living && living.onClimbable())) {
						return;
					}
					debug("departure_blocked owner={} unit={} kind={} pos={} start={} target={} action=reconnect",
							column.playerId, unit.getUUID(), lanes ? "main" : "entry",
							actual, candidate.getEntityPosAtNode(unit, 0),
							candidate.getNextEntityPos(unit));
					// Resume entry from the current progress.
					if (lanes) {
						joined = false;
						entryProgress = start;
					}
					joiningRoute = null;
					navigationPath = null;
					navigationRoute = null;
					nextJoinAttempt = now + 20L;
					halt();
					return;
				}
				navigationPath = candidate;
				navigationRoute = source;
				navigationLimit = issuedEnd;
				navigationBackwards = backwards;
				SableEntityRotationCompat.markLongDistancePath(unit, navigationPath);
				unit.getNavigation().moveTo(navigationPath, 1.0);
				// Keeps a reference to the path object navigation actually holds, so the identity
				// checks on later ticks match.
				if (unit.getNavigation().getPath() instanceof GroupPath accepted
						&& navigationPath.sameAs(accepted)) {
					navigationPath = accepted;
				}
				debug("navigate owner={} unit={} kind={} reason={} start={} end={} nodes={}",
						column.playerId, unit.getUUID(), lanes ? "main" : "entry",
						geometryChanged ? "geometry" : navigationFinished
								? "finished" : "replaced",
						start, issuedEnd, navigationPath.getNodeCount());
			} else if (navigationPaused) {
				unit.getNavigation().moveTo(navigationPath, 1.0);
			}
			navigationPaused = false;
		}

	}
}
