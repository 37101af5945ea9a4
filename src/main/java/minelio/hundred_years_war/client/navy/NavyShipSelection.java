/*
 * Client-side picking and ray geometry for galleys and for entities riding them. Ships are tested
 * in their own local frame: clip moves both ray ends into ship space with the NavyFrame at the
 * partial tick, rejects the ray early against the merged part envelope, runs the exact part clip
 * only when needed, and maps the hit back to world space. Two synchronized static maps hold shared
 * state: world bounds per ship, keyed weakly so ships dropped elsewhere can be collected, and
 * local envelopes per collision profile, keyed by identity. candidates and pick find ships through
 * NavyIndex as well as through the level's entity list, and pick only accepts hits in front of the
 * first block collider.
 */
package minelio.hundred_years_war.client.navy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.gate.GateBounds;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityMotion;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;

public final class NavyShipSelection {
    /**
     * Stores the frame and profile that the bounds were built for, so bounds() can tell when the
     * cached value is stale.
     */
    private record Cached(NavyFrame frame, ShipCollisionProfile profile, NavyBounds bounds) { }
    private static final Map<AbstractGalleyEntity, Cached> CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Keys are compared by reference, so two equal but distinct profile objects each get their own
     * envelope.
     */
    private static final Map<ShipCollisionProfile, NavyBounds> LOCAL = Collections.synchronizedMap(new IdentityHashMap<>());

    private NavyShipSelection() { }

    // Ship-local bounds covering every part of the collision profile, cached per profile.
    private static NavyBounds localBounds(ShipCollisionProfile profile) {
        // The profile must have at least one part, because the first part's envelope seeds the
        // union.
        return LOCAL.computeIfAbsent(profile, value -> {
            AABB envelope = value.parts().get(0).envelope();
            // minmax widens the box to cover each part; for example, parts spanning x -3..1 and
            // -1..4 give -3..4.
            for (ShipPart part : value.parts()) envelope = envelope.minmax(part.envelope());
            return new NavyBounds(envelope, value.parts());
        });
    }

    // Ships are clipped in ship-local space; the cheap envelope test skips the exact part test when the
    // ray misses the hull entirely.
    public static Optional<Vec3> clip(Entity entity, Vec3 start, Vec3 end, float partialTick, double grow) {
        if (entity instanceof AbstractGalleyEntity ship) {
            NavyFrame frame = ship.getNavyFrame(partialTick);
            NavyBounds local = localBounds(ShipCollisionProfile.get(ship));
            Vec3 localStart = frame.local(start);
            Vec3 localEnd = frame.local(end);
            // A plain AABB with the same extents, so this test is an ordinary box clip and does
            // not use NavyBounds' own clip.
            AABB cheap = new AABB(local.minX, local.minY, local.minZ,
                    local.maxX, local.maxY, local.maxZ);
            // A ray that starts inside the envelope, or that crosses it, goes on to the exact part
            // test; the hit is turned back into world space with the same frame.
            if (cheap.contains(localStart) || cheap.clip(localStart, localEnd).isPresent()) {
                return local.clip(localStart, localEnd).map(frame::world);
            }
            return Optional.empty();
        }
        // Other entities use bounds(Entity, float), which moves riders on ships to their
        // interpolated, rendered position.
        AABB bounds = bounds(entity, partialTick);
        // Pavises clip against their raycast box.
        if (bounds instanceof PaviseBounds pavise) bounds = pavise.raycastBox();
        else if (!(bounds instanceof minelio.hundred_years_war.main.entity.entities.gate.GateBounds)) {
            // Keep vanilla entity picking forgiveness for non-gate entities.
            bounds = bounds.inflate(grow);
        }
        // A ray that starts inside the box counts as a hit at its own start point.
        return bounds.contains(start) ? Optional.of(start) : bounds.clip(start, end);
    }

    public static float partialTick() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    // World-space ship bounds, reused until the frame or the collision profile changes.
    public static NavyBounds bounds(AbstractGalleyEntity ship, float partialTick) {
        NavyFrame frame = ship.getNavyFrame(partialTick);
        ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
        Cached cached = CACHE.get(ship);
        // The cache is reused only for an equal frame and the very same profile object; any change
        // rebuilds the bounds through NavyCollision.
        if (cached != null && cached.frame.equals(frame) && cached.profile == profile) return cached.bounds;

        NavyBounds bounds = NavyCollision.at(ship, frame);
        // Each ship keeps a single entry, which is overwritten whenever its frame or profile
        // changes.
        CACHE.put(ship, new Cached(frame, profile, bounds));
        return bounds;
    }

    // Selection box spanning the hull envelope whose contains/clip tests use the exact ship-local parts.
    public static AABB pickBounds(AbstractGalleyEntity ship) {
        // The partial tick is captured once, so later contains and clip calls on this box use that
        // frame.
        return new PickBounds(ship, partialTick());
    }

    /**
     * The box's own extents are the hull envelope, so coarse overlap checks see the whole hull,
     * while contains and clip are sent through the ship's frame and exact parts.
     */
    private static final class PickBounds extends AABB {
        private final AbstractGalleyEntity ship;
        private final float partialTick;
        PickBounds(AbstractGalleyEntity ship, float partialTick) {
            this(ship, partialTick, ship.getHullEnvelope());
        }
        private PickBounds(AbstractGalleyEntity ship, float partialTick, AABB envelope) {
            super(envelope.minX, envelope.minY, envelope.minZ, envelope.maxX, envelope.maxY, envelope.maxZ);
            this.ship = ship;
            this.partialTick = partialTick;
        }
        /**
         * Padding by callers returns the same object, so the exact tests are not replaced by a
         * plain inflated box, and ship picks get no extra margin.
         */
        @Override public AABB inflate(double amount) { return this; }
        @Override public AABB inflate(double x, double y, double z) { return this; }
        /**
         * The point is moved into ship space at the stored partial tick and tested against the
         * part-aware local bounds.
         */
        @Override public boolean contains(Vec3 point) {
            return localBounds(ShipCollisionProfile.get(ship)).contains(ship.getNavyFrame(partialTick).local(point));
        }
        @Override public boolean contains(double x, double y, double z) { return contains(new Vec3(x, y, z)); }
        /**
         * Uses a grow of 0, which matches inflate ignoring padding.
         */
        @Override public Optional<Vec3> clip(Vec3 start, Vec3 end) { return NavyShipSelection.clip(ship, start, end, partialTick, 0.0D); }
    }

    public static AABB bounds(Entity entity, float partialTick) {
        if (entity instanceof AbstractGalleyEntity ship) return bounds(ship, partialTick);
        AABB fallback = entity.getBoundingBox();
        // Pavise and gate boxes are returned unmoved so that clip can still recognise their types.
        if (fallback instanceof PaviseBounds || fallback instanceof GateBounds) return fallback;
        Entity vehicle = entity.getRootVehicle();
        // A rider whose root vehicle is a galley or has a platform anchor is drawn at its
        // interpolated position plus a render offset. Its box is shifted by the difference from
        // its current position; for example, xOld 9, x 10, partial tick 0.5 and no offset give
        // 9.5, so the box moves by -0.5.
        if (vehicle instanceof AbstractGalleyEntity || NavyPlatformService.anchor(vehicle) != null) {
            Vec3 interpolated = new Vec3(
                    Mth.lerp(partialTick, entity.xOld, entity.getX()),
                    Mth.lerp(partialTick, entity.yOld, entity.getY()),
                    Mth.lerp(partialTick, entity.zOld, entity.getZ())).add(NavyEntityMotion.renderOffset(entity, partialTick));
            return fallback.move(interpolated.subtract(entity.position()));
        }
        return fallback;
    }

    public static List<Entity> candidates(Level level, Entity except, AABB query) {
        // Copied into a new list so that ships can be appended.
        List<Entity> out = new ArrayList<>(level.getEntities(except, query));
        // Ships are also looked up through NavyIndex with a 2-block margin and are added only when
        // they are not already listed and are not the excluded entity.
        for (AbstractGalleyEntity ship : NavyIndex.query(level, query.inflate(2.0D))) {
            if (ship != except && !out.contains(ship)) out.add(ship);
        }
        return out;
    }

    // Picks the nearest matching ship along the ray, bounded by the first block hit.
    public static EntityHitResult pick(Level level, Vec3 start, Vec3 end, float partialTick,
                                       Predicate<AbstractGalleyEntity> filter) {
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // With no camera entity there is no block clip context, so the result is the same as no
        // hit.
        if (camera == null) return null;
        HitResult world = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
        // Squared distances are used throughout; the limit is the distance to the first block
        // collider, or the full ray length when no block is hit.
        double limit = world.getType() == HitResult.Type.MISS ? start.distanceToSqr(end) : start.distanceToSqr(world.getLocation());
        EntityHitResult nearest = null;
        AABB query = new AABB(start, end).inflate(2.0D);
        for (AbstractGalleyEntity ship : NavyIndex.query(level, query)) {
            if (!ship.isAlive() || !ship.isPickable() || !filter.test(ship)) continue;
            Vec3 hit = clip(ship, start, end, partialTick, 0.0D).orElse(null);
            // Because the test is strictly less than, a hit at the same distance keeps the earlier
            // ship, and a ship behind the block hit is ignored.
            if (hit != null && start.distanceToSqr(hit) < limit) {
                limit = start.distanceToSqr(hit);
                nearest = new EntityHitResult(ship, hit);
            }
        }
        // Null when no ship passes the filter and hits in front of the block limit.
        return nearest;
    }
}
