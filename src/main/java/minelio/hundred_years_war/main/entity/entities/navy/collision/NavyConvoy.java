/*
 * Moves a connected group of galleys as one rigid body each tick, from per-ship intents that the
 * ships submit earlier in the same game tick. tick consumes those intents and checks that the
 * group is ready and that no ship moved since submitting. It solves one shared translation and
 * turn about a centre, adds the leader's contact drift, and tries full, half, quarter and eighth
 * steps until every ship's pose passes terrain and hull checks and the platform service accepts
 * the carry. On failure, every ship's drift is stopped and ships record terrain blocking. When the
 * only failure was hull contact, each ship is also given an individual contact response.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Rotations;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;

/**
 * Coordinates the movement of a connected navy as one group.
 */
public final class NavyConvoy {
    public record Pose(Vec3 position, float yaw) {
        /** The hull frame sits below the position by the draft, offset by the current rocking. */
        NavyFrame frame(AbstractGalleyEntity ship) {
            Rotations wave = ship.getNavyRocking();
            return NavyFrame.ship(position.add(0.0, -ship.getDraft() + wave.getX(), 0.0),
                    yaw, wave.getY(), wave.getZ());
        }
    }

    /**
     * Snapshot taken when an intent is submitted; tick rejects it unless tick, origin and yaw
     * still match the ship.
     */
    private record Request(long tick, Vec3 origin, float yaw, NavyConvoyDynamics.Intent intent,
                           @Nullable Path path) {
        @Nullable
        public Path path() {
            return path;
        }
    }

    /**
     * Weak keys let removed ships drop out without an explicit forget; the map is synchronized for
     * callers on other threads.
     */
    private static final Map<AbstractGalleyEntity, Request> REQUESTS =
            Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

    /**
     * Counts, per connection UUID, consecutive ticks in which that edge was blocked, capped at
     * RELEASE_TICKS.
     */
    static final class ObstructionWindow {
        static final int RELEASE_TICKS = 400;

        private final Map<UUID, Integer> counts = new HashMap<>();
        private long lastTick = Long.MIN_VALUE;

        Set<UUID> advance(long now, Set<UUID> blockedEdges) {
            // A second call in the same tick returns nothing and changes nothing.
            if (lastTick == now) return Set.of();
            // A skipped tick resets all counts, and edges that are no longer blocked lose their
            // count.
            if (lastTick != Long.MIN_VALUE && now != lastTick + 1L) counts.clear();
            lastTick = now;
            counts.keySet().retainAll(blockedEdges);
            Set<UUID> expired = new HashSet<>();
            for (UUID edge : blockedEdges) {
                int ticks = Math.min(RELEASE_TICKS, counts.getOrDefault(edge, 0) + 1);
                counts.put(edge, ticks);
                // Once an edge reaches the cap it stays there, so it is reported on every
                // following consecutive blocked tick.
                if (ticks == RELEASE_TICKS) expired.add(edge);
            }
            return expired;
        }
    }

    private NavyConvoy() {
    }

    public static boolean isFollower(AbstractGalleyEntity ship) { return false; }

    /**
     * A moored ship is locked unless its whole connected component is ready to move; otherwise
     * docking alone decides.
     */
    public static boolean movementLocked(AbstractGalleyEntity ship) {
        return ship.isNavyMoored()
                ? !ready(NavyConnections.component(ship))
                : NavyDocking.locked(ship);
    }

    /**
     * Ready requires 1 to 16 ships, all alive, AI-driven, not frozen or docking-locked, and on the
     * server in entity-ticking positions.
     */
    private static boolean ready(List<AbstractGalleyEntity> group) {
        if (group.isEmpty() || group.size() > 16) return false;
        Set<UUID> present = new HashSet<>();
        group.forEach(ship -> present.add(ship.getUUID()));
        for (AbstractGalleyEntity ship : group) {
            if (NavyDocking.locked(ship) || !ship.isAlive() || ship.isRemoved()
                    || ship.isArmyRecallFrozen() || ship.isNoAi()
                    || ship.level() instanceof ServerLevel level
                    && !level.isPositionEntityTicking(ship.blockPosition()))
                return false;

            // Every motion-constraining edge must be a ship-to-ship link whose other end is in
            // this group and lists the same edge; a shore link or a one-sided link blocks the
            // whole group.
            for (NavyConnection edge : ship.getNavyConnections()) {
                if (!edge.constrainsMotion()) continue;
                if (edge.shore()) return false;
                AbstractGalleyEntity other = NavyIndex.get(ship.level(), edge.other(ship.getUUID()));
                if (other == null || !present.contains(other.getUUID()) || !other.getNavyConnections().contains(edge))
                    return false;
            }
        }
        return true;
    }

    /**
     * The ship count is converted to the number of extra ships, never below zero, before asking
     * NavyConvoyLoad for the factor.
     */
    public static float speedFactor(int ships) { return NavyConvoyLoad.factor(1.0, Math.max(0, ships - 1)); }

    public static float speedFactor(AbstractGalleyEntity ship) { return 1.0F; }

    public static NavyConvoyLoad load(AbstractGalleyEntity ship, Vec3 direction) {
        return NavyConvoyLoad.NONE;
    }

    // The turn rate does not change with membership count.
    public static float turnStep(AbstractGalleyEntity ship, float requested) { return requested; }

    public static void forget(AbstractGalleyEntity ship) { REQUESTS.remove(ship); }

    /**
     * An intent counts as pending only if it was submitted during the current game time.
     */
    static boolean hasPendingIntent(AbstractGalleyEntity ship) {
        Request request = REQUESTS.get(ship);
        return request != null && request.tick == ship.level().getGameTime();
    }

    /**
     * Records this tick's movement intent of a ship for the next convoy tick.
     */
    public static void submitIntent(AbstractGalleyEntity ship, Vec3 velocity, float yawStep,
                                    boolean braking, @Nullable Vec3 waypointEnd) {
        REQUESTS.put(ship, new Request(ship.level().getGameTime(), ship.position(), ship.getYRot(),
                new NavyConvoyDynamics.Intent(velocity, yawStep, braking),
                ship.getNavigation().getPath()));
    }

    /** Converts a sampled destination pose into a movement intent. */
    public static void plan(AbstractGalleyEntity ship, float oldYaw, Vec3 destination, float yaw,
                            NavyShipMotion.Motion contact, Vec3 requested, Vec3 waypointEnd) {
        // The yaw change is wrapped into −180..180. Example: oldYaw 350 and yaw 10 give a step of
        // 20, not −340.
        submitIntent(ship, destination.subtract(ship.position()),
                Mth.wrapDegrees(yaw - oldYaw), false, waypointEnd);
    }

    private static void held(List<AbstractGalleyEntity> group, Set<AbstractGalleyEntity> terrain) {
        held(group, terrain, false);
    }

    /**
     * physicalContact chooses stopCurrentDrift over stopDrift. Each ship's blocked flag is set
     * from whether terrain stopped it.
     */
    private static void held(List<AbstractGalleyEntity> group, Set<AbstractGalleyEntity> terrain,
                             boolean physicalContact) {
        for (AbstractGalleyEntity ship : group) {
            if (physicalContact) ship.getNavyContactBody().stopCurrentDrift(ship.level().getGameTime());
            else ship.getNavyContactBody().stopDrift(ship.level().getGameTime());
            ship.navyConvoyBlocked(terrain.contains(ship));
        }
    }

    public static void tick(List<AbstractGalleyEntity> originalGroup) {
        // Only the server moves convoys.
        if (originalGroup.isEmpty() || originalGroup.get(0).level().isClientSide) return;
        List<AbstractGalleyEntity> group = new ArrayList<>(originalGroup);
        // Sorting by UUID fixes the processing order regardless of the caller's list order.
        group.sort(Comparator.comparing(Entity::getUUID));

        Map<AbstractGalleyEntity, Request> requests = new IdentityHashMap<>();
        // All stored intents are removed here, even when the group is then held, so a stale intent
        // can never be reused next tick.
        for (AbstractGalleyEntity ship : group) requests.put(ship, REQUESTS.remove(ship));
        if (!ready(group)) {
            held(group, Set.of());
            return;
        }
        long now = group.get(0).level().getGameTime();
        Map<AbstractGalleyEntity, NavyConvoyDynamics.Intent> intents = new IdentityHashMap<>();
        for (AbstractGalleyEntity ship : group) {
            Request request = requests.get(ship);
            // Any ship without a fresh intent, or one that moved or turned since submitting, holds
            // the entire group.
            if (request == null || request.tick != now
                    || request.origin.distanceToSqr(ship.position()) > 1.0e-10
                    || Math.abs(Mth.wrapDegrees(request.yaw - ship.getYRot())) > 1.0e-3F) {
                held(group, Set.of());
                return;
            }
            intents.put(ship, request.intent);
        }

        NavyConvoyDynamics.Motion motion = NavyConvoyDynamics.solve(group, intents);
        AbstractGalleyEntity contactOwner = NavyConnections.leader(group);
        // Only the leader's contact-body drift is added, so the group drifts as one.
        Vec3 drift = contactOwner == null ? Vec3.ZERO
                : contactOwner.getNavyContactBody().velocity(now);
        Vec3 movement = motion.movement().add(drift);
        // With no translation and no turn, this returns without holding, so drift is not stopped.
        if (movement.horizontalDistanceSqr() < 1.0e-12
                && Math.abs(motion.yawStep()) < 1.0e-6) return;

        Set<AbstractGalleyEntity> moving = Set.copyOf(group);
        Set<AbstractGalleyEntity> terrain = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<AbstractGalleyEntity, Pose> poses = new LinkedHashMap<>();
        Map<AbstractGalleyEntity, Vec3> fullRequests = new IdentityHashMap<>();
        boolean carryRejected = false;
        // Each scale shrinks both translation and turn. terrain and poses are rebuilt per attempt,
        // so after a total failure they describe the smallest attempt.
        for (double scale : new double[]{1.0, 0.5, 0.25, 0.125}) {
            poses.clear();
            terrain.clear();
            float turn = (float) (motion.yawStep() * scale);
            double angle = Math.toRadians(turn);
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            Vec3 translation = movement.scale(scale);

            for (AbstractGalleyEntity ship : group) {
                // Each ship's offset from the motion centre is rotated by turn about the vertical
                // axis. Example: offset (1,0,0) with a 90° turn has sin 1 and cos 0, giving
                // (0,0,1).
                Vec3 offset = ship.position().subtract(motion.center());
                Vec3 target = motion.center().add(translation).add(offset.x * cos - offset.z * sin,
                        offset.y, offset.x * sin + offset.z * cos);
                // The unscaled horizontal request is kept for the contact response.
                if (scale == 1.0)
                    fullRequests.put(ship, target.subtract(ship.position()).multiply(1.0, 0.0, 1.0));
                SurfaceShipNavigation navigation = (SurfaceShipNavigation) ship.getNavigation();
                // Unloaded movement area holds the whole group at once instead of trying a smaller
                // scale.
                if (!navigation.hasLoadedMovementArea(ship.position(), target)) {
                    held(group, Set.of());
                    return;
                }
                Vec3 wanted = new Vec3(target.x - ship.getX(), 0.0, target.z - ship.getZ());
                // Terrain resolves only the horizontal move, and null marks this ship as
                // terrain-blocked. The attempt fails because poses then cannot cover the group.
                Vec3 position = navigation.resolveMove(ship.position(), wanted);
                if (position == null) {
                    terrain.add(ship);
                    continue;
                }
                Pose pose = new Pose(position, ship.getYRot() + turn);
                // All group ships are passed as moving, so convoy members do not block each
                // other's new poses.
                if (NavyShipMotion.acceptsConvoyPose(ship, pose.frame(ship), moving))
                    poses.put(ship, pose);
            }
            if (poses.size() == group.size()) {
                if (NavyPlatformService.moveConvoy(poses)) {
                    for (AbstractGalleyEntity ship : group) {
                        Request request = requests.get(ship);
                        // actual is the horizontal distance from each ship's submitted origin
                        // after the carry. The contact owner compares it with the full scale-one
                        // request even when a smaller scale succeeded.
                        Vec3 actual = ship.position().subtract(request.origin).multiply(1.0,
                                0.0, 1.0);
                        if (ship == contactOwner)
                            ship.getNavyContactBody().obstructed(now, fullRequests.get(ship),
                                    actual);
                        ship.recordNavyMovement(request.origin);
                        // Navigation advances only if the ship still follows the same path object
                        // it had when it submitted the intent.
                        if (request.path != null && request.path == ship.getNavigation().getPath())
                            ((SurfaceShipNavigation) ship.getNavigation()).advanceAfterConvoyMove(request.origin);
                    }
                    NavyBoardingDebug.state(group.get(0), "convoy_motion", "moving",
                            () -> "ships=" + group.size() + " coordination=" + motion.coordination());
                    return;
                }
                // A platform rejection is remembered so the final failure is not treated as hull
                // contact.
                carryRejected = true;
            }
        }

        NavyBoardingDebug.state(group.get(0), "convoy_motion", "holding",
                () -> "ships=" + group.size() + " terrain=" + terrain.size());
        // Physical contact means every attempt failed only through rejected poses, not through
        // terrain or the platform carry.
        boolean physicalContact = !carryRejected && terrain.isEmpty();
        held(group, terrain, physicalContact);
        if (physicalContact) {
            for (AbstractGalleyEntity ship : group) {
                Vec3 requested = fullRequests.get(ship);
                if (requested == null || requested.horizontalDistanceSqr() < 1.0e-12) continue;
                // Each ship then resolves its own scale-one horizontal request against contacts
                // and commits that motion individually.
                NavyShipMotion.Motion contact = NavyShipMotion.resolveContactMotion(ship, requested);
                NavyContactResponse.commit(ship, contact, Vec3.ZERO);
            }
        }
    }
}
