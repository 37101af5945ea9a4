/*
 * Steers one ship toward a boarding berth, either on another ship or at a world (shore) anchor.
 * approach() picks and rechecks the berth, while navigate() steers onto it and chase() holds a
 * staging point beside the target. Any change of anchor or attempt triggers reset(), and
 * approach() must store a terminal before navigate() will steer toward a ship. Ship berths are
 * kept in the target's local frame, so they move and turn with the target. Progress trackers bump
 * progressRevision, and a path constraint installed on the ship's SurfaceShipNavigation is
 * withdrawn through clearGuard().
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyApproachGeometry.Face;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyApproachGeometry.Progress;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyApproachGeometry.Rect;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyDocking.BerthSearch;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;

/** Owns port/staging selection and pursuit for one boarding attempt. */
public final class NavyDockingManeuver {
    /**
     * Degrees of yaw error above which navigateShore stops sailing normally and turns toward the
     * berth heading at reduced speed.
     */
    public static final float ALIGNMENT_TOLERANCE = 6.0F;

    private Vec3 retreat;
    private Vec3 navigationTarget;
    /**
     * Berth position in the target ship's horizontal frame, converted back to world space on each
     * use so that it follows the target.
     */
    private Vec3 terminal;
    /**
     * NaN means no desired heading, which chase and the far leg of a shore approach set.
     */
    private float yaw = Float.NaN;
    private float turnProgress;
    private float headingOffset;
    /**
     * Game time when turnProgress was last recorded; Long.MIN_VALUE means no turn is being
     * tracked.
     */
    private long lastTurnProgress = Long.MIN_VALUE;
    /**
     * Incremented whenever any Progress tracker returns true for a new measurement; reset() leaves
     * it untouched.
     */
    private long progressRevision;
    /**
     * Passed with every approach constraint; bumped by reset() and by each new terminal, so a
     * constraint set after that carries a new value.
     */
    private long guardRevision;
    private long nextPoseCheck;
    /**
     * Key 0 tracks distance to the terminal, 1 the remaining route length, 2 the distance to an
     * escape exit, and 20 the distance to a shore berth.
     */
    private final Map<Integer, Progress> distanceProgress = new HashMap<>();
    private final Progress angleProgress = new Progress();
    /**
     * Held weakly, so this maneuver does not keep a navigation object reachable.
     */
    private WeakReference<SurfaceShipNavigation> guarded = new WeakReference<>(null);
    private NavyAnchor selection;
    private BerthSearch search;
    private NavyDocking.Approach shoreApproach;
    private Vec3 shoreStaging;
    private long nextShoreStagingCheck;
    /**
     * Attempt index paired with selection; a different value forces reset().
     */
    private int alternative;
    private boolean invalidated;
    private String invalidationReason;
    private Vec3 sampledTarget;
    private Vec3 targetVelocity = Vec3.ZERO;
    private long sampledTick = Long.MIN_VALUE;
    /**
     * Game time the current berth was chosen, read by stallLimit.
     */
    private long selectedAt = Long.MIN_VALUE;

    /** Clears all maneuver state and releases the navigation guard. */
    public void reset() {
        // The guard is released before the other fields are cleared, so the old navigation loses
        // its constraint; alternative, headingOffset, turnProgress and progressRevision survive.
        clearGuard();
        terminal = null;
        navigationTarget = null;
        retreat = null;
        shoreApproach = null;
        shoreStaging = null;
        nextShoreStagingCheck = 0L;
        selection = null;
        search = null;
        invalidated = false;
        invalidationReason = null;
        yaw = Float.NaN;
        sampledTick = Long.MIN_VALUE;
        lastTurnProgress = Long.MIN_VALUE;
        sampledTarget = null;
        targetVelocity = Vec3.ZERO;
        nextPoseCheck = 0L;
        selectedAt = Long.MIN_VALUE;
        distanceProgress.clear();
        angleProgress.reset();
        guardRevision++;
    }

    public float desiredYaw() { return this.yaw; }

    public long progressRevision() { return this.progressRevision; }

    /**
     * Stays true until reset(), which runs only when approach() receives a different anchor or
     * attempt.
     */
    public boolean needsAlternative() {
        return this.invalidated || this.search != null && this.search.exhausted();
    }

    public String alternativeReason() {
        // Falls back to "stationary" when neither invalidated nor exhausted.
        return this.invalidated ? this.invalidationReason : this.search != null && this.search.exhausted() ? "exhausted" : "stationary";
    }

    /**
     * For example, with a startup allowance of 60 and selectedAt 1000, game time 1050 yields 60
     * and 1061 yields 100.
     */
    public int stallLimit(AbstractGalleyEntity ship) {
        int startup = NavyApproachGeometry.startupAllowance(ship.getMaximumSailingSpeed());
        return this.selectedAt != Long.MIN_VALUE && ship.level().getGameTime() - this.selectedAt <= startup ? startup : 100;
    }

    @Nullable
    public NavyDocking.Approach approach(AbstractGalleyEntity ship, NavyAnchor anchor,
            int attempt, Vec3 bearing, @Nullable Set<Vec3> origins) {
        // Shore anchors compute one approach and then only recheck its clearance.
        if (anchor.isWorld()) {
            if (!anchor.equals(this.selection) || attempt != this.alternative) {
                reset();
                this.selection = anchor;
                this.alternative = attempt;
            }
            // Invalidation is sticky: every call returns null until the anchor or attempt changes.
            if (this.invalidated) return null;
            long now = ship.level().getGameTime();
            // A null result leaves shoreApproach empty, so the next call tries again.
            if (this.shoreApproach == null) {
                this.shoreApproach = NavyDocking.approach(ship, anchor, attempt, bearing, origins);
                if (this.shoreApproach != null) {
                    this.selectedAt = now;
                    this.nextPoseCheck = now + 20L;
                    this.navigationTarget = null;
                    this.shoreStaging = null;
                }
            } else if (now >= this.nextPoseCheck) {
                this.nextPoseCheck = now + 20L;
                if (!NavyDocking.berthClear(ship, this.shoreApproach)) {
                    this.invalidated = true;
                    this.invalidationReason = "shore_pose_clearance";
                    return null;
                }
            }
            return this.shoreApproach;
        }
        // Returns null without touching state when the target ship is not indexed.
        AbstractGalleyEntity target = NavyIndex.get(ship.level(), anchor.ship());
        if (target == null) return null;

        if (!anchor.equals(this.selection) || attempt != this.alternative) {
            reset();
            this.selection = anchor;
            this.alternative = attempt;
            // The BerthSearch is created only on a new selection, so later calls draw successive
            // candidates from the same search.
            this.search = new BerthSearch(ship, target, attempt, origins);
        }
        if (this.invalidated) return null;

        NavyFrame frame = horizontalFrame(target);
        // The heading is stored relative to the target's yaw: a berth yaw of 100 on a target at 90
        // gives offset 10, and once the target turns to 120 the berth yaw becomes 130.
        if (this.terminal == null) {
            NavyDocking.Approach chosen = this.search.next(ship, target);
            if (chosen == null) return null;
            this.terminal = frame.local(chosen.position());
            this.headingOffset = Mth.wrapDegrees(chosen.yaw() - target.getYRot());
            this.nextPoseCheck = ship.level().getGameTime() + 20L;
            this.selectedAt = ship.level().getGameTime();
            this.distanceProgress.clear();
            this.angleProgress.reset();
            this.navigationTarget = null;
            this.guardRevision++;
        }

        // Snapping to the navigation grid and waterline can fail, which invalidates the berth as
        // "water_clearance".
        Vec3 point = gridPoint(ship, frame.world(this.terminal));
        NavyDocking.Approach result = point == null
                ? null
                : new NavyDocking.Approach(point, target.getYRot() + this.headingOffset);

        long now = ship.level().getGameTime();
        // Failures are checked in order: water clearance first, then the allowed origins, then
        // pose clearance only when a check is due.
        String failure = result == null ? "water_clearance" : !this.search.originAllowed(origins)
                ? "origin" : now >= this.nextPoseCheck && !NavyDocking.berthClear(ship, result)
                ? "pose_clearance" : null;
        if (failure != null) {
            this.invalidated = true;
            this.invalidationReason = failure;
            NavyBoardingDebug.event(ship, "berth_invalidated", () -> "reason=" + failure + " attempt=" + this.alternative + " berth=" + result + " position=" + ship.position());
            return null;
        }
        // The recheck is rescheduled only after a due check has passed.
        if (now >= this.nextPoseCheck) this.nextPoseCheck = now + 20L;
        return result;
    }

    public void chase(AbstractGalleyEntity ship, NavyAnchor anchor, double speed) {
        if (anchor.isWorld()) {
            chaseShore(ship, anchor.local(), speed);
            return;
        }
        AbstractGalleyEntity target = NavyIndex.get(ship.level(), anchor.ship());
        if (target == null) return;
        NavyFrame frame = horizontalFrame(target);
        sampleTarget(target);
        Rect obstacle = configuration(ship, target, frame, null);
        Vec3 here = frame.local(ship.position());
        // Keeps the ship on the side of the target it already occupies; a ship exactly on the
        // centreline (x is 0) uses the positive side.
        int side = here.x < 0.0 ? -1 : 1;
        // If side(1) is 5, the staging x is 8; z is clamped within 3 blocks of the obstacle, so
        // with minZ -10, maxZ 10 and here.z 20 it becomes 13.
        Vec3 staging = new Vec3(obstacle.side(side) + side * 3, here.y,
                Mth.clamp(here.z, obstacle.minZ() - 3.0, obstacle.maxZ() + 3.0));
        this.yaw = Float.NaN;
        navigateGuide(ship, target, frame, obstacle, here, staging, speed);
    }

    public void navigate(AbstractGalleyEntity ship, NavyDocking.Approach destination,
            NavyAnchor anchor, double speed) {
        if (anchor.isWorld()) {
            clearGuard();
            navigateShore(ship, destination, anchor.local(), speed);
            return;
        }
        AbstractGalleyEntity target = NavyIndex.get(ship.level(), anchor.ship());
        // Does nothing unless approach() has already set a terminal for this same anchor.
        if (target == null || this.terminal == null || !anchor.equals(this.selection)) return;
        sampleTarget(target);
        NavyFrame frame = horizontalFrame(target);
        Vec3 here = frame.local(ship.position());
        Rect obstacle = configuration(ship, target, frame, this.terminal);
        double remaining = here.subtract(this.terminal).horizontalDistance();
        markDistance(0, here, this.terminal);
        this.yaw = destination.yaw();
        markAngle(0, Math.abs(Mth.wrapDegrees(destination.yaw() - ship.getYRot())));
        // The throttle is derived from the target's measured speed, the ship's top speed and the
        // remaining distance, so it can slow the ship while matching a moving target.
        double throttle = NavyApproachGeometry.followThrottle(
                this.targetVelocity.horizontalDistance(), ship.getMaximumSailingSpeed(), remaining, speed);
        navigateGuide(ship, target, frame, obstacle, here, this.terminal, throttle);
    }

    /**
     * Samples at most once per game tick to estimate the target's horizontal velocity in blocks
     * per tick.
     */
    private void sampleTarget(AbstractGalleyEntity target) {
        long now = target.level().getGameTime();
        if (this.sampledTick == now) return;
        // Velocity drops to zero on the first sample, when time did not advance, or when more than
        // 20 ticks passed since the last sample.
        if (this.sampledTarget == null || this.sampledTick == Long.MIN_VALUE || now <= this.sampledTick
                || now - this.sampledTick > 20L) {
            this.targetVelocity = Vec3.ZERO;
        } else {
            // For example, moving 0.6 blocks over 2 ticks measures 0.3 per tick; any speed above 1
            // block per tick is discarded as zero.
            Vec3 measured = target.position().subtract(this.sampledTarget)
                    .multiply(1.0, 0.0, 1.0).scale(1.0 / (now - this.sampledTick));
            this.targetVelocity = measured.lengthSqr() <= 1.0 ? measured : Vec3.ZERO;
        }
        this.sampledTarget = target.position();
        this.sampledTick = now;
    }

    private void navigateGuide(AbstractGalleyEntity ship, AbstractGalleyEntity target,
            NavyFrame frame, Rect obstacle, Vec3 here, Vec3 destination, double speed) {
        SurfaceShipNavigation water = (SurfaceShipNavigation) ship.getNavigation();
        // A ship already inside the obstacle heads for its nearest exit face instead of following
        // a route around it.
        Face escape = obstacle.inside(here) ? obstacle.nearestExit(here) : null;
        Vec3 guide;
        if (escape != null) {
            guide = obstacle.exit(here, escape);
            markDistance(2, here, guide);
        } else {
            List<Vec3> route = NavyApproachGeometry.route(obstacle, here, destination);
            // With no route, nothing is steered this tick and no constraint is installed.
            if (route.isEmpty()) return;
            guide = NavyApproachGeometry.guide(obstacle, here, route);
            if (this.distanceProgress.computeIfAbsent(1, ignored -> new Progress())
                    .distance(NavyApproachGeometry.remainingLength(here, route))) {
                this.progressRevision++;
            }
        }
        this.guarded = new WeakReference<>(water);
        // Position is rounded to half blocks and yaw to whole degrees, so target x 10.3 becomes
        // 21; drift below that precision leaves the environment key unchanged.
        Object environment = List.of(Math.round(target.getX() * 2.0), Math.round(target.getZ() * 2.0),
                Math.round(target.getYRot()), obstacle);
        water.setApproachConstraint(this, this.guardRevision, environment, (from, to) -> {
            // Zero-length segments are always permitted.
            if (from.distanceToSqr(to) < 1.0E-10) return true;
            Vec3 a = frame.local(from);
            Vec3 b = frame.local(to);
            // Segments are judged in the target's frame, using escape rules while leaving the
            // obstacle and ordinary rules otherwise.
            return escape == null ? obstacle.permits(a, b) : obstacle.permitsEscape(a, b, escape);
        });
        // Converting origin plus velocity to local coordinates turns the world velocity into a
        // local direction, since the origin maps to zero.
        Vec3 localVelocity = frame.local(frame.origin().add(this.targetVelocity));
        Vec3 point = frame.world(NavyApproachGeometry.predictedGuide(
                obstacle, here, guide, localVelocity, ship.getMaximumSailingSpeed()));
        // The guide point is passed as a moving target, so it goes through requestFollowTarget
        // rather than moveTo.
        move(ship, point, speed, true);
    }

    private static Rect configuration(AbstractGalleyEntity ship, AbstractGalleyEntity target,
            NavyFrame frame, @Nullable Vec3 berth) {
        // Bounds cover every ship connected to the target, and also every ship connected to this
        // one, not just the two hulls.
        Rect obstacle = bounds(NavyConnections.component(target), frame);
        Rect own = bounds(NavyConnections.component(ship), frame);
        Vec3 here = frame.local(ship.position());
        // Own bounds become offsets from the ship's position, giving its footprint relative to
        // itself before it is combined with the target obstacle and optional berth.
        own = new Rect(own.minX() - here.x, own.maxX() - here.x,
                own.minZ() - here.z, own.maxZ() - here.z);
        return NavyApproachGeometry.configurationObstacle(obstacle, own, berth);
    }

    /**
     * Returns the box, aligned with the given frame, that holds all four model corners of every
     * hull; an empty iterable yields infinite bounds.
     */
    private static Rect bounds(Iterable<AbstractGalleyEntity> hulls, NavyFrame frame) {
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (AbstractGalleyEntity member : hulls) {
            Rect hull = NavyDocking.modelBounds(ShipCollisionProfile.get(member));
            NavyFrame memberFrame = horizontalFrame(member);
            for (int corner = 0; corner < 4; corner++) {
                // Bit 0 of the corner index selects the x extreme and bit 1 the z extreme,
                // covering all four corners.
                Vec3 point = frame.local(memberFrame.world(new Vec3(
                        (corner & 1) == 0 ? hull.minX() : hull.maxX(), 0.0,
                        (corner & 2) == 0 ? hull.minZ() : hull.maxZ())));
                minX = Math.min(minX, point.x);
                maxX = Math.max(maxX, point.x);
                minZ = Math.min(minZ, point.z);
                maxZ = Math.max(maxZ, point.z);
            }
        }
        return new Rect(minX, maxX, minZ, maxZ);
    }

    private void markDistance(int key, Vec3 from, Vec3 to) {
        if (this.distanceProgress.computeIfAbsent(key, ignored -> new Progress())
                .distance(from.subtract(to).horizontalDistance())) {
            this.progressRevision++;
        }
    }

    private void markAngle(int key, double angle) {
        if (this.angleProgress.angle(angle)) this.progressRevision++;
    }

    private void clearGuard() {
        SurfaceShipNavigation previous = this.guarded.get();
        if (previous != null) previous.clearApproachConstraint(this);
        this.guarded.clear();
    }

    /**
     * Pitch and roll are forced to zero so the frame stays horizontal.
     */
    private static NavyFrame horizontalFrame(AbstractGalleyEntity ship) {
        return NavyFrame.ship(ship.position(), ship.getYRot(), 0.0F, 0.0F);
    }

    /**
     * Takes the farthest reach of any connected hull from this ship's position: member offset plus
     * its collision radius.
     */
    private static double turningRadius(AbstractGalleyEntity ship) {
        double radius = 0.0;
        for (AbstractGalleyEntity member : NavyConnections.component(ship)) {
            radius = Math.max(radius, member.position().subtract(ship.position()).horizontalDistance()
                    + ShipCollisionProfile.get(member).horizontalRadius());
        }
        return radius;
    }

    @Nullable
    private static Vec3 gridPoint(AbstractGalleyEntity ship, Vec3 point) {
        // Snaps to the navigation's block target and then to the support height; a null result
        // means no usable water surface.
        Vec3 grid = ((SurfaceShipNavigation) ship.getNavigation()).commandTargetPosition(BlockPos.containing(point));
        return NavyApproachGeometry.waterline(grid, ship.getY(), probe -> SurfaceShipNavigation.supportHeight(
                ship.level(), ship, probe.x, probe.y, probe.z));
    }

    /**
     * The speed modifier is always updated, but a new path is requested only when the target moves
     * more than 0.5 blocks (0.25 squared) or navigation has finished.
     */
    private void move(AbstractGalleyEntity ship, Vec3 point, double speed, boolean movingTarget) {
        Vec3 grid = gridPoint(ship, point);
        if (grid == null) return;
        ship.getNavigation().setSpeedModifier(speed);
        if (this.navigationTarget == null || this.navigationTarget.distanceToSqr(grid) > .25D
                || ship.getNavigation().isDone()) {
            this.navigationTarget = grid;
            if (movingTarget) {
                ((SurfaceShipNavigation) ship.getNavigation()).requestFollowTarget(BlockPos.containing(grid), speed);
            } else {
                ship.getNavigation().moveTo(grid.x, grid.y, grid.z, speed);
            }
        }
    }

    private void chaseShore(AbstractGalleyEntity ship, Vec3 target, double speed) {
        // Shore anchors install no approach constraint, so any earlier guard is released.
        clearGuard();
        this.yaw = Float.NaN;
        long now = ship.level().getGameTime();
        // A staging point is dropped on a due check once it no longer clears the ship's current
        // heading.
        if (this.shoreStaging != null && now >= this.nextShoreStagingCheck
                && !NavyDocking.berthClear(ship, new NavyDocking.Approach(this.shoreStaging, ship.getYRot()))) {
            this.shoreStaging = null;
        }
        if (now >= this.nextShoreStagingCheck) {
            this.nextShoreStagingCheck = now + 20L;
            if (this.shoreStaging == null) {
                // The first candidate that snaps to water and clears the current heading is kept.
                for (Vec3 candidate : NavyApproachGeometry.shoreStaging(
                        ship.position(), target, turningRadius(ship))) {
                    Vec3 point = gridPoint(ship, candidate);
                    if (point != null && NavyDocking.berthClear(ship, new NavyDocking.Approach(point, ship.getYRot()))) {
                        this.shoreStaging = point;
                        NavyBoardingDebug.event(ship, "shore_staging", () -> "target=" + target + " staging=" + point);
                        break;
                    }
                }
            }
        }
        if (this.shoreStaging != null) move(ship, this.shoreStaging, speed, false);
    }

    private void navigateShore(AbstractGalleyEntity ship, NavyDocking.Approach destination,
            Vec3 target, double speed) {
        SurfaceShipNavigation water = (SurfaceShipNavigation) ship.getNavigation();
        // For a turning radius of 5 this is max(12, 18) = 18 blocks.
        double alignmentRange = Math.max(12.0, turningRadius(ship) * 2.0 + 8.0);
        markDistance(20, ship.position(), destination.position());
        // Outside alignment range the ship sails straight for the berth with no desired heading.
        if (this.retreat == null && ship.position().subtract(destination.position()).horizontalDistanceSqr()
                > alignmentRange * alignmentRange) {
            this.yaw = Float.NaN;
            this.lastTurnProgress = Long.MIN_VALUE;
            move(ship, destination.position(), speed, false);
            return;
        }
        if (this.retreat != null) {
            // An active retreat continues until within 0.5 block of its point or until the move
            // stops being feasible.
            if (ship.position().subtract(this.retreat).horizontalDistanceSqr() > .25D
                    && canRetreat(ship, this.retreat)) {
                move(ship, this.retreat, Math.min(0.6D, speed), false);
                return;
            }
            this.navigationTarget = null;
            this.retreat = null;
        }
        this.yaw = destination.yaw();
        float error = Mth.wrapDegrees(this.yaw - ship.getYRot());
        if (Math.abs(error) > ALIGNMENT_TOLERANCE) {
            markAngle(20, Math.abs(error));
            long now = ship.level().getGameTime();
            // The stall timer restarts whenever the yaw has moved more than 1 degree since the
            // last mark.
            if (this.lastTurnProgress == Long.MIN_VALUE
                    || Math.abs(Mth.wrapDegrees(ship.getYRot() - this.turnProgress)) > 1.0F) {
                this.turnProgress = ship.getYRot();
                this.lastTurnProgress = now;
            }
            // Tests a turn step of at most 0.65 degrees toward the berth heading.
            float next = ship.getYRot() + Math.copySign(Math.min(0.65F, Math.abs(error)), error);
            float available = NavyShipMotion.clampYaw(ship, next);
            // A retreat starts when clampYaw shortens the step or when 40 ticks pass without a
            // degree of turn progress.
            if (Math.abs(Mth.wrapDegrees(next - available)) > 0.01F
                    || now - this.lastTurnProgress >= 40L) {
                this.retreat = retreat(ship, water, target, destination.position(), Float.NaN);
                if (this.retreat != null) {
                    // Holds the current heading while backing off, so the ship does not turn
                    // during the retreat.
                    this.yaw = ship.getYRot();
                    this.lastTurnProgress = Long.MIN_VALUE;
                    move(ship, this.retreat, Math.min(0.6D, speed), false);
                    return;
                }
            }
            // Without a usable retreat, the ship creeps toward the berth at no more than 0.6 speed
            // while turning.
            move(ship, destination.position(), Math.min(0.6D, speed), false);
            return;
        }
        this.lastTurnProgress = Long.MIN_VALUE;
        move(ship, destination.position(), speed, false);
    }

    @Nullable
    private static Vec3 retreat(AbstractGalleyEntity ship, SurfaceShipNavigation water,
            Vec3 target, Vec3 destination, float turnTo) {
        // Outward points away from the shore target; a ship directly above it falls back to its
        // frame's x axis.
        Vec3 outward = ship.position().subtract(target).multiply(1.0, 0.0, 1.0).normalize();
        if (outward.lengthSqr() < 0.5D) outward = ship.getNavyFrame().x().multiply(1.0,0.0,1.0).normalize();
        Vec3 toward = destination.subtract(ship.position()).multiply(1.0, 0.0, 1.0).normalize();
        // Tries 4 blocks, and also 8 when turnTo is finite; at each distance it scans eight
        // directions at 45-degree steps around outward.
        for (double distance : Float.isFinite(turnTo) ? new double[]{4.0D, 8.0D} : new double[]{4.0D}) {
            Vec3 best = null; double bestScore = -Double.MAX_VALUE;
            for (double degrees : new double[]{0,45,-45,90,-90,135,-135,180}) {
                double radians=Math.toRadians(degrees), sin=Math.sin(radians), cos=Math.cos(radians);
                Vec3 direction=new Vec3(outward.x*cos-outward.z*sin,0,outward.x*sin+outward.z*cos);
                Vec3 point=gridPoint(ship,ship.position().add(direction.scale(distance)));
                // Skips points that snap to within 1 block of the ship or that the connected ships
                // cannot reach.
                if(point==null||point.subtract(ship.position()).horizontalDistanceSqr()<1||!canRetreat(ship,point))
                    continue;
                if(Float.isFinite(turnTo)&&!NavyDocking.turnClearAt(ship,point,turnTo)) continue;
                // Outward counts double, so going straight out with the destination directly
                // behind scores 2 - 1 = 1.
                double score=direction.dot(outward)*2+direction.dot(toward);
                if(score>bestScore){bestScore=score;best=point;}
            }
            if(best!=null) return best;
        }
        return null;
    }

    /**
     * The whole connected group is shifted by the same delta; each member must land on support
     * within 1e-5 of its height and be able to sail there.
     */
    private static boolean canRetreat(AbstractGalleyEntity ship, Vec3 destination) {
        Vec3 delta = destination.subtract(ship.position());
        for (AbstractGalleyEntity member : NavyConnections.component(ship)) {
            SurfaceShipNavigation water=(SurfaceShipNavigation)member.getNavigation();
            Vec3 point=member.position().add(delta);
            double height=SurfaceShipNavigation.supportHeight(member.level(),member,point.x,point.y,point.z);
            if(!Double.isFinite(height)||Math.abs(height-point.y)>1.0E-5
                    ||!water.canSailBetween(member.position(),point)) return false;
        }
        return true;
    }
}
