/*
 * Tracks which ship surface (a main deck or a bridge) each living entity stands on, and moves
 * those entities along when ships move, rock or shift as a convoy. Each entity's footing is a
 * Support that holds a position local to the surface frame, and observe refreshes it every tick
 * from the entity's own motion. Ship motion is wrapped by beginShipTick/endShipTick or done
 * through moveConvoy and rockGroup. Each compares a TickStart snapshot with the new pose and calls
 * carry, which sweeps riders through interpolated substeps; on the server, ships are rolled back
 * when a rider cannot follow. sync sends player footing to clients, and acceptSequence orders
 * their reports.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Rotations;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.NavyPlatformSyncPacket;

public final class NavyPlatformService {
    /**
     * Upper limit on riders in one carry call. More riders make the carry fail, and callers on the
     * server then roll the ships back.
     */
    public static final int MAX_BODIES = 512;
    /**
     * Upper limit on interpolation substeps. At 0.15 blocks per substep, any move whose estimated
     * travel exceeds 2.4 blocks needs more than 16 substeps and is refused.
     */
    public static final int MAX_SUBSTEPS = 16;

    /**
     * One entity's footing. owner is held weakly so a removed ship can be collected, and surface
     * is the UUID of the deck or bridge. local is the entity's position in that surface's frame,
     * and projected is the world position at which local was last brought up to date.
     */
    private static final class Support {
        final WeakReference<AbstractGalleyEntity> owner;
        final UUID surface;
        Vec3 local;
        Vec3 projected;
        /**
         * The horizontal displacement carry applied and the game time it applied it.
         * Long.MIN_VALUE means no carry has happened yet, and inheritCarrierVelocity reads both
         * fields.
         */
        Vec3 lastCarry = Vec3.ZERO;
        long carriedAt = Long.MIN_VALUE;

        /**
         * The starting local position comes straight from the entity's world position in the given
         * frame.
         */
        Support(AbstractGalleyEntity owner, UUID surface, NavyFrame frame, Vec3 position) {
            this.owner = new WeakReference<>(owner);
            this.surface = surface;
            this.local = frame.local(position);
            this.projected = position;
        }

        /**
         * Folds the entity's own movement since projected into local, instead of re-deriving local
         * from the absolute position. This way the ship's motion never enters the anchor. The
         * world delta becomes a local offset by localizing origin plus movement: on an unrotated,
         * untilted frame, walking one block along world X adds one block along local X.
         */
        void observe(NavyFrame frame, Vec3 position) {
            Vec3 movement = position.subtract(projected);
            local = local.add(frame.local(frame.origin().add(movement)));
            projected = position;
        }
    }

    /**
     * Ship pose captured before a move. Position, yaw and rocking are what rollback restores,
     * frame is where interpolation in surfaces starts, and envelope is the hull box that seeds
     * carry's search area.
     */
    private record TickStart(Vec3 position, float yaw, Rotations rocking, NavyFrame frame, AABB envelope) {}

    /**
     * Weak keys drop an entity's footing once the entity is garbage collected, and Guava weak keys
     * compare entities by identity.
     */
    private static final Map<Entity, Support> SUPPORT = new MapMaker().weakKeys().makeMap();
    /**
     * Per-ship snapshot taken by beginShipTick and consumed by endShipTick, or on the client by
     * rockGroup.
     */
    private static final Map<AbstractGalleyEntity, TickStart> BEFORE = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap());
    /**
     * Last accepted client sequence number per player, read and written by acceptSequence.
     */
    private static final Map<ServerPlayer, Integer> LAST_SEQUENCE = Collections.synchronizedMap(
            new MapMaker().weakKeys().makeMap());

    private NavyPlatformService() {
    }

    public static NavyFrame pose(AbstractGalleyEntity ship) {
        return ship.getNavyFrame();
    }

    /**
     * Copies the entries so loops can detach entities, which removes them from SUPPORT, without
     * disturbing the iteration.
     */
    private static List<Map.Entry<Entity, Support>> supportSnapshot() {
        return new ArrayList<>(SUPPORT.entrySet());
    }

    /**
     * Entities with no footing stored here fall back to the surface NavyEntityMotion reports for
     * them.
     */
    public static @Nullable NavySurface supportSurface(Entity entity) {
        Support ref = SUPPORT.get(entity);
        if (ref == null) return NavyEntityMotion.remoteSurface(entity);
        return supportSurface(entity, ref);
    }

    /**
     * Validates stored footing and returns null when the ship is gone or removed, is in another
     * level, or the entity rides something or is removed. In those cases the footing and bridge
     * occupancy are cleared, so later lookups see the entity as free.
     */
    private static @Nullable NavySurface supportSurface(Entity entity, Support ref) {
        AbstractGalleyEntity ship = ref.owner.get();
        if (ship == null || ship.isRemoved() || ship.level() != entity.level()
                || entity.isPassenger() || entity.isRemoved()) {
            SUPPORT.remove(entity, ref);
            NavyBridgeOccupancy.forget(entity, ship, ref.surface);
            return null;
        }
        NavySurface surface = NavySurface.find(ship, ref.surface);
        // A surface the shore handoff tells this entity to ignore goes through detach, which also
        // informs NavyEntityMotion. A surface that no longer resolves only drops footing and
        // occupancy.
        if (surface != null && NavyShoreHandoff.ignores(entity, surface)) { detach(entity); return null; }
        if (surface == null) {
            SUPPORT.remove(entity, ref);
            NavyBridgeOccupancy.forget(entity, ship, ref.surface);
        }
        return surface;
    }

    public static @Nullable AbstractGalleyEntity supportShip(Entity entity) {
        NavySurface surface = supportSurface(entity);
        return surface == null ? null : surface.owner();
    }

    /**
     * Returns the anchor as it would stand after observe, adding the entity's movement since
     * projected, but writes nothing back into the Support.
     */
    public static @Nullable NavyAnchor anchor(Entity entity) {
        Support support = SUPPORT.get(entity);
        if (support == null) return NavyEntityMotion.remoteAnchor(entity);
        NavySurface surface = supportSurface(entity, support);
        if (surface == null) return null;
        Vec3 ownMovement = entity.position().subtract(support.projected);
        Vec3 local = support.local.add(surface.frame().local(surface.frame().origin()
                .add(ownMovement)));
        return new NavyAnchor(surface.owner().getUUID(), surface.id(), local);
    }

    /**
     * Unlike anchor, takes the local position from the entity's current feet rather than the
     * accumulated local value, so any difference between the two is discarded.
     */
    public static @Nullable NavyAnchor actualAnchor(Entity entity) {
        NavyAnchor association = anchor(entity);
        NavySurface surface = association == null ? null : association.resolve(entity.level());
        return surface == null ? null
                : actualAnchor(association, surface.frame(), entity.position());
    }

    /**
     * Keeps the ship and surface identity of association and replaces only the local position.
     */
    static NavyAnchor actualAnchor(NavyAnchor association, NavyFrame frame, Vec3 feet) {
        return new NavyAnchor(association.ship(), association.surface(), frame.local(feet));
    }

    /**
     * Overwrites the stored local position only when the anchor is finite and names the same ship
     * and surface the entity already stands on, in the same level; otherwise nothing changes.
     * projected is reset too, so later observe calls measure movement from the current position.
     */
    public static void rebase(Entity entity, NavyAnchor anchor) {
        Support support = SUPPORT.get(entity);
        if (support == null || !support.surface.equals(anchor.surface()) || !anchor.finite()) return;
        AbstractGalleyEntity ship = support.owner.get();
        if (ship == null || !ship.getUUID().equals(anchor.ship()) || ship.level() != entity.level()) return;
        support.local = anchor.local();
        support.projected = entity.position();
    }

    /**
     * NavyEntityMotion.detached runs even when no footing was stored here.
     */
    public static void detach(Entity entity) {
        Support removed = SUPPORT.remove(entity);
        if (removed != null) {
            NavyBridgeOccupancy.forget(entity, removed.owner.get(), removed.surface);
            NavyBoardingDebug.state(entity, "support", "detached", () ->
                    "surface=" + removed.surface + " position=" + entity.position());
        }
        NavyEntityMotion.detached(entity);
    }

    /**
     * A null previous skips NavyEntityMotion.changedSurface, since there is no earlier surface to
     * move from.
     */
    static void restoreBridgeOccupant(Entity body, NavySurface bridge) {
        attach(body, null, bridge);
    }

    /**
     * The main deck is the surface whose id equals the ship's UUID.
     */
    public static void restoreScrollDeckOccupant(AbstractGalleyEntity ship, Entity body) {
        attach(body, null, NavySurface.find(ship, ship.getUUID()));
    }

    /**
     * Lists living, non-riding entities in the ship's level whose footing is the main deck, not a
     * bridge. Footing alone is not enough: the entity must still be retained, or touch the deck's
     * attachment bounds.
     */
    public static List<Entity> onboardEntities(AbstractGalleyEntity ship) {
        List<Entity> result = new ArrayList<>();
        for (Map.Entry<Entity, Support> entry : supportSnapshot()) {
            Entity entity = entry.getKey();
            if (entry.getValue().owner.get() == ship && entry.getValue().surface.equals(ship.getUUID())
                    && entity.level() == ship.level() && !entity.isRemoved() && entity.isAlive()
                    && !entity.isPassenger()) {
                NavySurface surface = NavySurface.find(ship, entry.getValue().surface);
                if (surface != null && (retained(entity, surface)
                        || NavyCollision.supports(NavyCollision.attachmentBounds(surface,
                                entity.getBoundingBox()), entity.getBoundingBox()))) result.add(entity);
            }
        }
        return result;
    }

    public static boolean hasOnboardEntities(AbstractGalleyEntity ship) {
        return hasOnboardEntities(ship, null);
    }

    public static boolean hasOnboardEntities(NavySurface surface) {
        return hasOnboardEntities(surface.owner(), surface.id());
    }

    /**
     * A null surfaceId accepts any surface of the ship; otherwise only that surface counts. Uses
     * the same retained-or-touching test as onboardEntities and returns on the first match.
     */
    private static boolean hasOnboardEntities(AbstractGalleyEntity ship, @Nullable UUID surfaceId) {
        for (Map.Entry<Entity, Support> entry : supportSnapshot()) {
            if (entry.getValue().owner.get() != ship || entry.getKey().level() != ship.level()
                    || entry.getKey().isRemoved() || entry.getKey().isPassenger()
                    || surfaceId != null && !entry.getValue().surface.equals(surfaceId)) continue;
            NavySurface surface = NavySurface.find(ship, entry.getValue().surface);
            if (surface != null && (retained(entry.getKey(), surface)
                    || NavyCollision.supports(NavyCollision.attachmentBounds(surface,
                            entry.getKey().getBoundingBox()), entry.getKey().getBoundingBox())))
                return true;
        }
        return false;
    }

    /**
     * The server simulates every entity; a client simulates only its own local player.
     */
    private static boolean simulatedHere(Entity entity) {
        return !entity.level().isClientSide || entity instanceof Player player && player.isLocalPlayer();
    }

    /**
     * Per-entity tick update for living non-ship entities simulated on this side. A rider of a
     * vehicle loses its footing, and also its motion state unless the vehicle itself stands on a
     * ship. Entities with no physics, removed entities, flying or spectating players and server
     * players awaiting a platform teleport are detached. Otherwise the footing is kept, moved to
     * another surface or released, in the order below.
     */
    public static void observe(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof AbstractGalleyEntity
                || !simulatedHere(entity)) return;
        if (entity.isPassenger()) {
            Support removed = SUPPORT.remove(entity);
            if (removed != null) NavyBridgeOccupancy.forget(entity, removed.owner.get(), removed.surface);
            if (supportShip(entity.getVehicle()) == null) NavyEntityMotion.detached(entity);
            return;
        }
        if (entity.noPhysics || entity.isRemoved()
                || entity instanceof ServerPlayer player
                && ((NavyPlayerMotionAccess) player.connection).hyw$awaitingPlatformTeleport()
                || entity instanceof Player p && (p.isSpectator() || p.getAbilities().flying)) {
            detach(entity); return;
        }
        Support support = SUPPORT.get(entity);
        NavySurface previous = support == null ? null : supportSurface(entity, support);
        // Say an entity stands on a closing bridge and has settled. If the hull beneath it has a
        // deck that supports it, it is handed to that deck. If it rests on a hull without deck
        // support, or on world blocks, it is detached so the search below starts fresh.
        if (previous != null && NavyBridgeOccupancy.closing(previous)
                && NavyBridgeOccupancy.settled(entity)) {
            AbstractGalleyEntity landed = NavyBridgeOccupancy.supportingHull(entity);
            if (landed != null) {
                NavySurface deck = NavySurface.find(landed, landed.getUUID());
                if (deck != null && NavyCollision.supports(NavyCollision.attachmentBounds(deck,
                        entity.getBoundingBox()), entity.getBoundingBox())) {
                    attach(entity, previous, deck);
                    return;
                }
            }
            if (landed != null || NavyBridgeOccupancy.worldSupported(entity)) {
                detach(entity); support = null; previous = null;
            }
        }
        // Still touching its current surface, so only this tick's own movement is folded in.
        if (previous != null && NavyCollision.supports(NavyCollision.attachmentBounds(
                previous, entity.getBoundingBox()), entity.getBoundingBox())) {
            support.observe(previous.frame(), entity.position());
            return;
        }
        // Searches ships whose index entries meet the entity's box grown by 0.08 blocks and
        // attaches to the first supporting surface. A closing bridge is skipped for entities that
        // something else holds up.
        for (AbstractGalleyEntity ship : NavyIndex.query(entity.level(),
                entity.getBoundingBox().inflate(0.08))) for (NavySurface surface : NavySurface.all(ship)) {
            if (NavyShoreHandoff.ignores(entity, surface)) continue;
            if (NavyBridgeOccupancy.closing(surface) && NavyBridgeOccupancy.independentlySupported(entity))
                continue;
            if (!NavyCollision.supports(NavyCollision.attachmentBounds(surface, entity.getBoundingBox()),
                    entity.getBoundingBox())) continue;
            attach(entity, previous, surface); return;
        }
        // Nothing supports the entity right now, but it is still inside the surface's retention
        // volume, for example in the air above the deck, so the footing is kept.
        if (previous != null && retained(entity, previous)) {
            support.observe(previous.frame(), entity.position());
            return;
        }
        // The last carry must be added to velocity before detach, because detach removes the
        // Support that holds it.
        inheritCarrierVelocity(entity);
        detach(entity);
    }

    /**
     * Replaces any earlier footing with a fresh Support whose local position comes from the
     * current position. Bridge occupancy moves from the old surface to the new one.
     * NavyEntityMotion hears of a surface change only when there was a previous surface.
     */
    private static void attach(Entity entity, @Nullable NavySurface previous, NavySurface surface) {
        Support old = SUPPORT.put(entity, new Support(surface.owner(), surface.id(),
                surface.frame(), entity.position()));
        if (old != null) NavyBridgeOccupancy.forget(entity, old.owner.get(), old.surface);
        NavyBridgeOccupancy.remember(entity, surface);
        NavyBoardingDebug.state(entity, "support", surface.id().toString(), () ->
                "ship=" + surface.owner().getUUID() + " previous="
                + (previous == null ? "world" : previous.id()) + " position=" + entity.position());
        if (previous != null) NavyEntityMotion.changedSurface(entity, previous, surface);
    }

    /**
     * Decides whether an entity with no contact still counts as being on the surface. These do not
     * count: entities in water or lava, noclip entities, flying or spectating players, and
     * entities standing on world blocks. Standing on world blocks means on ground, colliding with
     * blocks 0.08 below, and not overlapping blocks itself.
     */
    public static boolean retained(Entity entity, NavySurface surface) {
        if (NavyShoreHandoff.ignores(entity, surface)) return false;
        if (entity.isInWater() || entity.isInLava() || entity.noPhysics
                || entity instanceof Player player && (player.isSpectator() || player.getAbilities().flying)) return false;
        if (entity.onGround() && entity.level().getBlockCollisions(entity,
                entity.getBoundingBox().move(0.0, -0.08, 0.0)).iterator().hasNext()
                && !entity.level().getBlockCollisions(entity,
                        entity.getBoundingBox().deflate(1.0e-4)).iterator().hasNext()) return false;
        Vec3 local = surface.frame().local(entity.position());
        // Non-deck surfaces test the world position against each floor part. The position must lie
        // within 0.6 beyond the part's half extents sideways, and between 0.65 below and 4.0 above
        // its top face. Take an upright part centred at y 10 with half height 0.1: its top is
        // 10.1, so feet from 9.45 to 14.1 count.
        if (!surface.isDeck()) {
            for (ShipPart floor : NavyCollision.floorBounds(surface).parts()) {
                Vec3 offset = entity.position().subtract(floor.center());
                double height = offset.dot(floor.y()) - floor.half().y;
                if (Math.abs(offset.dot(floor.x())) <= floor.half().x + 0.6
                        && Math.abs(offset.dot(floor.z())) <= floor.half().z + 0.6
                        && height >= -0.65 && height <= 4.0) return true;
            }
            return false;
        }
        return insideCrewVolume(ShipCollisionProfile.get(surface.owner()), local);
    }

    /**
     * Tests a position in the ship's frame against each deck part's envelope. The envelope is
     * widened by 0.6 on X and Z, and the position must be between 0.65 below its top and 4.0
     * above. An envelope whose top is at local y 2.0 accepts y from 1.35 to 6.0.
     */
    public static boolean insideCrewVolume(ShipCollisionProfile profile, Vec3 local) {
        for (ShipPart deck : profile.deckParts()) {
            AABB box = deck.envelope();
            if (local.x >= box.minX - 0.6 && local.x <= box.maxX + 0.6
                    && local.z >= box.minZ - 0.6 && local.z <= box.maxZ + 0.6
                    && local.y >= box.maxY - 0.65 && local.y <= box.maxY + 4.0) return true;
        }
        return false;
    }

    /**
     * Applies the ship's last horizontal carry to an entity stepping off. This happens only if the
     * carry came this tick or the one before and the entity is within 2 blocks (squared distance
     * under 4) of where the carry left it. Vertical carry is not passed on.
     */
    private static void inheritCarrierVelocity(Entity entity) {
        Support previous = SUPPORT.get(entity);
        if (previous != null && previous.carriedAt != Long.MIN_VALUE
                && entity.level().getGameTime() - previous.carriedAt <= 1
                && entity.position().distanceToSqr(previous.projected) < 4.0) {
            entity.setDeltaMovement(entity.getDeltaMovement()
                    .add(previous.lastCarry.x, 0.0, previous.lastCarry.z));
        }
    }

    /**
     * True only when the entity has footing and touches that surface at this moment; retained, by
     * contrast, also accepts entities in the air above it.
     */
    public static boolean standingNow(Entity entity) {
        NavySurface surface = supportSurface(entity);
        return surface != null && NavyCollision.supports(NavyCollision.attachmentBounds(surface,
                entity.getBoundingBox()), entity.getBoundingBox());
    }

    private static TickStart snapshot(AbstractGalleyEntity ship) {
        return new TickStart(ship.position(), ship.getYRot(), ship.getNavyRocking(), ship.getNavyFrame(),
                ship.getHullEnvelope());
    }

    /**
     * Must run before the ship moves. It refreshes collision for the current pose and stores the
     * snapshot that endShipTick compares against.
     */
    public static void beginShipTick(AbstractGalleyEntity ship) {
        NavyCollision.refresh(ship);
        BEFORE.put(ship, snapshot(ship));
    }

    /**
     * On a moored client ship the snapshot stays in BEFORE, and rockGroup later takes it as the
     * starting pose; everywhere else it is consumed here.
     */
    public static void endShipTick(AbstractGalleyEntity ship) {
        TickStart old = ship.level().isClientSide && ship.isNavyMoored()
                ? BEFORE.get(ship) : BEFORE.remove(ship);
        NavyCollision.refresh(ship);
        // Nobody is carried when the ship is removed or moored, when there is no snapshot, or when
        // the frame did not change.
        if (old == null || ship.isRemoved() || ship.isNavyMoored()) return;
        NavyFrame next = ship.getNavyFrame();
        if (old.frame.equals(next)) return;
        // A jump over 2 blocks or a turn over 5 degrees in one tick counts as a relocation, and
        // everyone aboard is detached instead of carried. Yaw going from 179 to -179 wraps to a 2
        // degree turn, so that is still carried.
        if (ship.position().distanceTo(old.position) > 2.0
                || Math.abs(Mth.wrapDegrees(ship.getYRot() - old.yaw)) > 5.0f) {
            List<Entity> detached = supportSnapshot().stream()
                    .filter(entry -> entry.getValue().owner.get() == ship).map(Map.Entry::getKey).toList();
            detached.forEach(NavyPlatformService::detach);
            return;
        }
        Map<AbstractGalleyEntity, TickStart> before = Map.of(ship, old);
        // On the server, a rejected pose or a carry that cannot finish puts the ship back; clients
        // keep the new pose.
        if ((!validVesselPoses(before) || !carry(List.of(ship), before)) && !ship.level().isClientSide) rollback(before);
    }

    /**
     * Moves a set of ships to the given poses as one step, clearing their velocity and fall state,
     * then checks bridges and carries riders. Rocking is committed only on success. On failure
     * every ship returns to its snapshot and false is returned. An empty map counts as success.
     */
    public static boolean moveConvoy(Map<AbstractGalleyEntity, NavyConvoy.Pose> poses) {
        if (poses.isEmpty()) return true;
        List<AbstractGalleyEntity> group = List.copyOf(poses.keySet());
        Map<AbstractGalleyEntity, TickStart> before = new IdentityHashMap<>();
        group.forEach(ship -> before.put(ship, snapshot(ship)));
        poses.forEach((ship, pose) -> {
            ship.setPos(pose.position());
            ship.setYRot(pose.yaw());
            ship.yBodyRot = ship.yHeadRot = pose.yaw();
            ship.setDeltaMovement(Vec3.ZERO);
            ship.setOnGround(true);
            ship.fallDistance = 0.0f;
            NavyCollision.refresh(ship);
        });
        if (validBridges(group) && carry(group, before)) {
            group.forEach(AbstractGalleyEntity::commitNavyRocking);
            return true;
        }
        rollback(before);
        return false;
    }

    /**
     * Advances rocking for a group of ships together. On the client, the snapshot endShipTick left
     * in BEFORE serves as the starting pose. Validation and carry run only when some frame or
     * rocking value changed, and rollback happens only on the server. Rocking is committed and
     * collision refreshed for every ship either way.
     */
    public static void rockGroup(List<AbstractGalleyEntity> group) {
        if (group.isEmpty()) return;
        Map<AbstractGalleyEntity, TickStart> before = new IdentityHashMap<>();
        boolean changed = false;
        for (AbstractGalleyEntity ship : group) {
            TickStart interpolated = ship.level().isClientSide ? BEFORE.remove(ship) : null;
            before.put(ship, interpolated == null ? snapshot(ship) : interpolated);
            changed |= !before.get(ship).frame.equals(ship.getNavyFrame());
            ship.beginNavyRockingTick();
            Rotations next = ship.desiredNavyRocking();
            changed |= !next.equals(ship.getNavyRocking());
            ship.setNavyRocking(next);
        }
        if (changed && (!validVesselPoses(before) || !validBridges(group)
                || !carry(group, before)) && !group.get(0).level().isClientSide) rollback(before);
        for (AbstractGalleyEntity ship : group) {
            ship.commitNavyRocking();
            NavyCollision.refresh(ship);
        }
        // The server then sends motion updates for every living entity with footing on any ship of
        // the group.
        if (!group.get(0).level().isClientSide) {
            for (Map.Entry<Entity, Support> entry : supportSnapshot()) {
                if (before.containsKey(entry.getValue().owner.get())
                        && entry.getKey() instanceof LivingEntity body) NavyEntityMotion.sync(body);
            }
        }
    }

    /**
     * Clients accept any pose; the server has NavyShipMotion judge all old and new frames
     * together.
     */
    private static boolean validVesselPoses(Map<AbstractGalleyEntity, TickStart> before) {
        if (before.isEmpty() || before.keySet().iterator().next().level().isClientSide) return true;
        Map<AbstractGalleyEntity, NavyFrame> previous = new IdentityHashMap<>();
        Map<AbstractGalleyEntity, NavyFrame> proposed = new IdentityHashMap<>();
        before.forEach((ship, old) -> {
            previous.put(ship, old.frame);
            proposed.put(ship, ship.getNavyFrame());
        });
        return NavyShipMotion.acceptsPoses(previous, proposed);
    }

    /**
     * Each link is checked once, from the ship it starts at, and only if it constrains motion. A
     * link to a ship missing from the level is skipped, and a shore link measures against the
     * world frame. If any bridge geometry cannot be built, the whole set fails.
     */
    private static boolean validBridges(List<AbstractGalleyEntity> ships) {
        for (AbstractGalleyEntity ship : ships) for (NavyConnection edge : ship.getNavyConnections()) {
            if (!edge.from().equals(ship.getUUID()) || !edge.constrainsMotion()) continue;
            AbstractGalleyEntity other = NavyIndex.get(ship.level(), edge.to());
            if (!edge.shore() && other == null) continue;
            if (NavyConnections.bridgeGeometry(ship, edge, ship.getNavyFrame(),
                    edge.shore() ? NavyFrame.WORLD : other.getNavyFrame()) == null) return false;
        }
        return true;
    }

    /**
     * Builds every deck and bridge surface at fraction t between each ship's snapshot frame and
     * its current frame, keyed by surface id; decks are keyed by ship UUID. A linked ship outside
     * the group is not interpolated and uses its current frame.
     */
    private static Map<UUID, NavySurface> surfaces(List<AbstractGalleyEntity> ships,
            Map<AbstractGalleyEntity, TickStart> before, double t) {
        Map<AbstractGalleyEntity, NavyFrame> frames = new IdentityHashMap<>();
        for (AbstractGalleyEntity ship : ships) frames.put(ship, before.get(ship).frame.interpolate(ship.getNavyFrame(), t));
        Map<UUID, NavySurface> result = new HashMap<>();
        for (AbstractGalleyEntity ship : ships) {
            NavyFrame frame = frames.get(ship);
            NavyBounds bounds = NavyCollision.deckBounds(ship, frame);
            result.put(ship.getUUID(), new NavySurface(ship, ship.getUUID(), frame, bounds));
            for (NavyConnection link : ship.getNavyConnections()) {
                if (!link.from().equals(ship.getUUID())) continue;
                AbstractGalleyEntity other = NavyIndex.get(ship.level(), link.to());
                if (other == null && !link.shore()) continue;
                NavyFrame otherFrame = link.shore() ? NavyFrame.WORLD
                        : frames.getOrDefault(other, other.getNavyFrame());
                NavySurface bridge = NavyConnections.bridge(ship, link, frame, otherFrame);
                if (bridge != null) result.put(bridge.id(), bridge);
            }
        }
        return result;
    }

    /**
     * Moves nearby bodies along with the ships, writing no entity position until every substep has
     * succeeded. It returns false, which leads to a rollback on the server, in these cases: too
     * many substeps or riders, a surface vanishing mid-move, or a blocked rider or seated
     * passenger.
     */
    private static boolean carry(List<AbstractGalleyEntity> ships,
            Map<AbstractGalleyEntity, TickStart> before) {
        AbstractGalleyEntity first = ships.get(0);
        AABB sweep = before.get(first).envelope;
        double maxTravel = 0.0;
        for (AbstractGalleyEntity ship : ships) {
            TickStart old = before.get(ship); sweep = sweep.minmax(old.envelope).minmax(ship.getHullEnvelope());
            ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
            // The radius combines horizontal reach with the larger vertical extent, and linked
            // ships get 16 extra blocks for their bridges. Travel is translation plus rotation
            // distance times that radius.
            double radius = Math.hypot(profile.horizontalRadius(),
                    Math.max(Math.abs(profile.minY()), Math.abs(profile.maxY())));
            maxTravel = Math.max(maxTravel, old.frame.origin().distanceTo(ship.getNavyFrame().origin())
                    + old.frame.rotationDistance(ship.getNavyFrame())
                    * (radius + (ship.getNavyConnections().isEmpty() ? 0.0 : 16.0)));
        }
        List<Entity> nearby = first.level().getEntities(first, sweep.inflate(1.5),
                body -> body instanceof LivingEntity && !(body instanceof AbstractGalleyEntity)
                        && !body.isPassenger() && !body.noPhysics && !body.isSpectator()
                        && !NavyCollision.isCreativeFlying(body) && simulatedHere(body));
        // No bodies nearby and no passengers: nothing to carry.
        if (nearby.isEmpty() && ships.stream().allMatch(ship -> ship.getPassengers().isEmpty())) return true;
        // Substeps of at most 0.15 blocks: a travel of 1.0 gives ceil(6.67) = 7 substeps.
        int steps = Math.max(1, (int) Math.ceil(maxTravel / 0.15));
        if (steps > MAX_SUBSTEPS) return false;
        Map<UUID, NavySurface> oldSurfaces = surfaces(ships, before, 0.0);
        Map<Entity, NavyAnchor> riders = new IdentityHashMap<>();
        Map<Entity, Boolean> grounded = new IdentityHashMap<>();
        Map<Entity, AABB> unbound = new IdentityHashMap<>();
        // Sorts bodies into riders, which follow their surface, and unbound bodies, which are only
        // pushed out of the hull. A rider must not be awaiting a platform teleport. It must either
        // stand on its surface while rising no faster than 0.1 per tick, or still be retained.
        // Only the first 64 unbound bodies are pushed.
        for (Entity body : nearby) {
            Support support = SUPPORT.get(body);
            NavySurface surface = support == null ? null : oldSurfaces.get(support.surface);
            if (surface != null && NavyShoreHandoff.ignores(body, surface)) {
                detach(body); surface = null;
            }
            boolean teleporting = body instanceof ServerPlayer player
                    && ((NavyPlayerMotionAccess) player.connection).hyw$awaitingPlatformTeleport();
            boolean standing = surface != null && body.getDeltaMovement().y <= 0.1
                    && NavyCollision.supports(NavyCollision.attachmentBounds(surface, body.getBoundingBox()),
                            body.getBoundingBox());
            if (!teleporting && surface != null && (standing || retained(body, surface))) {
                support.observe(surface.frame(), body.position());
                // An airborne rider's local position is reset to its exact current position, so it
                // is carried rigidly from where it is now.
                if (!standing) support.local = surface.frame().local(body.position());
                riders.put(body, new NavyAnchor(surface.owner().getUUID(), surface.id(), support.local));
                grounded.put(body, standing);
            } else {
                if (surface != null) detach(body);
                if (unbound.size() < 64) unbound.put(body, body.getBoundingBox());
            }
        }
        if (riders.size() > MAX_BODIES) return false;
        Map<Entity, Vec3> displaced = new IdentityHashMap<>();
        Map<Entity, Vec3> completed = new IdentityHashMap<>();
        // Each substep rebuilds the surfaces at t = step/steps, pushes unbound bodies out, moves
        // riders to their new spots and checks seated passengers.
        for (int step = 1; step <= steps; step++) {
            double t = step / (double) steps; Map<UUID, NavySurface> next = surfaces(ships, before, t);
            for (Map.Entry<Entity, AABB> entry : unbound.entrySet()) {
                Entity body = entry.getKey(); Vec3 from = displaced.getOrDefault(body, body.position());
                AABB at = entry.getValue().move(from.subtract(body.position()));
                List<NavyBounds> contacts = new ArrayList<>();
                for (NavySurface surface : next.values()) {
                    if (NavyShoreHandoff.ignores(body, surface)) continue;
                    NavyBounds bounds = surface.isDeck()
                            ? NavyCollision.personnelBounds(body, surface.owner(), surface.frame(), at)
                            : NavyCollision.floorBounds(surface);
                    if (NavyCollision.intersects(bounds, at)) contacts.add(bounds);
                }
                if (contacts.isEmpty()) continue;
                // Each unbound body can be pushed at most 0.35 blocks in total across all
                // substeps, so after 0.2 only 0.15 remains. A push that would leave the world
                // border is not recorded.
                double remaining = Math.max(0.0, 0.35
                        - from.distanceTo(body.position()));
                Vec3 wanted = NavyContacts.separation(contacts, at, remaining);
                Vec3 allowed = NavyCollision.externalMovement(body, ships, from, wanted);
                if (body.level().getWorldBorder().isWithinBounds(at.move(allowed))) {
                    displaced.put(body, from.add(allowed));
                }
            }
            for (Map.Entry<Entity, NavyAnchor> entry : riders.entrySet()) {
                Entity body = entry.getKey();
                NavySurface surface = next.get(entry.getValue().surface());
                if (surface == null) return false;
                Vec3 rigid = surface.frame().world(entry.getValue().local());
                double range = NavySurfaceQuery.contactRange(surface, body.getBbWidth());
                // Standing riders are placed by transported within the surface's contact range of
                // the rigid point; the others go through displaced. A null result fails the whole
                // carry.
                Vec3 target = grounded.get(body)
                        ? NavySurfaceQuery.transported(body, next.values(), rigid, range)
                        : NavySurfaceQuery.displaced(body, next.values(), rigid);
                if (target == null) return false;
                // Grounded riders only shift their anchor horizontally; others take the full offset.
                Vec3 sideways = grounded.get(body)
                        ? new Vec3(target.x - rigid.x, 0.0, target.z - rigid.z)
                        : target.subtract(rigid);
                if (sideways.lengthSqr() > 1.0E-12) {
                    // Rebase the anchor by the offset between the rigid position and the target.
                    Vec3 local = entry.getValue().local().add(surface.frame().local(surface.frame().origin()
                            .add(sideways)));
                    entry.setValue(new NavyAnchor(surface.owner().getUUID(), surface.id(), local));
                }
                // Movement is checked from where the previous substep left the rider. If collision
                // shortens it by any measurable amount, or the new box leaves the world border,
                // the carry fails.
                Vec3 start = completed.getOrDefault(body, body.position());
                Vec3 requested = target.subtract(start);
                Vec3 allowed = NavyCollision.carriedMovement(body, ships, start, requested);
                AABB targetBody = body.getBoundingBox().move(target.subtract(body.position()));
                if (allowed.distanceToSqr(requested) > 1.0e-10
                        || !body.level().getWorldBorder().isWithinBounds(targetBody)) {
                    return false;
                }
                completed.put(body, target);
            }
            // Passengers in non-internal seats must move freely from the seat's start pose to its
            // pose at this substep.
            for (AbstractGalleyEntity ship : ships) for (MultiSeatVehicle.Seat seat : ship.getAllSeats()) {
                Entity passenger = seat.getOccupant();
                if (passenger == null || seat.getType() == MultiSeatVehicle.SeatType.INTERNAL) continue;
                Vec3 target = next.get(ship.getUUID()).frame().world(seat.getPosition());
                Vec3 start = before.get(ship).frame.world(seat.getPosition());
                Vec3 delta = target.subtract(start);
                if (NavyCollision.carriedMovement(passenger, ships, start, delta).distanceToSqr(delta) > 1.0e-10) {
                    return false;
                }
            }
        }
        // Commits the riders: final position, ground state for standing riders, footing and carry
        // records. Players also get their server movement baseline shifted and a sync with
        // sequence -1 and no correction.
        for (Map.Entry<Entity, Vec3> entry : completed.entrySet()) {
            Entity body = entry.getKey(); Vec3 delta = entry.getValue().subtract(body.position());
            NavyAnchor rider = riders.get(body);
            NavySurface oldSurface = oldSurfaces.get(rider.surface());
            NavySurface nextSurface = rider.resolve(body.level());
            if (oldSurface != null && nextSurface != null) {
                NavyEntityMotion.transported(body, oldSurface.frame(), nextSurface.frame(), delta);
            }
            body.setPos(entry.getValue());
            if (grounded.get(body)) {
                boolean touching = nextSurface != null && NavyCollision.supports(
                        NavyCollision.attachmentBounds(nextSurface, body.getBoundingBox()),
                        body.getBoundingBox());
                body.setOnGround(touching); if (touching) body.fallDistance = 0.0f;
            }
            Support support = SUPPORT.get(body);
            if (support != null) {
                NavyEntityMotion.shiftedSupport(body, new NavyAnchor(rider.ship(), rider.surface(),
                        support.local), rider);
                support.local = rider.local();
                support.projected = entry.getValue();
                long now = body.level().getGameTime();
                // Several carries in the same game tick add up, so lastCarry holds the whole
                // tick's displacement.
                support.lastCarry = support.carriedAt == now
                        ? support.lastCarry.add(delta) : delta;
                support.carriedAt = now;
            }
            if (body instanceof ServerPlayer player) {
                ((NavyPlayerMotionAccess) player.connection).hyw$shiftPlatformBaseline(delta);
                sync(player, -1, false);
            }
        }
        // Unbound bodies move last, through normal movement with the moving ships' collision left
        // out so those hulls do not block them. Offsets below 1e-12 squared length are ignored.
        displaced.forEach((body, target) -> {
            Vec3 delta = target.subtract(body.position());
            if (delta.lengthSqr() <= 1.0e-12) return;
            NavyCollision.without(ships, () -> {
                body.move(MoverType.SELF, delta);
                return null;
            });
        });
        return true;
    }

    /**
     * Restores position, yaw, body and head yaw and rocking, then rebuilds collision for that
     * pose.
     */
    private static void rollback(Map<AbstractGalleyEntity, TickStart> before) {
        before.forEach((ship, old) -> {
            ship.setPos(old.position); ship.setYRot(old.yaw); ship.yBodyRot = old.yaw;
            ship.yHeadRot = old.yaw; ship.setNavyRocking(old.rocking);
            NavyCollision.refresh(ship);
        });
    }

    /**
     * Accepts only a non-negative number greater than the player's last accepted one: after 5,
     * another 5 is refused and 6 is accepted.
     */
    public static boolean acceptSequence(ServerPlayer player, int sequence) {
        Integer old = LAST_SEQUENCE.get(player);
        if (sequence < 0 || old != null && sequence <= old) return false;
        LAST_SEQUENCE.put(player, sequence);
        return true;
    }

    /**
     * Sends the player's current surface and anchor. With no footing, the ship id is -1 and local
     * is zero. carry calls this with sequence -1.
     */
    public static void sync(ServerPlayer player, int sequence, boolean correction) {
        NavySurface surface = supportSurface(player);
        AbstractGalleyEntity ship = surface == null ? null : surface.owner();
        NavyAnchor anchor = anchor(player);
        Vec3 local = anchor == null ? Vec3.ZERO : anchor.local();
        ServerPacketHandler.sendNavyPlatformSync(player, new NavyPlatformSyncPacket(
                ship == null ? -1 : ship.getId(), ship == null ? new UUID(0, 0) : ship.getUUID(),
                surface == null ? new UUID(0, 0) : surface.id(), player.level().getGameTime(),
                sequence, local, player.position(), correction));
    }
}
