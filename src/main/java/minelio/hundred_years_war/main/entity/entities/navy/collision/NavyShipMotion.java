/*
 * Answers hull collision questions for galley ships: whether a pose or position is free, how far a
 * requested move may go before sliding along a hull, how much of a yaw turn can be kept, and
 * whether several ships may take new frames together. Every query first gathers nearby live
 * vessels through NavyIndex, then tests oriented ShipPart boxes pairwise with sweep, intersects
 * and overlapDepth. Existing overlaps are tolerated only when the motion does not deepen them.
 * Neighbor and pair budgets bound the work, and going over either one is answered as blocked.
 * clearAt results are cached per ship for the current game tick and index revision.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Rotations;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** Exact mutual hull collisions for vessels and whole convoys. */
public final class NavyShipMotion {
    /**
     * Cap on part-against-part tests in one query; going past it rejects the pose, or in
     * firstContact yields a non-physical hit at time zero.
     */
    private static final int MAX_PAIRS = 12_000;
    /**
     * obstacles stops once it holds one more than this, so a list size above the cap means the
     * area was crowded and callers treat it as blocked.
     */
    private static final int MAX_NEIGHBORS = 32;
    /**
     * Clearance kept short of a contact. In clip a hit at time 0.5 over a remaining move of length
     * 2 accepts 0.5 - 0.001/2 = 0.4995 of it.
     */
    private static final double SKIN = 1.0E-3;

    private record Obstacle(AbstractGalleyEntity ship, NavyBounds bounds) {}
    /**
     * physical is false only for the budget-exceeded hit, and clip records no Contact for such
     * hits.
     */
    private record Hit(double time, Vec3 normal, AbstractGalleyEntity ship, boolean physical) {}
    /** Id and frame of a ship touched during a slide, with the contact normal. */
    public record Contact(UUID ship, NavyFrame frame, Vec3 normal) {}

    /** Requested translation, accepted translation, and the rigid contacts met while sliding. */
    public record Motion(Vec3 requested, Vec3 movement, List<Contact> contacts) {}
    /**
     * Tick and revision are part of the key, so a cached answer is reused only within one game
     * tick while the navy index is unchanged.
     */
    private record Query(Vec3 position, NavyFrame frame, long tick, long revision) {}

    /**
     * Weak keys let a ship's cache go once the entity is no longer referenced; each inner map is
     * emptied whole after 256 entries.
     */
    private static final Map<AbstractGalleyEntity, Map<Query, Boolean>> CLEAR = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap()
    );

    private NavyShipMotion() {}

    /**
     * Builds the frame a ship would have at position and yaw, lowering the origin by the draft,
     * adding the rocking X value vertically and passing rocking Y and Z to NavyFrame.ship.
     */
    private static NavyFrame at(AbstractGalleyEntity ship, Vec3 position, float yaw) {
        Rotations rocking = ship.getNavyRocking();
        return NavyFrame.ship(
                position.add(0.0, -ship.getDraft() + rocking.getX(), 0.0),
                yaw,
                rocking.getY(),
                rocking.getZ()
        );
    }

    /**
     * Collects live, non-spectator vessels other than ship from the index inside area, each with
     * its current bounds.
     */
    private static List<Obstacle> obstacles(AbstractGalleyEntity ship, AABB area) {
        List<Obstacle> result = new ArrayList<>();
        for (AbstractGalleyEntity other : NavyIndex.query(ship.level(), area)) {
            if (other == ship || !other.isAlive() || other.isSpectator()) continue;
            // A moored ship does not collide with vessels joined to it in the same connection
            // component.
            if (ship.isNavyMoored() && NavyConnections.sameComponent(ship, other)) continue;
            result.add(new Obstacle(other, NavyCollision.vesselBounds(other)));
            // The break comes after the add, so the list can reach MAX_NEIGHBORS + 1, which is how
            // callers detect overflow.
            if (result.size() > MAX_NEIGHBORS) break;
        }
        return result;
    }

    /** Whether the full hull can occupy its present frame at the target position. */
    public static boolean clearAt(AbstractGalleyEntity ship, Vec3 position) {
        // The key holds the ship's current frame, not the one at position, because the test only
        // translates the present hull.
        Query key = new Query(position, ship.getNavyFrame(), ship.level().getGameTime(), NavyIndex.revision(ship.level()));
        Map<Query, Boolean> cache = CLEAR.computeIfAbsent(ship, ignored -> new LinkedHashMap<>());
        Boolean known = cache.get(key);
        if (known != null) return known;
        // Shifts the present hull envelope by the same offset that moves the ship to position.
        AABB area = ship.getHullEnvelope().move(position.subtract(ship.position()));
        List<Obstacle> nearby = obstacles(ship, area);
        // A crowded neighborhood answers false without testing, and an empty one answers true.
        boolean clear = nearby.size() <= MAX_NEIGHBORS && (nearby.isEmpty() || clearTranslated(
                NavyCollision.vesselBounds(ship), position.subtract(ship.position()), ship.position(), nearby
        ));
        // Clears the whole map, not the oldest entries, once 256 are stored.
        if (cache.size() >= 256) cache.clear();
        cache.put(key, clear);
        return clear;
    }

    /** Whether an arbitrary whole pose is free of hull penetration. */
    public static boolean clearPoseAt(AbstractGalleyEntity ship, Vec3 position, float yaw) {
        // Stricter than clearAt: any intersection at the new pose rejects it, even an overlap that
        // already exists now.
        Rotations wave = ship.getNavyRocking();
        NavyFrame frame = NavyFrame.ship(
                position.add(0.0, -ship.getDraft() + wave.getX(), 0.0),
                yaw,
                wave.getY(),
                wave.getZ()
        );
        NavyBounds bounds = NavyCollision.vesselBounds(ship, frame);
        List<Obstacle> nearby = obstacles(ship, bounds);
        if (nearby.size() > MAX_NEIGHBORS) return false;
        int pairs = 0;
        for (Obstacle obstacle : nearby) {
            // Narrows twice: pose parts near the obstacle's bounds, then obstacle parts near each
            // such part's envelope.
            for (ShipPart part : bounds.queryParts(obstacle.bounds)) for (ShipPart other : obstacle.bounds.queryParts(part.envelope())) {
                if (++pairs > MAX_PAIRS || part.intersects(other)) return false;
            }
        }
        return true;
    }

    /** Whether the swept hull can travel between two solver positions. */
    public static boolean clearSegment(AbstractGalleyEntity ship, Vec3 from, Vec3 to) {
        // The present hull shape is offset to from and swept by delta; a contact only at the very
        // end of the sweep (time at least 0.9999999) still counts as clear.
        Vec3 delta = to.subtract(from);
        AABB area = ship.getHullEnvelope().move(from.subtract(ship.position())).expandTowards(delta);
        List<Obstacle> nearby = obstacles(ship, area);
        if (nearby.size() > MAX_NEIGHBORS) return false;
        if (nearby.isEmpty()) return true;
        NavyBounds shape = NavyCollision.vesselBounds(ship);
        Hit hit = firstContact(shape, nearby, from, delta, from.subtract(ship.position()));
        return hit == null || hit.time >= 0.9999999;
    }

    /** Accept only the non-penetrating prefix of a requested motion, then slide. */
    public static Vec3 clip(AbstractGalleyEntity ship, Vec3 requested) {
        return clip(ship, requested, null);
    }

    /** Accept a sliding motion and retain the vessel actually touched in each contact round. */
    public static Motion resolveContactMotion(AbstractGalleyEntity ship, Vec3 requested) {
        List<Contact> contacts = new ArrayList<>(3);
        Vec3 movement = clip(ship, requested, contacts);
        return new Motion(requested, movement, List.copyOf(contacts));
    }

    private static Vec3 clip(AbstractGalleyEntity ship, Vec3 requested, List<Contact> contacts) {
        // Moves shorter than 1.0E-6 are returned untouched, without a neighbor query.
        if (requested.lengthSqr() < 1.0E-12) return requested;
        // The search area covers the whole requested sweep plus SKIN, and later slides reuse it
        // because sliding only removes components of the move.
        List<Obstacle> nearby = obstacles(ship, ship.getHullEnvelope().expandTowards(requested).inflate(SKIN));
        if (nearby.isEmpty()) return requested;
        // Too many neighbors freezes the ship for this call.
        if (nearby.size() > MAX_NEIGHBORS) return Vec3.ZERO;
        NavyBounds start = NavyCollision.vesselBounds(ship);
        Vec3 accepted = Vec3.ZERO;
        Vec3 remaining = requested;
        // At most three contact-and-slide rounds; whatever is left after the third is dropped.
        for (int slide = 0; slide < 3 && remaining.lengthSqr() > 1.0E-10; slide++) {
            // The hull is tested from where the accepted prefix left it, with accepted as the
            // offset of the present shape.
            Hit hit = firstContact(start, nearby, ship.position().add(accepted), remaining, accepted);
            if (hit == null) return accepted.add(remaining);
            // The skin is turned into a fraction of the remaining length and taken off the hit
            // time, never going below zero.
            double fraction = Math.max(0.0, hit.time - SKIN / Math.max(SKIN, remaining.length()));
            accepted = accepted.add(remaining.scale(fraction));
            remaining = remaining.scale(1.0 - fraction);
            // Only the horizontal part of the normal is used for sliding; a purely vertical
            // contact normal ends the motion at the accepted prefix.
            Vec3 normal = new Vec3(hit.normal.x, 0.0, hit.normal.z);
            if (normal.lengthSqr() < 1.0E-10) return accepted;
            normal = normal.normalize();
            // Removes the component pushing into the hull: remaining (1,0,1) against normal
            // (-1,0,0) gives inward -1 and leaves (0,0,1); an inward value of -1.0E-9 or more ends
            // the motion instead.
            double inward = remaining.dot(normal);
            if (inward < -1.0E-9) remaining = remaining.subtract(normal.scale(inward));
            else return accepted;
            // Contacts are logged only after a slide happened, with the touched ship's current
            // frame and the flattened normal.
            if (contacts != null && hit.physical) contacts.add(new Contact(hit.ship.getUUID(), hit.ship.getNavyFrame(), normal));
        }
        return accepted;
    }

    /** First foreign hull whose convex overlap prevents full translation. */
    public static AbstractGalleyEntity blockingShip(AbstractGalleyEntity ship, Vec3 probe) {
        // The probe is swept from the present position; with too many neighbors the first one
        // found is reported as blocking.
        List<Obstacle> nearby = obstacles(ship, ship.getHullEnvelope().expandTowards(probe).inflate(SKIN));
        if (nearby.isEmpty()) return null;
        if (nearby.size() > MAX_NEIGHBORS) return nearby.get(0).ship;
        Hit hit = firstContact(NavyCollision.vesselBounds(ship), nearby, ship.position(), probe, Vec3.ZERO);
        return hit == null ? null : hit.ship;
    }

    /**
     * Returns the earliest contact over all obstacles, or null when the full delta is free. The
     * broad box moves each obstacle's bounds back by offset into the present hull's coordinates,
     * grown by the sweep length plus SKIN, to choose moving parts; each chosen part is then
     * shifted by offset and swept by delta.
     */
    private static Hit firstContact(
            NavyBounds moving,
            List<Obstacle> obstacles,
            Vec3 origin,
            Vec3 delta,
            Vec3 offset
    ) {
        Hit result = null;
        int pairs = 0;
        for (Obstacle obstacle : obstacles) {
            AABB broad = new AABB(
                    obstacle.bounds.minX,
                    obstacle.bounds.minY,
                    obstacle.bounds.minZ,
                    obstacle.bounds.maxX,
                    obstacle.bounds.maxY,
                    obstacle.bounds.maxZ
            ).move(offset.scale(-1.0)).inflate(delta.length() + SKIN);
            for (ShipPart current : moving.queryParts(broad)) {
                ShipPart part = offset.lengthSqr() == 0.0 ? current : current.move(offset);
                for (ShipPart other : obstacle.bounds.queryParts(part.envelope().expandTowards(delta).inflate(SKIN))) {
                    // Over budget, the ship is reported as blocked immediately, with a normal
                    // opposite the motion and physical false.
                    if (++pairs > MAX_PAIRS) return new Hit(0.0, delta.scale(-1.0).normalize(), obstacle.ship, false);
                    ShipPart.Contact contact = part.sweep(other, delta);
                    if (contact == null) continue;
                    // An existing overlap that the motion does not deepen is not a hit.
                    boolean separating = contact.overlapping()
                            && delta.dot(contact.normal()) >= -1.0E-9
                            && part.move(delta).overlapDepth(other) <= part.overlapDepth(other) + 1.0E-7;
                    if (!separating && (result == null || contact.time() < result.time)) {
                        result = new Hit(contact.time(), contact.normal(), obstacle.ship, true);
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when shifting the present hull by offset creates no new part intersection and deepens
     * no existing one by more than 1.0E-7; current is the unshifted part that supplies the earlier
     * overlap.
     */
    private static boolean clearTranslated(
            NavyBounds moving,
            Vec3 offset,
            Vec3 origin,
            List<Obstacle> obstacles
    ) {
        int pairs = 0;
        for (Obstacle obstacle : obstacles) {
            AABB local = new AABB(
                    obstacle.bounds.minX,
                    obstacle.bounds.minY,
                    obstacle.bounds.minZ,
                    obstacle.bounds.maxX,
                    obstacle.bounds.maxY,
                    obstacle.bounds.maxZ
            ).move(offset.scale(-1.0));
            for (ShipPart current : moving.queryParts(local)) {
                AABB envelope = current.envelope().move(offset);
                var candidates = obstacle.bounds.queryParts(envelope);
                if (candidates.isEmpty()) continue;
                ShipPart part = offset.lengthSqr() == 0.0 ? current : current.move(offset);
                for (ShipPart other : candidates) {
                    if (++pairs > MAX_PAIRS) return false;
                    if (part.intersects(other) && (
                            !current.intersects(other) || part.overlapDepth(other) > current.overlapDepth(other) + 1.0E-7
                    )) return false;
                }
            }
        }
        return true;
    }

    /** Reduce only the yaw increment that would sweep a part into new hull interpenetration. */
    public static float clampYaw(AbstractGalleyEntity ship, float requestedYaw) {
        // Works on the wrapped shortest turn, so a request of 350 from 10 is handled as -20
        // degrees.
        float difference = Mth.wrapDegrees(requestedYaw - ship.getYRot());
        if (Math.abs(difference) < 1.0E-5) return requestedYaw;
        double radius = ShipCollisionProfile.get(ship).horizontalRadius();
        // Arc length the hull's outer radius sweeps: radius 10 turning 30 degrees gives 10 x
        // 0.5236 + 0.001 ≈ 5.237.
        double sweepRadius = radius * Math.toRadians(Math.abs(difference)) + SKIN;
        List<Obstacle> nearby = obstacles(ship, ship.getHullEnvelope().inflate(sweepRadius));
        if (nearby.isEmpty()) return requestedYaw;
        if (nearby.size() > MAX_NEIGHBORS) return ship.getYRot();
        NavyBounds start = NavyCollision.vesselBounds(ship);
        // An identity set keeps a part near several obstacles from being tested twice.
        Set<ShipPart> candidates = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Obstacle obstacle : nearby) candidates.addAll(start.queryParts(new AABB(
                obstacle.bounds.minX,
                obstacle.bounds.minY,
                obstacle.bounds.minZ,
                obstacle.bounds.maxX,
                obstacle.bounds.maxY,
                obstacle.bounds.maxZ
        ).inflate(sweepRadius)));
        if (candidates.isEmpty()) return requestedYaw;
        List<ShipPart> local = new ArrayList<>();
        List<ShipPart> previous = new ArrayList<>();
        List<ShipPart> selected = new ArrayList<>(candidates);
        // Sorting by part index keeps local, previous and each swept list aligned, because clear
        // looks up the earlier part by the same position.
        selected.sort(Comparator.comparingInt(start::partIndex));
        for (ShipPart part : selected) {
            int index = start.partIndex(part);
            // The profile's local-space part with the same index, so it can be re-posed at other
            // yaws.
            local.add(ShipCollisionProfile.get(ship).vesselParts().get(index));
            previous.add(part);
        }
        // The reference shape holds only the selected parts, in the same order as swept.
        NavyBounds previousShape = new NavyBounds(start, previous);
        int[] pairs = {0};
        // About one step per 0.1 of arc length, between 1 and 16: radius 2 at 5 degrees gives
        // ceil(1.745) = 2 steps, while radius 10 at 30 degrees hits the cap of 16.
        int steps = Math.min(16, Math.max(1, (int) Math.ceil(Math.toRadians(Math.abs(difference)) * radius / 0.1)));
        float accepted = ship.getYRot();
        for (int i = 1; i <= steps; i++) {
            float yaw = ship.getYRot() + difference * i / steps;
            // Parts are posed at the midpoint between the last accepted yaw and this step, then
            // widened for the angle between them.
            NavyFrame middle = at(ship, ship.position(), (accepted + yaw) * 0.5F);
            List<ShipPart> swept = new ArrayList<>(local.size());
            AABB envelope = null;
            for (ShipPart shape : local) {
                ShipPart part = shape.transform(middle);
                ShipPart expanded = part.sweptEnvelope(Vec3.ZERO, Math.toRadians(yaw - accepted), radius);
                swept.add(expanded);
                envelope = envelope == null ? expanded.envelope() : envelope.minmax(expanded.envelope());
            }
            // The first blocked step ends the search, so the result is the last yaw whose whole
            // sweep was clear.
            if (!clear(new NavyBounds(envelope, swept), nearby, previousShape, pairs)) break;
            accepted = yaw;
            List<ShipPart> actual = new ArrayList<>(local.size());
            // The reference shape moves to the accepted yaw, so later steps measure overlap growth
            // against this pose and not the starting one.
            NavyFrame acceptedFrame = at(ship, ship.position(), yaw);
            for (ShipPart shape : local) actual.add(shape.transform(acceptedFrame));
            previousShape = new NavyBounds(start, actual);
        }
        return accepted;
    }

    /** Accept a synchronized single-ship or convoy movement without new interpenetration. */
    public static boolean acceptsPoses(
            Map<AbstractGalleyEntity, NavyFrame> previousFrames,
            Map<AbstractGalleyEntity, NavyFrame> proposedFrames
    ) {
        // No rigid group, so every neighbor, including other moving ships, is checked.
        return acceptsPoses(previousFrames, proposedFrames, Set.of());
    }

    /** The participants carry the same rigid transform, so their relative stacking is invariant. */
    public static boolean acceptsRigidPoses(
            Map<AbstractGalleyEntity, NavyFrame> previousFrames,
            Map<AbstractGalleyEntity, NavyFrame> proposedFrames
    ) {
        // Ships moving together are not tested against each other, since their relative poses stay
        // the same.
        return acceptsPoses(previousFrames, proposedFrames, proposedFrames.keySet());
    }

    /** A convoy state participates distributively and must not enter fresh boat-to-boat contact. */
    public static boolean acceptsConvoyPose(
            AbstractGalleyEntity ship,
            NavyFrame next,
            Set<AbstractGalleyEntity> convoy
    ) {
        // Only ship moves, from its current frame to next, and it is never tested against other
        // convoy members.
        return acceptsPoses(Map.of(ship, ship.getNavyFrame()), Map.of(ship, next), convoy);
    }

    /**
     * Checks each ship whose frame changes against its neighbors, using swept boxes when rotation
     * changes and an exact translation sweep otherwise. Bounds are computed once per ship and
     * frame through the two identity maps, and one pair budget covers the whole call.
     */
    private static boolean acceptsPoses(
            Map<AbstractGalleyEntity, NavyFrame> previousFrames,
            Map<AbstractGalleyEntity, NavyFrame> proposedFrames,
            Set<AbstractGalleyEntity> rigidGroup
    ) {
        Map<AbstractGalleyEntity, NavyBounds> oldBounds = new IdentityHashMap<>();
        Map<AbstractGalleyEntity, NavyBounds> newBounds = new IdentityHashMap<>();
        int pairs = 0;
        for (var entry : proposedFrames.entrySet()) {
            AbstractGalleyEntity ship = entry.getKey();
            // A ship missing from previousFrames is assumed to start at its current frame.
            NavyFrame before = previousFrames.getOrDefault(ship, ship.getNavyFrame());
            NavyFrame after = entry.getValue();
            // A ship whose frame does not change is not checked from its own side, but it can
            // still be met as another ship's neighbor.
            if (before.equals(after)) continue;
            // The search area joins the hull envelope shifted to the before origin and to the
            // after origin, both measured from the current frame origin.
            AABB area = ship.getHullEnvelope().move(after.origin().subtract(ship.getNavyFrame().origin()))
                    .minmax(ship.getHullEnvelope().move(before.origin().subtract(ship.getNavyFrame().origin())));
            List<AbstractGalleyEntity> nearby = new ArrayList<>(NavyIndex.query(ship.level(), area));
            nearby.removeIf(candidate -> candidate == ship
                    || !candidate.isAlive()
                    || candidate.isSpectator()
                    || rigidGroup.contains(ship) && rigidGroup.contains(candidate));
            if (nearby.size() > MAX_NEIGHBORS) return false;
            if (nearby.isEmpty()) continue;
            NavyBounds old = oldBounds.computeIfAbsent(ship, ignored -> NavyCollision.vesselBounds(ship, before));
            NavyBounds next = newBounds.computeIfAbsent(ship, ignored -> NavyCollision.vesselBounds(ship, after));
            for (AbstractGalleyEntity other : nearby) {
                NavyFrame otherBefore = previousFrames.getOrDefault(other, other.getNavyFrame());
                NavyFrame otherAfter = proposedFrames.getOrDefault(other, other.getNavyFrame());
                // A pair where both ships move is handled once, from the side with the smaller
                // UUID; a stationary neighbor is always checked.
                if (proposedFrames.containsKey(other)
                        && !otherBefore.equals(otherAfter)
                        && ship.getUUID().compareTo(other.getUUID()) > 0) continue;
                NavyBounds oldOther = oldBounds.computeIfAbsent(other, ignored -> NavyCollision.vesselBounds(other, otherBefore));
                NavyBounds nextOther = newBounds.computeIfAbsent(other, ignored -> NavyCollision.vesselBounds(other, otherAfter));
                // Worst-case distance any point of each hull covers, used to widen both the broad
                // box and the swept parts.
                double ownTravel = travelBound(ship, before, after);
                double otherTravel = travelBound(other, otherBefore, otherAfter);
                AABB broad = new AABB(
                        nextOther.minX,
                        nextOther.minY,
                        nextOther.minZ,
                        nextOther.maxX,
                        nextOther.maxY,
                        nextOther.maxZ
                ).inflate(ownTravel + otherTravel);
                for (ShipPart part : next.queryParts(broad)) {
                    int index = next.partIndex(part);
                    ShipPart swept = swept(ShipCollisionProfile.get(ship).vesselParts().get(index), before, after, ownTravel);
                    for (ShipPart target : nextOther.queryParts(swept.envelope().inflate(otherTravel))) {
                        if (++pairs > MAX_PAIRS) return false;
                        int targetIndex = nextOther.partIndex(target);
                        // With no change of rotation on either side, an exact sweep of the old
                        // parts along the relative translation replaces the swept-box test.
                        if (sameRotation(before, after) && sameRotation(otherBefore, otherAfter)) {
                            Vec3 relative = after.origin().subtract(before.origin())
                                    .subtract(otherAfter.origin().subtract(otherBefore.origin()));
                            if (!permitsTranslation(old.parts().get(index), oldOther.parts().get(targetIndex), relative)) return false;
                            continue;
                        }
                        // With rotation, both parts become conservative swept boxes; if they meet,
                        // the pair must already overlap and not be deeper at the new poses.
                        ShipPart targetSwept = swept(ShipCollisionProfile.get(other)
                                .vesselParts().get(targetIndex), otherBefore, otherAfter, otherTravel);
                        if (!swept.intersects(targetSwept)) continue;
                        double oldDepth = old.parts().get(index).overlapDepth(oldOther.parts().get(targetIndex));
                        // A meeting with no prior overlap, or an overlap deeper by more than
                        // 1.0E-7, rejects the whole set of poses.
                        if (oldDepth <= 1.0E-7 || part.overlapDepth(target) > oldDepth + 1.0E-7) return false;
                    }
                }
            }
        }
        return true;
    }

    /** A rigid translation may separate convex shapes, but must not increase their intersection. */
    static boolean permitsTranslation(ShipPart before, ShipPart obstacle, Vec3 delta) {
        ShipPart.Contact contact = before.sweep(obstacle, delta);
        return contact == null || !contact.overlapping() && contact.time() >= 0.9999999
                || contact.overlapping()
                && delta.dot(contact.normal()) >= -1.0E-9
                && before.move(delta).overlapDepth(obstacle) <= before.overlapDepth(obstacle) + 1.0E-7;
    }

    /**
     * Rotation is treated as unchanged when all three frame axes match within a squared distance
     * of 1.0E-16.
     */
    private static boolean sameRotation(NavyFrame first, NavyFrame second) {
        return first.x().distanceToSqr(second.x()) < 1.0E-16
                && first.y().distanceToSqr(second.y()) < 1.0E-16
                && first.z().distanceToSqr(second.z()) < 1.0E-16;
    }

    /**
     * Bounds how far any hull point may move: origin distance plus rotation distance times the
     * hull's reach. A horizontal radius of 6 with minY -2 and maxY 3 gives a reach of hypot(6, 3)
     * ≈ 6.71.
     */
    private static double travelBound(AbstractGalleyEntity ship, NavyFrame from, NavyFrame to) {
        ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
        double radius = Math.hypot(
                profile.horizontalRadius(),
                Math.max(Math.abs(profile.minY()), Math.abs(profile.maxY()))
        );
        return from.origin().distanceTo(to.origin()) + from.rotationDistance(to) * radius;
    }

    /**
     * Encloses a part's motion in one oriented box at the midpoint frame. A translation of (2,0,0)
     * along the box's x axis with travel 3 gives rotation = (3 - 2) x 0.5 = 0.5, so the x
     * half-extent grows by 1 + 0.5 and the others by 0.5.
     */
    private static ShipPart swept(ShipPart local, NavyFrame from, NavyFrame to, double travel) {
        if (travel < 1.0E-10) return local.transform(to);
        ShipPart middle = local.transform(from.interpolate(to, 0.5));
        Vec3 translation = to.origin().subtract(from.origin());
        double rotation = Math.max(0.0, travel - translation.length()) * 0.5;
        return new ShipPart(
                middle.center(),
                middle.half().add(
                        Math.abs(translation.dot(middle.x())) * 0.5 + rotation,
                        Math.abs(translation.dot(middle.y())) * 0.5 + rotation,
                        Math.abs(translation.dot(middle.z())) * 0.5 + rotation
                ),
                middle.x(),
                middle.y(),
                middle.z()
        );
    }

    /**
     * pairs is a one-element array so the budget carries across all yaw steps of one clampYaw
     * call. With no previous shape, any intersection fails; otherwise the part at the same index
     * in previous supplies the earlier overlap that may persist.
     */
    private static boolean clear(NavyBounds shape, List<Obstacle> obstacles, NavyBounds previous, int[] pairs) {
        for (Obstacle obstacle : obstacles) for (int index = 0; index < shape.parts().size(); index++) {
            ShipPart part = shape.parts().get(index);
            // A part whose envelope misses an obstacle's whole bounds needs no narrow test.
            if (!part.envelope().intersects(obstacle.bounds)) continue;
            for (ShipPart other : obstacle.bounds.queryParts(part.envelope())) {
                if (++pairs[0] > MAX_PAIRS) return false;
                if (!part.intersects(other)) continue;
                if (previous == null) return false;
                ShipPart before = previous.parts().get(index);
                if (!before.intersects(other) || part.overlapDepth(other) > before.overlapDepth(other) + 1.0E-7) {
                    return false;
                }
            }
        }
        return true;
    }
}
