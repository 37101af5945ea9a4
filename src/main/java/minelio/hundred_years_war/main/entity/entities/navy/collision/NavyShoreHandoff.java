/*
 * Decides when a body walking on a ship's shore bridge is let onto land, and keeps that decision
 * while it lingers near the bridge tip. tryExit runs a chain of checks, logging each failure
 * through waitFor; on success it stores a Release keyed by the entity and detaches the body from
 * its platform. ignoredBridge, reached through ignores, later drops the record once the body
 * leaves the tip window, loses block support or the bridge disappears, and embark drops it when
 * the body boards again. RELEASED is a synchronized map with weak keys, so entities no longer
 * referenced elsewhere don't keep their records alive.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/// Tracks bodies released from a shore bridge onto land, so that the bridge is
/// ignored for them while they stay near its tip.
public final class NavyShoreHandoff {
    /**
     * Largest horizontal distance, in blocks, between the body's feet and the proposed ground join
     * point.
     */
    public static final double MAX_JOIN_DISTANCE = 4;
    /**
     * Holds the ship's UUID, the bridge id, the bridge's shore point, its horizontal inland
     * direction and the clamped drop used when the release is rechecked.
     */
    private record Release(UUID owner, UUID bridge, Vec3 end, Vec3 inland, double drop) {}
    /**
     * Weak keys from MapMaker compare entities by identity.
     */
    private static final Map<Entity, Release> RELEASED =
            Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());
    private NavyShoreHandoff() {}

    public static boolean tryExit(Entity source, NavyAnchor carrier, Vec3 next, double drop,
            Predicate<Vec3> accepted) {
        // A null or world-anchored carrier means the body stands on no ship, so there is nothing
        // to leave.
        if (carrier == null || carrier.isWorld()) return false;
        // Only a free body out of water and lava that isn't rising can step off.
        if (source.isPassenger() || source.isRemoved()
                || source.isInWater() || source.isInLava()
                || source.getDeltaMovement().y > .1) {
            return waitFor(source, carrier, next, "body_not_landing", null);
        }
        AbstractGalleyEntity owner = NavyIndex.get(source.level(), carrier.ship());
        if (owner == null) return waitFor(source, carrier, next, "owner_missing", null);
        // Only a shore connection that starts at this ship and whose id matches the surface under
        // the body qualifies.
        NavyConnection live = owner.getNavyConnections().stream()
                .filter(connection -> connection.id().equals(carrier.surface())
                        && connection.from().equals(owner.getUUID()) && connection.shore())
                .findFirst().orElse(null);
        if (live == null) return waitFor(source, carrier, next, "shore_bridge_missing", null);
        // Release only once the body has reached the landward tip of the bridge.
        Vec3 inland = live.toPoint().subtract(owner.getNavyFrame().world(live.fromPoint()))
                .multiply(1, 0, 1).normalize();
        // The inland direction is the horizontal unit vector from the bridge's ship-side point,
        // converted to world space, to its shore point.
        if (!inLandingWindow(source.position(), live.toPoint(), inland,
                source.getBbWidth(), false)) {
            return waitFor(source, carrier, next, "outside_bridge_tip", live.toPoint());
        }
        // The ground join point must lie within MAX_JOIN_DISTANCE horizontally.
        if (next.subtract(source.position()).horizontalDistanceSqr()
                > MAX_JOIN_DISTANCE * MAX_JOIN_DISTANCE) {
            return waitFor(source, carrier, next, "ground_join_too_far", live.toPoint());
        }
        // The drop is kept between 0 and 1.25; e.g. -2 becomes 0 and 3 becomes 1.25.
        double safeDrop = Math.min(1.25, Math.max(0, drop));
        // The floor is searched under the current feet, not under next, with at most 0.025 of
        // rise.
        Vec3 floor = NavyShore.landingForBody(source, source.position(), .025, safeDrop);
        if (floor == null) {
            return waitFor(source, carrier, next, "no_complete_block_support", live.toPoint());
        }
        // The caller's predicate may still veto the found floor.
        if (!accepted.test(floor)) {
            return waitFor(source, carrier, next, "ground_join_blocked", floor);
        }
        // The record is stored before the body is detached from the ship.
        RELEASED.put(source, new Release(owner.getUUID(), live.id(), live.toPoint(), inland, safeDrop));
        NavyPlatformService.detach(source);
        NavyBoardingDebug.event(source, "shore_release",
                () -> "bridge=" + live.id() + " floor=" + floor + " feet=" + source.position()
                        + " join=" + next + " drop=" + (source.getY() - floor.y)
                        + " next=blocks");
        return true;
    }

    private static boolean waitFor(Entity source, NavyAnchor carrier, Vec3 next,
            String reason, @Nullable Vec3 anchor) {
        NavyBoardingDebug.state(source, "shore_release_wait", reason,
                () -> "bridge=" + carrier.surface() + " feet=" + source.position()
                        + " join=" + next + " reference=" + anchor + " horizontal="
                        + Math.sqrt(next.subtract(source.position()).horizontalDistanceSqr()));
        return false;
    }

    static boolean inLandingWindow(Vec3 current, Vec3 end, Vec3 inward,
            double sourceWidth, boolean released) {
        // A normalized horizontal direction has squared length 1; a zero direction stays zero
        // after normalizing and is rejected.
        if (inward.horizontalDistanceSqr() < .9) return false;
        Vec3 offset = current.subtract(end);
        // along is the signed distance past the tip in the inland direction, and lateral the
        // sideways distance from the bridge line.
        double along = offset.x * inward.x + offset.z * inward.z;
        double lateral = Math.abs(offset.x * inward.z - offset.z * inward.x);
        // A body that was already released gets some extra room behind the tip.
        double back = Math.max(.45, sourceWidth * .5 + .15) + (released ? .2 : 0);
        // For width 0.6 and not released, back is 0.45, so along may run from -0.45 to 3.3 and
        // lateral up to 1.6; once released, back grows to 0.65.
        return along >= -back && along <= 3 + sourceWidth * .5
                && lateral <= 1.1 + sourceWidth * .5 + .2;
    }

    @Nullable public static UUID ignoredBridge(Entity source, AbstractGalleyEntity target) {
        // Returns the bridge id only while a record exists for this target ship and still holds,
        // removing the record otherwise.
        Release release = RELEASED.get(source);
        if (release == null || !release.owner.equals(target.getUUID())) return null;
        boolean live = target.getNavyConnections().stream().anyMatch(connection ->
                connection.id().equals(release.bridge) && connection.shore());
        NavySurface bridge = live ? NavySurface.find(target, release.bridge) : null;
        // The bridge covers the body when its floor bounds meet the body box grown 0.15 sideways
        // and 0.08 vertically.
        boolean coveredByBridge = bridge != null
                && NavyCollision.floorBounds(bridge).intersects(source.getBoundingBox()
                .inflate(.15, .08, .15));
        // Checks run in order and the first failure names the reason; the support check allows the
        // stored drop plus 0.05.
        String invalid = source.isRemoved() || source.isPassenger() || source.level() != target.level() ? "body_unavailable"
                : !live ? "bridge_missing"
                : !retainRelease(source.position(), release.end, release.inland,
                        source.getBbWidth(), coveredByBridge) ? "landing_left"
                : !NavyShore.hasFloorBelow(source, .025, release.drop + .05) ? "block_support_lost" : null;
        if (invalid != null) {
            // The two-argument remove only drops the entry if it is still this same record.
            RELEASED.remove(source, release);
            NavyBoardingDebug.state(source, "shore_release", "restored",
                    () -> "bridge=" + release.bridge + " reason=" + invalid
                            + " feet=" + source.position() + " bridgeOverlap=" + coveredByBridge);
            return null;
        }
        return release.bridge;
    }

    static boolean retainRelease(Vec3 current, Vec3 end, Vec3 inland, double width,
            boolean coveredByBridge) {
        // The release holds while the body still touches the bridge or stays near its tip.
        return coveredByBridge || inLandingWindow(current, end, inland, width, true);
    }

    /// Whether a shore bridge is ignored for a body that was released from it.
    public static boolean ignores(Entity source, NavySurface surface) {
        // The deck is never ignored; the ignoredBridge call may also clear a stale release as a
        // side effect.
        return !surface.isDeck() && surface.id().equals(ignoredBridge(source, surface.owner()));
    }

    public static void embark(Entity source) {
        // Boarding again ends any pending release, and an event is logged only if one existed.
        Release removed = RELEASED.remove(source);
        if (removed != null) NavyBoardingDebug.event(source, "shore_reenter",
                () -> "bridge=" + removed.bridge);
    }
}
