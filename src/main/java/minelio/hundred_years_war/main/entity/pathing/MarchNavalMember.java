/*
 * Drives one galley inside a naval march column. The lead ship steers to a surface-corrected
 * destination, while each follower picks a slot on the previous ship's recorded trail and then
 * joins that trail, routes toward it, parks, or waits for water to load. A private Mover goal does
 * the actual pathing. Links to the ships ahead and behind let move scale speed to keep the gaps,
 * and two search windows keep requesting water around the route and target. stop tears all of this
 * down; commandIntent and logState report the resulting state.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnConnection;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnConnectionQuery;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnFollower;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnMotion;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyColumnTrail;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.entity.utils.NavyFormationGeometry;
import minelio.hundred_years_war.main.utils.HywLogger;

final class MarchNavalMember {
    final AbstractGalleyEntity ship;
    /**
     * Positions and headings of this ship, read by the member behind as previous.trail when it
     * plans its slot.
     */
    final NavyColumnTrail trail = new NavyColumnTrail();

    /**
     * follower chooses slots on the leader's trail, connection steers an off-trail ship back onto
     * it, and connectionQuery resolves a reachable block for that steering.
     */
    private final NavyColumnFollower follower = new NavyColumnFollower();
    private final MarchNavalRetarget retarget = new MarchNavalRetarget();
    private final NavyColumnConnection connection = new NavyColumnConnection();
    private final NavyColumnConnectionQuery connectionQuery = new NavyColumnConnectionQuery();
    private final UUID group;

    /**
     * Null when no goal is issued; it is started lazily by move and marked completed by
     * executeNext.
     */
    private Mover mover;
    private MarchNavalMember ahead;
    private MarchNavalMember behind;
    private MarchSearchWindow approachWindow;
    private MarchSearchWindow targetWindow;
    /**
     * Makes move do nothing and commandIntent report a wait; stop leaves it unchanged, so callers
     * set it themselves afterwards.
     */
    private boolean waiting;
    private boolean settled;
    private Vec3 settledPosition;
    /**
     * Where the previous ship stood when this one parked; the berth holds only while that ship
     * stays within one block of it.
     */
    private Vec3 parkedAnchor;
    private NavyColumnTrail.Sample plannedSlot;
    private NavyColumnTrail.Sample plannedNext;
    /**
     * Free-form label used as the log state; the value "stopped" also makes commandIntent report
     * waiting.
     */
    private String motionState = "stopped";
    private String lastDebugState;
    /**
     * Long.MIN_VALUE means never, which logState prints as -1.
     */
    private long lastMoveTick = Long.MIN_VALUE;
    private long lastAppliedTick = Long.MIN_VALUE;
    private long lastDebugTick = Long.MIN_VALUE;
    private double appliedSpeed = Double.NaN;

    MarchNavalMember(AbstractGalleyEntity ship, UUID group) {
        this.ship = ship;
        this.group = group;
    }

    /**
     * Clears neighbour links and last tick's planned samples, then appends the current pose to the
     * trail. The third argument grows with ship size, e.g. radius 3 gives 512 + 12 = 524. Because
     * links are cleared here, linkAfter must run after record.
     */
    void record() {
        behind = null;
        ahead = null;
        plannedNext = null;
        plannedSlot = null;
        trail.record(ship.position(), ship.getForward(), 512.0 + NavyFormationGeometry.radius(ship) * 4.0);
    }

    /**
     * Sets both directions of the link, so only the member behind needs to call it.
     */
    void linkAfter(MarchNavalMember previous) {
        ahead = previous;
        previous.behind = this;
    }

    /**
     * Unlike stop, also forgets the follower's binding and the retarget throttle, so the next
     * order starts fresh.
     */
    void resetOrder() {
        stop();
        follower.reset();
        retarget.reset();
    }

    /**
     * Cancels the goal, step constraint, search windows, links and settle state; the Mover is
     * stopped only if it was ever started.
     */
    void stop() {
        connection.reset();
        connectionQuery.close();
        navigation().clearColumnStepConstraint(this);
        if (mover != null) {
            if (mover.started) {
                mover.stop();
            }
            mover = null;
        }
        if (approachWindow != null) {
            approachWindow.close();
            approachWindow = null;
        }
        if (targetWindow != null) {
            targetWindow.close();
            targetWindow = null;
        }
        settled = false;
        parkedAnchor = null;
        settledPosition = null;
        behind = null;
        ahead = null;
        plannedNext = null;
        plannedSlot = null;
        motionState = "stopped";
        appliedSpeed = Double.NaN;
        lastAppliedTick = Long.MIN_VALUE;
    }

    void waitForMember() {
        waitForMember("waiting_member");
    }

    /**
     * stop runs first because it resets motionState to "stopped"; the reason written afterwards
     * replaces that.
     */
    void waitForMember(String reason) {
        stop();
        waiting = true;
        motionState = reason;
    }

    /**
     * Settled means flagged settled, not waiting, not connecting, within 3 blocks (9 = 3 squared)
     * of the settle point, and on a block where the placement query finds water.
     */
    boolean settled() {
        return settled && !waiting && !connection.active() && settledPosition != null
                && horizontalSquared(ship.position(), settledPosition) <= 9.0
                && navigation().placementQuery().position(ship.blockPosition(), ship.getY()) != null;
    }

    /**
     * Snaps the destination to the water surface, lets the retarget throttle decide which block to
     * publish, then issues or retargets the Mover. It reports settled only once the Mover has
     * finished within 3 blocks of the target while afloat.
     */
    void lead(Vec3 destination, boolean following, long now) {
        connection.reset();
        connectionQuery.close();
        waiting = false;
        BlockPos target = BlockPos.containing(destination);
        Vec3 surface = navigation().placementQuery().position(target, destination.y);
        // Only the Y changes: a destination at y 62.4 over a surface at 63.0 yields a target at Y
        // 63.
        if (surface != null) {
            target = new BlockPos(target.getX(), (int) Math.floor(surface.y), target.getZ());
        }

        // A route still in progress counts as usable, which lets the throttle keep the current
        // target while the ship is far from it.
        Path route = ship.getNavigation().getPath();
        target = retarget.select(target, mover == null ? null : mover.target, ship.position(),
                mover == null || mover.completed, following, navigation().isSearchPending(),
                route != null && !route.isDone(), now);

        // The requested command position stays the raw destination block, not the surface-adjusted
        // one.
        issue(target, BlockPos.containing(destination));
        settled = mover != null && mover.completed
                && horizontalSquared(ship.position(), Vec3.atBottomCenterOf(target)) <= 9.0
                && navigation().placementQuery().position(ship.blockPosition(), ship.getY()) != null;
        settledPosition = settled ? ship.position() : null;
        if (settled) {
            releaseWindows();
        } else {
            requestWater(target);
        }
        motionState = settled ? "lead_settled" : "lead";
    }

    /**
     * Plans this ship's slot behind previous and picks one of four outcomes: hold a safe berth,
     * wait, join or approach the trail, or follow the next trail sample. Most branches return
     * early with their own motionState.
     */
    void follow(MarchNavalMember previous, boolean previousSettled, BlockPos requested, long now) {
        // A true result from bind drops the current goal and windows before planning.
        if (follower.bind(previous.ship.getUUID(), previous.trail)) {
            MarchNavalMember keptAhead = ahead;
            MarchNavalMember keptBehind = behind;
            stop();
            ahead = keptAhead;
            behind = keptBehind;
        }
        double gap = gap(previous);

        // Keeps a berth while the leader is still settled near the anchor and the gap is not too
        // short. For example, with gap 20 the ships must be at least 12 blocks apart (squared
        // 144).
        if (parkedAnchor != null && previousSettled && horizontalSquared(previous.ship.position(), parkedAnchor) < 1.0
                && settled() && horizontalSquared(ship.position(), previous.ship.position()) >= (gap - 8.0) * (gap - 8.0)) {
            motionState = "safe_berth";
            return;
        }
        parkedAnchor = null;

        // The current Mover target is passed in as the previous aim, and a missing Mover counts as
        // completed.
        NavyColumnFollower.Plan plan = follower.plan(ship.position(), previous.ship.position(), gap, now,
                mover == null ? null : Vec3.atBottomCenterOf(mover.target), mover == null || mover.completed, waiting);
        plannedSlot = plan.slot();
        // No slot means the trail has nothing usable yet; "waiting_slot" replaces the reason set
        // inside waitForMember.
        if (plan.slot() == null) {
            waitForMember();
            motionState = "waiting_slot";
            return;
        }
        // Provisional values that the branches below may overwrite.
        settled = previousSettled && !connection.active() && plan.atSlot();
        settledPosition = settled ? plan.slot().position() : null;
        if (!connection.active()) {
            motionState = waiting ? "waiting_water" : settled ? "follow_settled" : "follow";
        } else if (!waiting) {
            motionState = "connecting";
        }
        // Without a refresh or a next sample, the existing goal and state are kept unchanged.
        if (plan.refresh() && plan.next() != null) {
            NavyColumnConnection.Plan steering = connection.plan(ship.position(), previous.ship.position(),
                    plan.next(), plan.slot(), previous.trail.firstDistance(), gap);
            NavyColumnTrail.Sample next = steering.next();
            plannedNext = next;
            // The ship is on the trail. Its goal is dropped; if it is not afloat, it waits and
            // requests water, otherwise it accepts the sample and marks the connection joined.
            if (steering.arrived()) {
                if (mover != null) {
                    if (mover.started) {
                        mover.stop();
                    }
                    mover = null;
                }
                if (navigation().placementQuery().position(ship.blockPosition(), ship.getY()) == null) {
                    waiting = true;
                    settled = false;
                    motionState = "connection_loading";
                    requestWater(ship.blockPosition());
                    return;
                }
                follower.accept(next);
                connection.joined();
                connectionQuery.close();
                waiting = false;
                settled = previousSettled && follower.atSlot(ship.position(), plan.slot());
                settledPosition = settled ? plan.slot().position() : null;
                motionState = settled ? "follow_settled" : "connection_joined";
                return;
            }
            // Off the trail: the query picks a block toward it and uses requestWater for the
            // blocks it needs. A null target means waiting, with the query's own reason as the
            // state.
            if (steering.connecting()) {
                NavyColumnConnectionQuery.Result result =
                        connectionQuery.resolve(ship, connection, steering, previous.ship.position(), gap,
                                this::requestWater);
                settled = false;
                settledPosition = null;
                if (result.target() == null) {
                    if (mover != null) {
                        if (mover.started) {
                            mover.stop();
                        }
                        mover = null;
                    }
                    waiting = true;
                    motionState = result.waiting();
                } else {
                    issue(result.target(), requested);
                    waiting = false;
                    motionState = "connecting";
                }
                return;
            }
            // Ordinary trail following from here: aim at the next trail sample.
            connectionQuery.close();
            BlockPos target = BlockPos.containing(next.position());
            requestWater(target);
            Vec3 surface = navigation().placementQuery().position(target, next.position().y);

            if (surface == null) {
                double separation = horizontalSquared(ship.position(), previous.ship.position());
                // Parks instead of waiting when the sample lies before the trail start, the
                // leader's trail begins at 0, the target is loaded, and the spacing is acceptable.
                // For example, with gap 20 the ships must be 12 to 68 blocks apart. stop runs
                // first because it clears parkedAnchor and settledPosition.
                if (previousSettled && next.distance() < 0.0 && previous.trail.firstDistance() == 0.0
                        && navigation().placementQuery().loaded(target)
                        && separation >= (gap - 8.0) * (gap - 8.0)
                        && separation <= (gap + 48.0) * (gap + 48.0)
                        && navigation().placementQuery().position(ship.blockPosition(), ship.getY()) != null) {
                    stop();
                    parkedAnchor = previous.ship.position();
                    settledPosition = ship.position();
                    waiting = false;
                    settled = true;
                    motionState = "safe_berth";
                    return;
                }
                if (mover != null) {
                    if (mover.started) {
                        mover.stop();
                    }
                    mover = null;
                }
                waiting = true;
                settled = false;
                motionState = "waiting_water";
                return;
            }

            follower.accept(next);
            connection.joined();
            // The X and Z come from the sample, and the Y is the floored surface height.
            target = new BlockPos(target.getX(), (int) Math.floor(surface.y), target.getZ());
            issue(target, requested);
            waiting = false;
            settled = previousSettled && follower.atSlot(ship.position(), plan.slot());
            settledPosition = settled ? plan.slot().position() : null;
            motionState = settled ? "follow_settled" : "follow";
            if (settled) {
                releaseWindows();
            }
        }
    }

    /**
     * Checks in priority order: settled or stopped, then connecting, then following a known trail
     * cursor, then moving toward a point. The lead gets a DESTINATION point; followers get
     * APPROACH.
     */
    MarchIntent commandIntent(boolean attack) {
        if (settled || "stopped".equals(motionState)) {
            return MarchIntent.waiting();
        }
        if (connection.active()) {
            return !waiting && mover != null
                    ? MarchIntent.point(MarchIntent.Kind.APPROACH, navigation().currentCommandIntentPoint(), attack)
                    : MarchIntent.waiting();
        }
        // A finite cursor means the follower holds a position on the leader's trail, so it reports
        // the ship ahead rather than a point.
        if (ahead != null && Double.isFinite(follower.cursor())) {
            return MarchIntent.entity(waiting ? MarchIntent.Kind.WAIT : MarchIntent.Kind.FOLLOW, ahead.ship, attack);
        }
        if (!waiting && mover != null && !mover.completed) {
            return MarchIntent.point(
                    ahead == null ? MarchIntent.Kind.DESTINATION : MarchIntent.Kind.APPROACH,
                    ahead == null ? navigation().commandTargetPosition(mover.getCommandMarkerPosition())
                            : navigation().currentCommandIntentPoint(),
                    attack);
        }
        return MarchIntent.waiting();
    }

    /**
     * The tick is recorded even when idle so logState can show moveCallAge. The Mover is started
     * on first use and ticked. If that tick completes it, no constraint or speed is applied.
     */
    void move() {
        lastMoveTick = ship.level().getGameTime();
        if (waiting || mover == null || mover.completed) {
            return;
        }
        if (!mover.started) {
            mover.started = true;
            mover.start();
        }
        mover.tick();
        if (mover.completed) {
            return;
        }
        // Only followers get a step check; for the lead the constraint is cleared to null.
        navigation().setColumnStepConstraint(this, ahead == null ? null : this::allowStep);
        Path path = ship.getNavigation().getPath();
        Vec3 next = path == null || path.isDone() ? null : path.getNextEntityPos(ship);
        // The speed factor comes from the next path point, the neighbours' positions and the gaps
        // to them; missing neighbours pass null and a gap of 0.
        appliedSpeed = NavyColumnMotion.speedScale(ship.position(), next,
                ahead == null ? null : ahead.ship.position(), ahead == null ? 0.0 : gap(ahead),
                behind == null ? null : behind.ship.position(), behind == null ? 0.0 : gap(behind),
                ship.getMaximumSailingSpeed());
        ship.getNavigation().setSpeedModifier(appliedSpeed);
        lastAppliedTick = ship.level().getGameTime();
    }

    /**
     * Rejects a path step whose segment is not safe with respect to the ship ahead. It zeroes
     * speed at once, invalidates steering and switches to waiting.
     */
    private boolean allowStep(Vec3 next) {
        if (ahead != null && !NavyColumnConnection.safeSegment(ship.position(), next,
                ahead.ship.position(), gap(ahead))) {
            connection.invalidateSteering();
            ship.getNavigation().setSpeedModifier(0.0);
            waiting = true;
            settled = false;
            motionState = "connection_route_changed";
            appliedSpeed = 0.0;
            lastAppliedTick = ship.level().getGameTime();
            return false;
        }
        return true;
    }

    /**
     * Rate-limits the log. An unchanged key is repeated after 100 ticks, and a changed key after
     * 20. For example, after a log at tick 1000, a new state first prints at 1020.
     */
    void logState(UUID formation, int rank, String blocked, Vec3 requested, boolean parked) {
        if (!HywLogger.ENABLE_MARCH_DEBUG) {
            lastDebugState = null;
            return;
        }
        long now = ship.level().getGameTime();
        Path path = ship.getNavigation().getPath();
        boolean done = mover != null && mover.completed;
        String state = blocked == null ? motionState : blocked;
        String key = state + ":" + (mover != null && mover.started) + ":" + done + ":" + parked + ":"
                + navigation().isSearchPending() + ":" + ship.getNavigation().isDone() + ":"
                + (appliedSpeed == 0.0);
        if (lastDebugState != null && now - lastDebugTick < (key.equals(lastDebugState) ? 100 : 20)) {
            return;
        }
        lastDebugState = key;
        lastDebugTick = now;
        Vec3 next = path == null || path.isDone() ? null : path.getNextEntityPos(ship);
        Vec3 aheadPos = ahead == null ? null : ahead.ship.position();
        Vec3 behindPos = behind == null ? null : behind.ship.position();
        // The front and rear factors are computed separately, each with only one neighbour, so the
        // log shows which side limits the applied speed.
        double frontScale = NavyColumnMotion.speedScale(ship.position(), next, aheadPos,
                ahead == null ? 0.0 : gap(ahead), null, 0.0, ship.getMaximumSailingSpeed());
        double rearScale = NavyColumnMotion.speedScale(ship.position(), next, null, 0.0, behindPos,
                behind == null ? 0.0 : gap(behind), ship.getMaximumSailingSpeed());
        HywLogger.LOGGER.info(
                "March | naval formation={} group={} unit={} rank={} state={} pos={} yaw={} requested={} target={} resolved={} started={} completed={} settled={} waiting={} slotThisTick={} proposedThisTick={} followerCursor={} selfTrailFirst={} selfTrailLast={} aheadTrailFirst={} aheadTrailLast={} next={} pathIndex={} pathNodes={} navDone={} searchPending={} ahead={} aheadDistance={} aheadGap={} behind={} behindDistance={} behindGap={} frontScale={} rearScale={} appliedSpeed={} appliedSpeedAge={} moveCallAge={} velocity={}",
                formation, group, ship.getUUID(), rank, state, ship.position(), ship.getYRot(), requested,
                mover == null ? null : mover.target, mover == null ? null : mover.getCommandMarkerPosition(),
                mover != null && mover.started, done, parked, waiting, plannedSlot, plannedNext,
                follower.cursor(), trail.firstDistance(), trail.lastDistance(),
                ahead == null ? Double.NaN : ahead.trail.firstDistance(),
                ahead == null ? Double.NaN : ahead.trail.lastDistance(), next,
                path == null ? -1 : path.getNextNodeIndex(), path == null ? 0 : path.getNodeCount(),
                ship.getNavigation().isDone(), navigation().isSearchPending(),
                ahead == null ? null : ahead.ship.getUUID(),
                aheadPos == null ? -1.0 : Math.sqrt(horizontalSquared(ship.position(), aheadPos)),
                ahead == null ? 0.0 : gap(ahead), behind == null ? null : behind.ship.getUUID(),
                behindPos == null ? -1.0 : Math.sqrt(horizontalSquared(ship.position(), behindPos)),
                behind == null ? 0.0 : gap(behind), frontScale, rearScale, appliedSpeed,
                lastAppliedTick == Long.MIN_VALUE ? -1L : now - lastAppliedTick,
                lastMoveTick == Long.MIN_VALUE ? -1L : now - lastMoveTick,
                ship.getDeltaMovement());
    }

    /**
     * A new Mover is built when there is none, or when the last one finished and either the target
     * differs or the ship lies more than 3 blocks from it. A running Mover is retargeted in place.
     * A finished one at the same target within 3 blocks is left alone.
     */
    private void issue(BlockPos target, BlockPos requested) {
        if (mover == null || mover.completed && (!mover.target.equals(target)
                || horizontalSquared(ship.position(), Vec3.atBottomCenterOf(target)) > 9.0)) {
            if (mover != null && mover.started) {
                mover.stop();
            }
            mover = new Mover(target, requested);
        } else if (!mover.completed) {
            mover.retarget(target, requested);
        }
    }

    /**
     * Assumes the ship's navigation is a SurfaceShipNavigation; any other type throws
     * ClassCastException.
     */
    private SurfaceShipNavigation navigation() {
        return (SurfaceShipNavigation) ship.getNavigation();
    }

    private double gap(MarchNavalMember other) {
        return NavyColumnMotion.gap(NavyFormationGeometry.radius(ship), NavyFormationGeometry.radius(other.ship));
    }

    /**
     * The windows are created lazily and kept until released. Width is the bounding-box width
     * rounded up, at least 1; e.g. 2.4 gives 3. The approach window spans from the ship to the
     * target, and the target window covers only the target.
     */
    private void requestWater(BlockPos target) {
        if (approachWindow == null) {
            approachWindow = new MarchSearchWindow((ServerLevel) ship.level());
        }
        int width = Math.max(1, (int) Math.ceil(ship.getBbWidth()));
        approachWindow.retainMembers(List.of(ship.position()), width);
        approachWindow.ready(ship.position(), Vec3.atBottomCenterOf(target), width);
        if (targetWindow == null) {
            targetWindow = new MarchSearchWindow((ServerLevel) ship.level());
        }
        targetWindow.ready(Vec3.atBottomCenterOf(target), Vec3.atBottomCenterOf(target), width);
    }

    private void releaseWindows() {
        if (approachWindow != null) {
            approachWindow.close();
            approachWindow = null;
        }
        if (targetWindow != null) {
            targetWindow.close();
            targetWindow = null;
        }
    }

    /**
     * Ignores Y, so all the 9.0 thresholds mean 3 blocks horizontally.
     */
    private static double horizontalSquared(Vec3 a, Vec3 b) {
        double x = a.x - b.x;
        double z = a.z - b.z;
        return x * x + z * z;
    }

    /**
     * The goal that does the pathing. It runs at speed modifier 1.0 under this member's group.
     */
    private final class Mover extends MoveToBlockGoal {
        private BlockPos target;
        private boolean started;
        private boolean completed;

        private Mover(BlockPos target, BlockPos requested) {
            super(MarchNavalMember.this.ship, 1.0, MarchNavalMember.this.group);
            this.target = target;
            setTargetPos(target);
            setRequestedCommandPosition(requested);
        }

        /**
         * The ship's command home moves only when the target changes on a goal that has already
         * started; the requested position is refreshed every time.
         */
        private void retarget(BlockPos target, BlockPos requested) {
            if (!this.target.equals(target)) {
                this.target = target;
                setTargetPos(target);
                if (started) {
                    MarchNavalMember.this.ship.setCommandHomePosition(target);
                }
            }
            setRequestedCommandPosition(requested);
        }

        @Override
        public void executeNext() {
            completed = true;
            stop();
        }
    }
}
