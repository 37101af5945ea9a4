/*
 * Computes collision volumes for galley ships and resolves entity movement against them. A ship's
 * volume starts from the local parts in its collision profile, placed by its current frame, and
 * bridge surfaces from its connections are unioned in. Weak-keyed per-ship caches hold each result
 * along with the frame, profile and bridge poses it was built from, and the result is rebuilt when
 * any of these differ. Movement helpers collect shapes and pass them to NavyContacts.move or
 * Entity.collideBoundingBox, while without(...) names ships that collision queries on the current
 * thread should skip.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.Rotations;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

public final class NavyCollision {
    // Ships skipped by collision queries on the current thread while inside without(...).
    private static final ThreadLocal<List<AbstractGalleyEntity>> IGNORED = new ThreadLocal<>();
    /**
     * Local, untransformed bounds keyed by the identity of the part list, so only the same list
     * instance reuses an entry; an equal but distinct list builds a new one.
     */
    private static final Map<List<ShipPart>, NavyBounds> LOCAL_GEOMETRY =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Hull bounds per ship, with weak keys so entries go when the ship does. An entry is reused
     * only while the frame is equal and the profile is the same instance.
     */
    private static final Map<AbstractGalleyEntity, CachedBounds> BOUNDS = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap()
    );
    /**
     * Deck-part bounds per ship, filled by classifiedBounds for the ship's current frame only.
     */
    private static final Map<AbstractGalleyEntity, CachedBounds> DECKS = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap()
    );
    /**
     * Vessel-part bounds per ship, kept under the same rules as the deck cache.
     */
    private static final Map<AbstractGalleyEntity, CachedBounds> VESSELS = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap()
    );
    /**
     * Corridor volumes built around one bridge floor part, computed once per part key.
     */
    private static final Map<ShipPart, NavyBounds> PASSAGE_VOLUMES = Collections.synchronizedMap(new WeakHashMap<>());

    private NavyCollision() {
    }

    /**
     * True only for a Player who is in creative mode and has the flying ability switched on.
     */
    public static boolean isCreativeFlying(Entity entity) {
        return entity instanceof Player player && player.isCreative() && player.getAbilities().flying;
    }

    /**
     * Symmetric: true when either side is a galley and the other is a creative-flying player.
     */
    public static boolean ignoresShipCollision(Entity first, Entity second) {
        return first instanceof AbstractGalleyEntity && isCreativeFlying(second) || second instanceof AbstractGalleyEntity && isCreativeFlying(first);
    }

    /**
     * Hull plus the walking bounds of bridges this ship owns, meaning edges whose from end is this
     * ship and which have a span. The cache key holds this ship's frame, its profile and every
     * bridge's far-end frame, so moving a connected ship also rebuilds the result. A dead ship
     * collects no poses and gets the plain hull.
     */
    public static NavyBounds preciseBounds(AbstractGalleyEntity ship) {
        if (ship.getNavyConnections().isEmpty()) return hullBounds(ship);

        List<BridgePose> poses = new ArrayList<>();
        if (ship.isAlive()) for (NavyConnection edge : ship.getNavyConnections()) {
            if (!edge.from().equals(ship.getUUID()) || !edge.hasSpan()) continue;
            AbstractGalleyEntity other = NavyIndex.get(ship.level(), edge.to());
            // Shore edges need no target ship and use the world frame; ship edges need a live
            // target.
            if (!edge.shore() && (other == null || !other.isAlive())) continue;
            poses.add(new BridgePose(edge, edge.shore() ? NavyFrame.WORLD : other.getNavyFrame()));
        }
        if (poses.isEmpty()) return hullBounds(ship);
        // The poses are copied so the key stays fixed after this method returns.
        PreciseKey key = new PreciseKey(ship.getNavyFrame(), ShipCollisionProfile.get(ship), List.copyOf(poses));
        CachedPrecise cached = PRECISE.get(ship);
        if (cached != null && cached.key.equals(key)) return cached.bounds;

        NavyBounds hull = hullBounds(ship);
        List<NavyBounds> pieces = new ArrayList<>();
        pieces.add(hull);
        for (BridgePose pose : poses) {
            NavySurface bridge = NavyConnections.bridge(ship, pose.edge, key.frame, pose.other);
            // A connection that yields no bridge surface adds nothing to the union.
            if (bridge == null) continue;
            pieces.add(bridge.walkingBounds());
        }
        NavyBounds result = NavyBounds.union(pieces);
        PRECISE.put(ship, new CachedPrecise(key, result));
        return result;
    }

    /**
     * Falls back to preciseBounds unless a bridge is selected and this ship is its owner.
     * Otherwise it rebuilds every owned bridge, without the span check, and leaves the selected
     * shore bridge out. This result is never cached.
     */
    public static NavyBounds shoreJoinBounds(AbstractGalleyEntity ship, UUID selectedOwner, @Nullable UUID selectedBridge) {
        if (selectedBridge == null || !ship.getUUID().equals(selectedOwner)) return preciseBounds(ship);
        List<BridgeBounds> bridges = new ArrayList<>();
        if (ship.isAlive()) for (NavyConnection edge : ship.getNavyConnections()) {
            if (!edge.from().equals(ship.getUUID())) continue;
            AbstractGalleyEntity other = NavyIndex.get(ship.level(), edge.to());
            if (!edge.shore() && (other == null || !other.isAlive())) continue;
            NavySurface bridge = NavyConnections.bridge(
                    ship, edge, ship.getNavyFrame(), edge.shore() ? NavyFrame.WORLD : other.getNavyFrame()
            );
            if (bridge != null) bridges.add(new BridgeBounds(edge, bridge.walkingBounds()));
        }
        return shoreJoinBounds(ship.getUUID(), hullBounds(ship), bridges, selectedOwner, selectedBridge);
    }

    record BridgeBounds(NavyConnection edge, NavyBounds walking) {}

    /**
     * For example, with two shore bridges A and B on ship S, selectedOwner S and selectedBridge B,
     * the result is hull ∪ A. With selectedOwner set to another ship, both bridges are kept.
     */
    static NavyBounds shoreJoinBounds(UUID ship, NavyBounds hull, List<BridgeBounds> bridges, UUID selectedOwner, @Nullable UUID selectedBridge) {
        List<NavyBounds> pieces = new ArrayList<>();
        pieces.add(hull);
        for (BridgeBounds bridge : bridges) {
            NavyConnection edge = bridge.edge;
            // The selected shore bridge of this ship is left out.
            if (ship.equals(selectedOwner) && edge.from().equals(ship)
                    && edge.shore() && edge.id().equals(selectedBridge)) continue;
            pieces.add(bridge.walking);
        }
        return NavyBounds.union(pieces);
    }

    /**
     * The frame is compared with equals and the profile by reference, so a new profile instance
     * always forces a rebuild.
     */
    public static NavyBounds hullBounds(AbstractGalleyEntity ship) {
        NavyFrame frame = ship.getNavyFrame();
        ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
        CachedBounds previous = BOUNDS.get(ship);
        if (previous != null && previous.frame.equals(frame) && previous.profile == profile) return previous.bounds;
        NavyBounds bounds = at(ship, frame);
        BOUNDS.put(ship, new CachedBounds(frame, profile, bounds));
        return bounds;
    }

    public static NavyBounds deckBounds(AbstractGalleyEntity ship) {
        return deckBounds(ship, ship.getNavyFrame());
    }

    public static NavyBounds deckBounds(AbstractGalleyEntity ship, NavyFrame frame) {
        return classifiedBounds(ship, frame, DECKS, true);
    }

    public static NavyBounds vesselBounds(AbstractGalleyEntity ship) {
        return classifiedBounds(ship, ship.getNavyFrame(), VESSELS, false);
    }

    public static NavyBounds vesselBounds(AbstractGalleyEntity ship, NavyFrame frame) {
        return classifiedBounds(ship, frame, VESSELS, false);
    }

    /**
     * The deck flag picks deckParts, otherwise vesselParts. A frame other than the ship's current
     * one is computed but not stored, so probing a hypothetical pose never evicts the cached
     * current result.
     */
    private static NavyBounds classifiedBounds(
            AbstractGalleyEntity ship,
            NavyFrame frame,
            Map<AbstractGalleyEntity, CachedBounds> cache,
            boolean deck
    ) {
        ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
        CachedBounds previous = cache.get(ship);
        if (previous != null && previous.frame.equals(frame) && previous.profile == profile) return previous.bounds;
        NavyBounds result = transform(deck ? profile.deckParts() : profile.vesselParts(), frame);
        // Only the ship's current frame is cached.
        if (frame.equals(ship.getNavyFrame())) cache.put(ship, new CachedBounds(frame, profile, result));
        return result;
    }

    /**
     * Local geometry is built once per list instance and then transformed by the frame on every
     * call.
     */
    private static NavyBounds transform(List<ShipPart> localParts, NavyFrame frame) {
        return LOCAL_GEOMETRY.computeIfAbsent(localParts, NavyBounds::ofParts).transform(frame);
    }

    public static NavyBounds floorBounds(NavySurface surface) {
        return surface.walkingBounds();
    }

    /**
     * Checks every connection touching the ship, whichever end it is on, using the ship's current
     * frame.
     */
    public static boolean inBoardingCorridor(AbstractGalleyEntity ship, AABB query) {
        return inBoardingCorridor(ship, ship.getNavyFrame(), query);
    }

    private static boolean inBoardingCorridor(AbstractGalleyEntity ship, NavyFrame frame, AABB query) {
        return inBoardingCorridor(ship, frame, query, false);
    }

    /**
     * With legacyOnly set, an edge counts only if its fromPoint is within 0.1 blocks (squared
     * distance 1e-2) of the landing that ShipDeckGeometry gives for it on the from ship.
     */
    private static boolean inBoardingCorridor(
            AbstractGalleyEntity ship,
            NavyFrame frame,
            AABB query,
            boolean legacyOnly
    ) {
        for (NavyConnection edge : ship.getNavyConnections()) {
            AbstractGalleyEntity from = NavyIndex.get(ship.level(), edge.from());
            AbstractGalleyEntity to = NavyIndex.get(ship.level(), edge.to());
            // A missing from ship always skips the edge. A missing to ship skips it only for
            // ship-to-ship edges, since shore edges have no to ship.
            if (from == null || to == null && !edge.shore()) continue;
            if (legacyOnly && ShipDeckGeometry.landing(from, edge.fromPoint()).distanceToSqr(edge.fromPoint()) > 1e-2) {
                continue;
            }
            // The queried ship is placed at the given frame, while every other ship uses its
            // current frame.
            NavyFrame fromFrame = from == ship ? frame : from.getNavyFrame();
            NavyFrame toFrame = edge.shore() ? NavyFrame.WORLD : to == ship ? frame : to.getNavyFrame();
            NavySurface bridge = NavyConnections.bridge(from, edge, fromFrame, toFrame);
            if (bridge != null && bridge.walkingBounds().parts().stream().anyMatch(part -> inBoardingCorridor(part, query))) {
                return true;
            }
        }
        return false;
    }

    // Tests the query against the walkable volume above a bridge floor part and its two landings.
    static boolean inBoardingCorridor(ShipPart floor, AABB query) {
        // Three boxes are built. The first sits over the floor: it is raised 1.1 with half-height
        // 2.2, so it spans from top−1.1 to top+3.3. It is widened by 0.65 on each side, lengthened
        // by 1.35 at each end and aligned with the part's axes. The other two are upright boxes at
        // each end, aligned with world up and the part's yaw-only forward direction.
        return PASSAGE_VOLUMES.computeIfAbsent(floor, part -> {
            Vec3 top = part.center().add(part.y().scale(part.half().y));
            Vec3 up = new Vec3(0, 1, 0);
            Vec3 forward = new Vec3(part.z().x, 0, part.z().z).normalize();
            List<ShipPart> volumes = new ArrayList<>();
            volumes.add(new ShipPart(
                    top.add(part.y().scale(1.1)),
                    new Vec3(part.half().x + 0.65, 2.2, part.half().z + 1.35),
                    part.x(), part.y(), part.z()
            ));
            for (int end : new int[]{-1, 1}) {
                // The landing sits 0.03 inside the part's end; for example, half.z 3 puts the
                // landings at ±2.97 along the part's z. Math.max keeps the offset non-negative for
                // parts shorter than 0.06.
                Vec3 landing = top.add(part.z().scale(end * Math.max(0, part.half().z - 0.03)));
                volumes.add(new ShipPart(
                        landing.add(0, 1.1, 0),
                        new Vec3(part.half().x + 0.65, 2.2, 2),
                        up.cross(forward), up, forward
                ));
            }
            return NavyBounds.ofParts(volumes);
        }).intersects(query);
    }

    public static NavyBounds personnelBounds(AbstractGalleyEntity ship, AABB query) {
        return personnelBounds(ship, ship.getNavyFrame(), query);
    }

    public static NavyBounds personnelBounds(Entity body, AbstractGalleyEntity ship, AABB query) {
        return personnelBounds(body, ship, ship.getNavyFrame(), query);
    }

    public static NavyBounds personnelBounds(Entity body, AbstractGalleyEntity ship, NavyFrame frame, AABB query) {
        // NavyShoreHandoff decides which of the ship's bridges this body should ignore, if any.
        return personnelBounds(ship, frame, query, NavyShoreHandoff.ignoredBridge(body, ship));
    }

    public static NavyBounds personnelBounds(AbstractGalleyEntity ship, NavyFrame frame, AABB query) {
        return personnelBounds(ship, frame, query, null);
    }

    /**
     * deckOnly is set when the query lies in a legacy boarding corridor. The fast path returns
     * preciseBounds when no bridge is ignored, deckOnly is false and the frame is current.
     * Otherwise the base is the deck parts (deckOnly) or all profile parts, plus the floors of
     * owned bridges other than the ignored one.
     */
    private static NavyBounds personnelBounds(
            AbstractGalleyEntity ship,
            NavyFrame frame,
            AABB query,
            @Nullable UUID ignoredBridge
    ) {
        boolean deckOnly = inBoardingCorridor(ship, frame, query, true);
        if (ignoredBridge == null && !deckOnly && frame.equals(ship.getNavyFrame())) return preciseBounds(ship);
        List<BridgePose> poses = new ArrayList<>();
        for (NavyConnection edge : ship.getNavyConnections()) {
            if (!edge.from().equals(ship.getUUID()) || !edge.hasSpan()) continue;
            AbstractGalleyEntity other = NavyIndex.get(ship.level(), edge.to());
            // Unlike preciseBounds, a target ship is dropped here only when it is missing, not
            // when it is dead.
            if (!edge.shore() && other == null) continue;
            poses.add(new BridgePose(edge, edge.shore() ? NavyFrame.WORLD : other.getNavyFrame()));
        }
        PreciseKey key = new PreciseKey(frame, ShipCollisionProfile.get(ship), List.copyOf(poses));
        // The PASSAGES cache is read and written only for the deck-only case with no ignored
        // bridge, and written only at the current frame.
        CachedPrecise cached = deckOnly && ignoredBridge == null ? PASSAGES.get(ship) : null;
        if (cached != null && cached.key.equals(key)) return cached.bounds;
        NavyBounds base = deckOnly ? deckBounds(ship, frame) : at(ship, frame);
        List<NavyBounds> pieces = new ArrayList<>();
        pieces.add(base);
        for (NavyConnection edge : ship.getNavyConnections()) {
            if (!edge.from().equals(ship.getUUID()) || edge.id().equals(ignoredBridge)) continue;
            AbstractGalleyEntity other = NavyIndex.get(ship.level(), edge.to());
            if (other == null && !edge.shore()) continue;
            NavySurface bridge = NavyConnections.bridge(ship, edge, frame, edge.shore() ? NavyFrame.WORLD : other.getNavyFrame());
            if (bridge != null) pieces.add(floorBounds(bridge));
        }
        NavyBounds result = NavyBounds.union(pieces);
        if (ignoredBridge == null && deckOnly && frame.equals(ship.getNavyFrame())) PASSAGES.put(ship, new CachedPrecise(key, result));
        return result;
    }

    /**
     * The frame origin is moved down by the draft and up by the rocking X value. The rocking Y and
     * Z values are passed as the frame's remaining angles.
     */
    public static NavyBounds at(AbstractGalleyEntity ship, Vec3 position, float yaw, AABB envelope) {
        Rotations rocking = ship.getNavyRocking();
        return at(ship, NavyFrame.ship(position.add(0, -ship.getDraft() + rocking.getX(), 0), yaw, rocking.getY(), rocking.getZ()));
    }

    public static NavyBounds at(AbstractGalleyEntity ship, NavyFrame frame) {
        return transform(ShipCollisionProfile.get(ship).parts(), frame);
    }

    public static void refresh(AbstractGalleyEntity ship) {
        NavyIndex.update(ship);
    }

    /**
     * True only inside without(...) on this thread when the list contains other; the list's
     * contains decides the match.
     */
    public static boolean ignored(Entity other) {
        return IGNORED.get() != null && IGNORED.get().contains(other);
    }

    public static <T> T without(AbstractGalleyEntity ship, Supplier<T> action) {
        return without(List.of(ship), action);
    }

    /**
     * A nested call replaces the ignored list rather than adding to it. The outer list is restored
     * in finally, even if the action throws, and the thread-local is cleared when there was no
     * outer list.
     */
    public static <T> T without(List<AbstractGalleyEntity> ships, Supplier<T> action) {
        List<AbstractGalleyEntity> previous = IGNORED.get();
        IGNORED.set(ships);
        try {
            return action.get();
        } finally {
            if (previous == null) IGNORED.remove(); else IGNORED.set(previous);
        }
    }

    public static Vec3 externalMovement(Entity entity, AbstractGalleyEntity ship, Vec3 from, Vec3 movement) {
        return externalMovement(entity, List.of(ship), from, movement);
    }

    /**
     * The entity's box is moved to from, the entity collisions along the swept box are gathered
     * while the listed ships are ignored, and the move is clipped by Entity.collideBoundingBox.
     */
    public static Vec3 externalMovement(Entity entity, List<AbstractGalleyEntity> ships, Vec3 from, Vec3 movement) {
        AABB body = entity.getBoundingBox().move(from.subtract(entity.position()));
        return without(ships, () -> {
            List<VoxelShape> shapes = entity.level().getEntityCollisions(
                    entity,
                    body.expandTowards(movement)
            );
            return Entity.collideBoundingBox(entity, movement, body, entity.level(), shapes);
        });
    }

    /**
     * Same as externalMovement, but the shapes come from NavyEntityCollision.collect with the
     * caller's filter over a query box inflated by 1e-7.
     */
    public static Vec3 previewExternalMovement(
            Entity entity,
            List<AbstractGalleyEntity> ships,
            Vec3 from,
            Vec3 movement,
            Predicate<Entity> filter
    ) {
        AABB body = entity.getBoundingBox().move(from.subtract(entity.position()));
        return without(ships, () -> {
            List<VoxelShape> shapes = NavyEntityCollision.collect(
                    entity.level(), entity, body.expandTowards(movement).inflate(1.0e-7), filter
            );
            return Entity.collideBoundingBox(entity, movement, body, entity.level(), shapes);
        });
    }

    /**
     * A move that would leave the world border is cancelled completely. Otherwise only galley
     * shapes are collected, apart from those in ships, which are skipped while inside
     * without(...).
     */
    public static Vec3 carriedMovement(Entity entity, List<AbstractGalleyEntity> ships, Vec3 from, Vec3 movement) {
        AABB body = entity.getBoundingBox().move(from.subtract(entity.position()));
        if (!entity.level().getWorldBorder().isWithinBounds(body.move(movement))) return Vec3.ZERO;
        return without(ships, () -> {
            List<VoxelShape> shapes = NavyEntityCollision.collect(
                    entity.level(), entity, body.expandTowards(movement).inflate(1.0e-7),
                    other -> other instanceof AbstractGalleyEntity
            );
            // Vertical first, then the larger horizontal axis, then the other one.
            AABB at = body;
            double y = Shapes.collide(Direction.Axis.Y, at, shapes, movement.y);
            at = at.move(0, y, 0);
            // For example, movement (0.3, 0, −0.5) gives |x| < |z|, so z is resolved first; on a
            // tie x goes first.
            boolean zFirst = Math.abs(movement.x) < Math.abs(movement.z);
            Direction.Axis first = zFirst ? Direction.Axis.Z : Direction.Axis.X;
            Direction.Axis second = zFirst ? Direction.Axis.X : Direction.Axis.Z;
            double firstMove = Shapes.collide(first, at, shapes, zFirst ? movement.z : movement.x);
            at = at.move(zFirst ? 0 : firstMove, 0, zFirst ? firstMove : 0);
            double secondMove = Shapes.collide(second, at, shapes, zFirst ? movement.x : movement.z);
            return new Vec3(zFirst ? secondMove : firstMove, y, zFirst ? firstMove : secondMove);
        });
    }

    /**
     * For example, ground found at 64.03 under a body with minY 64.0 differs by 0.03, which is
     * within 0.06, so it supports. An infinite height (no ground found) never supports.
     */
    public static boolean supports(NavyBounds shape, AABB body) {
        double y = NavyContacts.groundHeight(List.of(shape), body, 0.025, 0.06);
        return Double.isFinite(y) && Math.abs(y - body.minY) <= 0.06;
    }

    public static boolean intersects(NavyBounds shape, AABB body) {
        // Shrinking by 1e-5 keeps faces that only touch from counting as overlap.
        return shape.intersects(body.deflate(1.0e-5));
    }

    /**
     * A non-deck surface gives its own floor. A deck gives the personnel bounds at the deck's
     * frame plus incoming bridges whose floor meets the body box stretched 2 up and down. The list
     * is created only when such a bridge exists, so the common case skips the union.
     */
    public static NavyBounds supportBounds(NavySurface surface, AABB body) {
        if (!surface.isDeck()) return floorBounds(surface);
        AbstractGalleyEntity ship = surface.owner();
        NavyBounds base = personnelBounds(ship, surface.frame(), body);
        List<NavyBounds> pieces = null;
        // Bridges from other ships that land on this deck near the body.
        for (NavyConnection edge : ship.getNavyConnections()) {
            if (!edge.to().equals(ship.getUUID())) continue;
            AbstractGalleyEntity from = NavyIndex.get(ship.level(), edge.from());
            if (from == null) continue;
            // The incoming bridge uses the source ship's current frame, with the target end placed
            // at this surface's frame.
            NavySurface bridge = NavyConnections.bridge(from, edge, from.getNavyFrame(), surface.frame());
            if (bridge != null && floorBounds(bridge).intersects(body.inflate(0.0, 2.0, 0.0))) {
                if (pieces == null) {
                    pieces = new ArrayList<>();
                    pieces.add(base);
                }
                pieces.add(floorBounds(bridge));
            }
        }
        return pieces == null ? base : NavyBounds.union(pieces);
    }

    /**
     * Outside a legacy corridor this gives the whole hull, taken from the cache at the current
     * frame or computed otherwise. Inside one it gives only the deck parts.
     */
    public static NavyBounds attachmentBounds(NavySurface surface, AABB body) {
        if (!surface.isDeck()) return floorBounds(surface);
        AbstractGalleyEntity ship = surface.owner();
        if (!inBoardingCorridor(ship, surface.frame(), body, true)) {
            return surface.frame().equals(ship.getNavyFrame()) ? hullBounds(ship) : at(ship, surface.frame());
        }
        return deckBounds(ship, surface.frame());
    }

    public static double stepHeight(Entity body) {
        return body.maxUpStep();
    }

    /**
     * Returns the ordinary result for creative flyers, riding entities, when no non-ignored ship
     * lies near, or when no ship's personnel bounds meet the query. The query is inflated 0.4
     * horizontally and step height plus 0.4 vertically.
     */
    public static Vec3 stepMovement(Entity body, Vec3 wanted, Vec3 ordinary) {
        if (isCreativeFlying(body)) return ordinary;
        AABB query = body.getBoundingBox().expandTowards(wanted).inflate(0.4, stepHeight(body) + 0.4, 0.4);
        List<AbstractGalleyEntity> ships = NavyIndex.query(body.level(), query)
                .stream().filter(ship -> !ignored(ship)).toList();
        if (ships.isEmpty() || body.isPassenger()) return ordinary;
        if (ships.stream().noneMatch(ship -> personnelBounds(body, ship, query).intersects(query))) return ordinary;
        return characterMovement(body, ships, wanted, true);
    }

    /**
     * Unlike stepMovement, this neither drops ignored ships nor checks for passengers or
     * intersection.
     */
    public static Vec3 previewMovement(Entity body, Vec3 wanted) {
        List<AbstractGalleyEntity> ships = NavyIndex.query(body.level(), body.getBoundingBox()
                .expandTowards(wanted).inflate(0.4, stepHeight(body) + 0.4, 0.4));
        return characterMovement(body, ships, wanted, true);
    }

    /**
     * Creative flyers collide only with the world. Otherwise NavyContacts.move resolves against
     * the ships, and its callback maps the trial box's offset back to an entity position before
     * running externalMovement.
     */
    private static Vec3 characterMovement(Entity body, List<AbstractGalleyEntity> ships, Vec3 wanted, boolean stepping) {
        if (isCreativeFlying(body)) {
            return externalMovement(body, ships, body.position(), wanted);
        }
        AABB bounds = body.getBoundingBox();
        AABB query = bounds.expandTowards(wanted).inflate(0.4, stepHeight(body) + 0.4, 0.4);
        List<NavyBounds> shapes = ships.stream().map(ship -> personnelBounds(body, ship, query)).toList();
        return NavyContacts.move(shapes, bounds, wanted, stepHeight(body), stepping,
                (at, movement) -> externalMovement(body, ships, body.position().add(at.minX - bounds.minX, at.minY - bounds.minY, at.minZ - bounds.minZ), movement));
    }

    /**
     * The direct path is tried only when the vertical change is within the step range; with step
     * height 0.6 that is −1.05 to 0.65. A failure falls back to a full collision move.
     */
    public static Vec3 reconcileMovement(Entity body, Vec3 target) {
        Vec3 from = body.position();
        Vec3 delta = target.subtract(from);
        // Accept the direct move when a lift, a horizontal shift and a settle all pass without hitting anything.
        if (delta.y <= stepHeight(body) + 0.05 && delta.y >= -Math.max(1, stepHeight(body)) - 0.05) {
            // The extra 2e-5 lifts the horizontal pass just off a floor at the higher of the two
            // heights.
            double top = Math.max(from.y, target.y) + 2.0e-5;
            Vec3 lift = new Vec3(0, top - from.y, 0);
            Vec3 across = new Vec3(delta.x, 0, delta.z);
            Vec3 settle = new Vec3(0, target.y - top, 0);
            if (externalMovement(body, List.of(), from, lift).distanceToSqr(lift) < 1.0e-10
                    && externalMovement(body, List.of(), from.add(lift), across).distanceToSqr(across) < 1.0e-10
                    && externalMovement(body, List.of(), from.add(lift).add(across), settle).distanceToSqr(settle) < 1.0e-10
                    && body.level().noCollision(body, body.getBoundingBox().move(delta).deflate(1.0e-5))) {
                return delta;
            }
        }
        // Ships are looked up around the swept box inflated by 0.4. With none, the move is a plain
        // world collision; otherwise it is a ship-aware move without stepping.
        List<AbstractGalleyEntity> ships = NavyIndex.query(body.level(), body.getBoundingBox().expandTowards(delta).inflate(0.4));
        return ships.isEmpty() ? externalMovement(body, List.of(), from, delta) : characterMovement(body, ships, delta, false);
    }

    private record CachedBounds(NavyFrame frame, ShipCollisionProfile profile, NavyBounds bounds) {}
    private record BridgePose(NavyConnection edge, NavyFrame other) {}
    /**
     * Record equality compares frame, profile and the full list of bridge poses in order.
     */
    private record PreciseKey(NavyFrame frame, ShipCollisionProfile profile, List<BridgePose> bridges) {}
    private record CachedPrecise(PreciseKey key, NavyBounds bounds) {}
    /**
     * preciseBounds results per ship, reused while the PreciseKey is equal.
     */
    private static final Map<AbstractGalleyEntity, CachedPrecise> PRECISE = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap());
    /**
     * Deck-only personnel bounds per ship, with the same key rules.
     */
    private static final Map<AbstractGalleyEntity, CachedPrecise> PASSAGES = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap());
}
