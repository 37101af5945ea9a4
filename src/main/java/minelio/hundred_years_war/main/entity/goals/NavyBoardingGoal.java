/*
 * Steers a galley toward another ship, or toward a fixed world anchor, until a docking plan can
 * build enough boarding connections; it then waits for them to deploy and reports the result to
 * the commanding player. Each game tick, tick checks the player, control, range and target, and
 * then either advances a revalidated plan through the docking window or steers through the
 * maneuver while counting stalled ticks to switch approach alternatives. finish, cancel, stop and
 * resetAdjustment share the cleanup of navigation, plan state and whatever NavyDocking holds under
 * movementId. saveQueued and restoreQueued carry unfinished orders through an NBT save.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyDocking;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyDockingManeuver;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class NavyBoardingGoal extends Goal implements CommandedGoal, MoveGoal {
	/**
	 * Not final because updateEntityReference swaps in a replacement galley.
	 */
	private AbstractGalleyEntity ship;
	private final NavyAnchor targetAnchor;
	private final UUID playerId;
	/**
	 * Identifies this order to startMoveCommand and to NavyDocking.hold and release, so each goal
	 * frees only its own hold.
	 */
	private final UUID movementId = UUID.randomUUID();
	private boolean finished;
	private boolean started;
	private boolean piloting;
	private boolean awaitingDeployment;
	private final NavyDocking.Window window = new NavyDocking.Window();
	private final NavyDockingManeuver maneuver = new NavyDockingManeuver();
	/**
	 * Ticks spent approaching; past 3600 the order fails, and a restored value is clamped to 3599.
	 */
	private int elapsed;
	/**
	 * Value of elapsed at which the approach is next recomputed; 0 forces a recompute on the next
	 * steering tick.
	 */
	private int nextPlan;
	/**
	 * Ticks counted without progress, compared against the stall limit to force another approach
	 * alternative.
	 */
	private int stationary;
	/**
	 * Index of the approach attempt; it grows on each reselect, and the order fails once it
	 * reaches NavyDocking.approachLimit.
	 */
	private int alternative;
	/**
	 * A value of -1 means no progress check has run yet, so the first check adds no ticks.
	 */
	private int lastManeuverCheck = -1;
	private long lastTick = Long.MIN_VALUE;
	private long maneuverProgress;
	/**
	 * While true, maneuverAdvanced records the maneuver revision without reporting progress, so a
	 * reset maneuver is not counted as movement.
	 */
	private boolean needsProgressBaseline = true;
	/**
	 * Offset of the ship from a world anchor, used with progressYaw to detect stalls when there is
	 * no target ship.
	 */
	private Vec3 progress;
	/**
	 * Horizontal unit direction from the target to the ship, fixed on the first approach tick and
	 * passed to every approach search.
	 */
	private Vec3 bearing;
	private float progressYaw;
	private NavyDocking.Approach approach;
	private NavyDocking.Plan plan;

	/**
	 * Wraps a ship id in an anchor that uses that id for both fields and has a zero local offset.
	 */
	public NavyBoardingGoal(
			AbstractGalleyEntity ship, UUID targetId, UUID playerId) {
		this(ship, new NavyAnchor(targetId, targetId, Vec3.ZERO), playerId);
	}

	public NavyBoardingGoal(AbstractGalleyEntity ship, NavyAnchor targetAnchor,
			UUID playerId) {
		this.ship = ship;
		this.targetAnchor = targetAnchor;
		this.playerId = playerId;
		this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	public UUID targetId() { return targetAnchor.ship(); }

	/**
	 * Reports piloting only if tick ran in this game tick or the previous one, so a goal that has
	 * stopped ticking reads as idle.
	 */
	public boolean isPiloting() {
		return piloting && !finished
				&& ship.level().getGameTime() - lastTick <= 1L;
	}

	public Entity getCommandMarkerEntity() {
		return targetAnchor.isWorld() ? null
				: NavyIndex.get(ship.level(), targetId());
	}

	public Vec3 getCommandMarkerPosition() {
		return targetAnchor.isWorld() ? targetAnchor.local() : null;
	}

	/**
	 * NaN means no heading is requested, which happens while the window is fixed or no approach is
	 * active.
	 */
	public float desiredYaw() {
		return window.fixed() || approach == null ? Float.NaN
				: maneuver.desiredYaw();
	}

	@Override
	public boolean canUse() {
		return !finished;
	}

	@Override
	public boolean canContinueToUse() {
		return !finished;
	}

	@Override
	public boolean requiresUpdateEveryTick() {
		return true;
	}

	@Override
	public void start() {
		// tick calls start every time, so this guard keeps the setup to a single run even when the
		// goal system also calls start.
		if (started) {
			return;
		}
		started = true;
		NavyBoardingDebug.event(ship, "boarding_order",
				() -> "target=" + targetAnchor + " capacity="
						+ ship.getBoardingBridgeCount());
		ship.clearIdleFacingDirection();
		ship.setCommandHold(false);
		ship.startMoveCommand(movementId);
		progress = ship.position();
		progressYaw = ship.getYRot();
	}

	private void resetAdjustment() {
		if (window.ticks() > 0) {
			NavyBoardingDebug.event(ship, "adjustment_reset",
					() -> "ticks=" + window.ticks()
							+ " fixed=" + window.fixed());
		}
		if (approach != null) ship.getNavigation().stop();
		window.reset();
		plan = null;
		approach = null;
		nextPlan = 0;
		piloting = false;
		resetManeuver();
		NavyDocking.release(movementId);
	}

	private void clearPlan() {
		window.reset();
		plan = null;
		NavyDocking.release(movementId);
	}

	private void resetManeuver() {
		maneuver.reset();
		needsProgressBaseline = true;
	}

	/**
	 * Returns true only when the revision rose since the last call and a baseline exists; for
	 * example, a baseline of 4 followed by 5 gives true. Every call stores the new revision.
	 */
	private boolean maneuverAdvanced() {
		long revision = maneuver.progressRevision();
		boolean advanced = !needsProgressBaseline && revision > maneuverProgress;
		maneuverProgress = revision;
		return advanced;
	}

	@Override
	public void tick() {
		if (finished
				|| !(ship.level() instanceof ServerLevel level)) {
			return;
		}
		long now = level.getGameTime();
		// A second call in the same game tick is ignored, which keeps elapsed and stall counts in
		// game ticks.
		if (lastTick == now) {
			return;
		}
		// A skipped game tick invalidates the current docking adjustment
		if (lastTick != Long.MIN_VALUE && now != lastTick + 1L) {
			resetAdjustment();
		}
		lastTick = now;
		// Cleared on every tick and set again only after all availability checks pass, which is
		// what isPiloting reads.
		piloting = false;
		start();
		ServerPlayer player = level.getServer().getPlayerList()
				.getPlayer(playerId);
		AbstractGalleyEntity target = targetAnchor.isWorld() ? null
				: NavyIndex.get(level, targetId());
		// A missing player or target ship pauses the order without finishing it, so it resumes
		// when they return.
		if (player == null || player.level() != level
				|| (!targetAnchor.isWorld() && target == null)) {
			ship.getNavigation().stop();
			resetAdjustment();
			return;
		}
		if (!ServerRelationHelper.hasControlOver(player, ship)) {
			finish(player, "no_control");
			return;
		}
		// The 200-block range is compared squared, against 40000, to avoid a square root.
		if (!ship.isAlive()
				|| ship.isArmyRecallFrozen()
				|| (target != null
						&& (!target.isAlive()
								|| target.isArmyRecallFrozen()))
				|| player.distanceToSqr(ship) > 200.0 * 200.0) {
			finish(player, "unavailable");
			return;
		}
		// A world anchor waits until the box around it is loaded, and planning is reset in the
		// meantime.
		if (targetAnchor.isWorld()
				&& !NavyShore.loaded(level, NavySurfaceQuery
						.body(targetAnchor.local(), 1.0, 2.0)
						.inflate(0.0, 2.0, 0.0))) {
			ship.getNavigation().stop();
			resetAdjustment();
			return;
		}
		if (!NavyConnections.prepareTarget(player, ship, targetAnchor)) {
			ship.getNavigation().stop();
			resetAdjustment();
			return;
		}
		piloting = true;
		// Once a build has been submitted or no bridges are required, the goal waits while any
		// outgoing edge is still deploying, then finishes "connected" if some edge accepts
		// traversal, and "unavailable" otherwise.
		if (awaitingDeployment
				|| NavyDocking.required(ship) == 0) {
			ship.getNavigation().stop();
			List<NavyConnection> outgoing = ship.getNavyConnections().stream()
					.filter(edge -> edge.from().equals(ship.getUUID())
							&& NavyConnections.matchesTarget(edge,
									targetAnchor))
					.toList();
			if (outgoing.stream().anyMatch(edge -> edge.stage() == NavyConnection.Stage.DEPLOYING)) {
				return;
			}
			finish(player, outgoing.stream().anyMatch(
					NavyConnection::acceptsNewTraversal) ? "connected"
							: "unavailable");
			return;
		}
		// Only approach ticks count here; 3600 ticks of approach without a build fails the order.
		elapsed++;
		if (elapsed > 3600) {
			finish(player, "approach_failed");
			return;
		}
		Vec3 targetPoint = target == null
				? targetAnchor.local() : target.position();
		// The bearing is computed once. If the ship sits directly over the target point, normalize
		// yields a zero vector and +X is used instead.
		if (bearing == null) {
			bearing = ship.position().subtract(targetPoint)
					.multiply(1.0, 0.0, 1.0).normalize();
			if (bearing.lengthSqr() < 0.5) bearing = new Vec3(1.0, 0.0, 0.0);
			progress = ship.position().subtract(targetPoint);
		}
		// Each tick revalidates the plan against the current world; a plan left with no passages
		// is dropped along with its window and hold.
		if (plan != null) plan = NavyDocking.revalidate(player, plan);
		if (plan != null && plan.passages().isEmpty()) clearPlan();
		// Replanning runs on elapsed 1, 11, 21 and so on while the window is not fixed. A
		// candidate replaces the current plan only if it has at least as many passages, so
		// coverage never shrinks through replanning.
		if (!window.fixed() && NavyDocking.mayPlan(ship, targetAnchor)
				&& (elapsed % 10 == 1
						|| plan == null && elapsed == 1)) {
			NavyDocking.Plan candidate = NavyDocking
					.plan(player, ship, targetAnchor);
			if (!candidate.passages().isEmpty() && (plan == null
					|| candidate.passages().size()
							>= plan.passages().size())) {
				plan = candidate;
			}
		}
		if (plan != null && !plan.passages().isEmpty()) {
			boolean wasFixed = window.fixed();
			// advance returns true when the window is ready to build; a fixed window holds the
			// ship in place and skips steering for the tick.
			boolean ready = window.advance(now, plan.passages().size(),
					plan.required());
			NavyBoardingDebug.state(ship, "adjustment",
					window.fixed() ? "fixed" : "adjusting",
					() -> "ticks=" + window.ticks()
							+ " bridges=" + plan.passages().size()
							+ "/" + plan.required());
			if (!wasFixed && window.fixed()) {
				NavyBoardingDebug.event(ship, "boarding_fixed",
						() -> "ticks=" + window.ticks()
								+ " bridges=" + plan.passages().size());
			}
			if (window.fixed()) {
				NavyDocking.hold(ship, target, movementId);
				ship.getNavigation().stop();
			}
			if (ready) {
				NavyDocking.hold(ship, target, movementId);
				ship.getNavigation().stop();
				NavyBoardingDebug.event(ship, "boarding_build",
						() -> "reason=full_fit ticks=" + window.ticks()
								+ " bridges=" + plan.passages().size()
								+ "/" + plan.required());
				// A null result means the build went through, so the goal switches to waiting for
				// deployment; any other result drops the plan and approach continues.
				String result = NavyDocking.build(player,
						NavyDocking.revalidate(player, plan));
				if (result == null) {
					awaitingDeployment = true;
					resetManeuver();
					NavyDocking.release(movementId);
					return;
				}
				clearPlan();
			}
			if (window.fixed()) return;
		}
		piloting = true;
		// With sailing disabled the ship cannot steer, so the order fails after 100 ticks unless a
		// docking window has begun.
		if (!ship.isSailingEnabled()) {
			if (window.ticks() == 0 && elapsed > 100) {
				finish(player, "unavailable");
			}
			return;
		}
		// Steering runs every 5 ticks for a target ship and every 10 ticks for a world anchor, on
		// elapsed values with a remainder of 1.
		int phase = target == null ? 10 : 5;
		if (elapsed % phase != 1) return;
		// An approach is recomputed every 5 ticks for a target ship; for a world anchor it is
		// every 10 ticks once a window has ticks, else every 20. Speed drops to 0.35 while a
		// window is running.
		if (elapsed >= nextPlan) {
			nextPlan = elapsed + (target != null ? 5
					: window.ticks() > 0 ? 10 : 20);
			NavyDocking.Approach candidate = maneuver.approach(ship,
					targetAnchor, alternative, bearing, null);
			approach = candidate;
			if (candidate == null) {
				maneuver.chase(ship, targetAnchor, 1.0);
			} else {
				maneuver.navigate(ship, candidate, targetAnchor,
						window.ticks() > 0 ? 0.35 : 1.0);
				if (needsProgressBaseline) {
					maneuverProgress = maneuver.progressRevision();
					needsProgressBaseline = false;
					stationary = 0;
				}
			}
		}
		// For a ship target, stationary grows by the ticks since the last check, at most 5, unless
		// the maneuver revision advanced. For a world anchor, moving more than 0.5 blocks (0.25
		// squared) or turning more than 3 degrees resets it; otherwise it grows by 10, the
		// steering interval.
		if (target != null) {
			int checkTicks = lastManeuverCheck < 0 ? 0
					: Math.min(5, elapsed - lastManeuverCheck);
			lastManeuverCheck = elapsed;
			stationary = maneuverAdvanced() ? 0 : stationary + checkTicks;
		} else {
			Vec3 relative = ship.position().subtract(targetPoint);
			if (relative.distanceToSqr(progress) > 0.25
					|| Math.abs(Mth.wrapDegrees(ship.getYRot()
							- progressYaw)) > 3.0F) {
				progress = relative;
				progressYaw = ship.getYRot();
				stationary = 0;
			} else {
				stationary += 10;
			}
		}
		// World anchors allow 40 stalled ticks while a window is running and 100 otherwise.
		int stallLimit = target != null ? maneuver.stallLimit(ship)
				: (window.ticks() > 0 ? 40 : 100);
		if (maneuver.needsAlternative() || stationary >= stallLimit) {
			NavyBoardingDebug.event(ship, "berth_reselect",
					() -> "reason=" + maneuver.alternativeReason()
							+ " attempt=" + alternative
							+ " elapsed=" + elapsed
							+ " stationary=" + stationary
							+ "/" + stallLimit
							+ " position=" + ship.position());
			// Reselect clears the approach and forces a recompute with the next alternative; once
			// alternatives are used up the order fails.
			stationary = 0;
			alternative++;
			approach = null;
			nextPlan = 0;
			resetManeuver();
			if (alternative
					>= NavyDocking.approachLimit(target == null)) {
				finish(player, "approach_failed");
				return;
			}
			ship.getNavigation().stop();
		}
	}

	/**
	 * Marks the order done, pins the ship's home to its current block, reports arrival and
	 * advances the goal queue before showing the player a translated message keyed by the result.
	 */
	private void finish(ServerPlayer player, String message) {
		NavyBoardingDebug.event(ship, "boarding_finish",
				() -> "result=" + message
						+ " ownedBridges="
						+ NavyConnections.ownedCount(ship));
		finished = true;
		piloting = false;
		resetManeuver();
		NavyDocking.release(movementId);
		ship.getNavigation().stop();
		ship.setHomePosition(BlockPos.containing(ship.position()));
		ship.markMoveCommandArrived();
		executeNext();
		if (player != null) {
			player.displayClientMessage(Component.translatable(
					"message.hundred_years_war.navy." + message), true);
		}
	}

	/**
	 * Writes at most 64 unfinished boarding goals from the ship's queue, and removes the key
	 * entirely when there are none.
	 */
	public static void saveQueued(AbstractGalleyEntity ship,
			CompoundTag tag) {
		ListTag orders = new ListTag();
		for (PrioritizedGoal queued : ship.getGoalQueue()) {
			if (!(queued.goal instanceof NavyBoardingGoal boarding)
					|| boarding.finished || orders.size() >= 64) continue;
			CompoundTag order = new CompoundTag();
			order.put("Anchor", boarding.targetAnchor.save());
			order.putUUID("Commander", boarding.playerId);
			order.putInt("Elapsed", boarding.elapsed);
			order.putInt("Alternative", boarding.alternative);
			order.putBoolean("AwaitingDeployment",
					boarding.awaitingDeployment);
			if (boarding.bearing != null) {
				order.putDouble("BearingX", boarding.bearing.x);
				order.putDouble("BearingZ", boarding.bearing.z);
			}
			orders.add(order);
		}
		if (!orders.isEmpty()) tag.put("NavyBoardingOrders", orders);
		else tag.remove("NavyBoardingOrders");
	}

	/**
	 * Runs only on the server. It rebuilds each order with clamped counters, skipping entries
	 * without a commander and any that target this same ship.
	 */
	public static void restoreQueued(AbstractGalleyEntity ship,
			CompoundTag tag) {
		if (ship.level().isClientSide) return;
		// Type 10 is the NBT compound tag, so entries of any other type are not read.
		ListTag orders = tag.getList("NavyBoardingOrders", Tag.TAG_COMPOUND);
		for (int i = 0, n = Math.min(64, orders.size()); i < n; i++) {
			CompoundTag order = orders.getCompound(i);
			NavyAnchor target = NavyAnchor
					.load(order.getCompound("Anchor"));
			// When the Anchor compound does not load, a bare Target UUID is accepted as a ship
			// anchor with a zero offset.
			if (target == null && order.hasUUID("Target")) {
				target = new NavyAnchor(order.getUUID("Target"),
						order.getUUID("Target"), Vec3.ZERO);
			}
			if (target == null || !order.hasUUID("Commander")
					|| target.ship().equals(ship.getUUID())) continue;
			NavyBoardingGoal goal = new NavyBoardingGoal(
					ship, target,
					order.getUUID("Commander"));
			goal.awaitingDeployment = order.getBoolean("AwaitingDeployment");
			goal.elapsed = Math.max(0, Math.min(3599, order.getInt("Elapsed")));
			// target.isWorld() matches the target == null test used in tick, so the clamp uses the
			// same approach limit, minus one so that at least one attempt remains.
			goal.alternative = Math.max(0, Math.min(
					NavyDocking.approachLimit(target.isWorld()) - 1,
					order.getInt("Alternative")));
			double bx = order.getDouble("BearingX");
			double bz = order.getDouble("BearingZ");
			// A saved bearing is kept only if finite and of squared length between 0.5 and 2;
			// otherwise it is recomputed on the first approach tick.
			if (Double.isFinite(bx) && Double.isFinite(bz)
					&& bx * bx + bz * bz > 0.5
					&& bx * bx + bz * bz < 2.0) {
				goal.bearing = new Vec3(bx, 0.0, bz).normalize();
			}
			ship.addCustomGoal(0, goal);
		}
	}

	public void cancel() {
		// Read before resetAdjustment, which clears approach and piloting.
		boolean driving = isPiloting() || approach != null;
		finished = true;
		resetAdjustment();
		if (driving) ship.getNavigation().stop();
	}

	@Override
	public void stop() {
		resetAdjustment();
		ship.getNavigation().stop();
	}

	@Override
	public void executeNext() {
		ship.setShouldExecuteNext(true);
		ship.goalFinished();
	}

	@Override
	public void updateEntityReference(BaseCombatEntity entity) {
		// Planning state on the old galley is reset before the swap, so holds and navigation are
		// cleared on the entity that had them.
		if (entity instanceof AbstractGalleyEntity replacement
				&& replacement != ship) {
			resetAdjustment();
			ship = replacement;
		}
	}
}
