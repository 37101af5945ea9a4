/*
 * Keeps a server-side registry of living bodies standing on a galley's bridge spans, keyed by
 * galley, then bridge id, then body UUID, with each entry holding a weak reference to the exact
 * entity instance seen there. remember and forget add and drop entries as bodies arrive and leave,
 * and they prune maps that become empty. save and load persist only the UUIDs, which come back as
 * pending entries with empty references. restore later looks pending ids up in the level and
 * re-attaches bodies that still fit the span. first, use and classify decide whether a body rests
 * on the span, hovers above it, or is held up by something else.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/**
 * Tracks, per ship and bridge id, the bodies known to stand on a bridge span.
 */
public final class NavyBridgeOccupancy {
    /**
     * Height above the span floor that still counts as airborne use. It raises the top of the
     * query box and caps the ground-height search in classify.
     */
    private static final double AIRBORNE_HEIGHT = 4.0;

    /**
     * Guava weak keys are compared by identity and let a collected galley drop out with all its
     * bridges. The values are weak references, so the registry never keeps a body alive, and a
     * null referent marks an entry restored by load.
     */
    private static final Map<AbstractGalleyEntity, Map<UUID, Map<UUID, WeakReference<Entity>>>> KNOWN =
            new MapMaker().weakKeys().makeMap();

    private NavyBridgeOccupancy() {
    }

    /**
     * Client-side calls, deck surfaces and ineligible bodies are ignored. Calling this again for
     * the same UUID replaces the witness with the newer instance.
     */
    static void remember(Entity body, NavySurface surface) {
        if (body.level().isClientSide
                || surface.isDeck()
                || !eligible(body)) {
            return;
        }
        KNOWN.computeIfAbsent(surface.owner(), ignored -> new HashMap<>())
                .computeIfAbsent(surface.id(), ignored -> new HashMap<>())
                .put(body.getUUID(), new WeakReference<>(body));
    }

    /**
     * Drops the body from the bridge only when the stored witness is this exact instance.
     */
    static void forget(Entity body, @Nullable AbstractGalleyEntity owner,
            UUID bridge) {
        // Removals caused by chunk or player unloading are skipped, so the entry survives and
        // restore can find the body again after it reloads.
        if (owner == null
                || body.level().isClientSide
                || unloaded(body)
                || unloaded(owner)) {
            return;
        }
        Map<UUID, Map<UUID, WeakReference<Entity>>> known = KNOWN.get(owner);
        Map<UUID, WeakReference<Entity>> ids = known == null ? null : known.get(bridge);
        WeakReference<Entity> witness = ids == null ? null : ids.get(body.getUUID());
        // The identity check stops an old instance of a UUID from erasing the entry that a newer
        // instance of the same body put there.
        if (witness != null && witness.get() == body) {
            forget(owner, bridge, body.getUUID(), witness);
        }
    }

    private static boolean unloaded(Entity entity) {
        Entity.RemovalReason reason = entity.getRemovalReason();
        return reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER;
    }

    /** Removes only the witness observed by the caller, never a newer occupant of the same id. */
    private static boolean forget(AbstractGalleyEntity owner, UUID bridge, UUID body, WeakReference<Entity> witness) {
        // Map.remove(key, value) compares the reference objects themselves, so only the witness
        // the caller read is removed. The result tells restore whether it claimed the entry.
        Map<UUID, Map<UUID, WeakReference<Entity>>> known = KNOWN.get(owner);
        if (known == null) {
            return false;
        }
        Map<UUID, WeakReference<Entity>> ids = known.get(bridge);
        if (ids == null || !ids.remove(body, witness)) {
            return false;
        }
        if (ids.isEmpty()) {
            known.remove(bridge);
        }
        if (known.isEmpty()) {
            KNOWN.remove(owner);
        }
        return true;
    }

    /**
     * Drops every entry for the bridge at once, whatever the witnesses are.
     */
    static void removed(AbstractGalleyEntity owner, UUID bridge) {
        Map<UUID, Map<UUID, WeakReference<Entity>>> known = KNOWN.get(owner);
        if (known != null) {
            known.remove(bridge);
            if (known.isEmpty()) {
                KNOWN.remove(owner);
            }
        }
    }

    /** Saves witness ids with their bridge for each outgoing spanned connection. */
    public static ListTag save(AbstractGalleyEntity ship) {
        // Only connections that start at this ship and have a span are written, so each bridge is
        // saved once, by its source ship. Referents are not consulted, so pending entries are
        // saved too. For example, span A with two bodies and span B with none give two entries.
        Map<UUID, Map<UUID, WeakReference<Entity>>> known = KNOWN.getOrDefault(ship, Map.of());
        ListTag entries = new ListTag();
        for (NavyConnection edge : ship.getNavyConnections()) {
            if (!edge.from().equals(ship.getUUID()) || !edge.hasSpan()) {
                continue;
            }
            for (UUID body : known.getOrDefault(edge.id(), Map.of()).keySet()) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Bridge", edge.id());
                entry.putUUID("Body", body);
                entries.add(entry);
            }
        }
        return entries;
    }

    /** Re-arms saved witnesses as pending entries for bridges that still exist on this ship. */
    public static void load(AbstractGalleyEntity ship, ListTag entries) {
        // Clears existing state first, so a load replaces rather than merges. On the client the
        // ship is left with no entries.
        KNOWN.remove(ship);
        if (ship.level().isClientSide) {
            return;
        }
        Map<UUID, Map<UUID, WeakReference<Entity>>> known = new HashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            if (entry.hasUUID("Bridge") && entry.hasUUID("Body")) {
                UUID bridge = entry.getUUID("Bridge");
                // Only keep entries whose outgoing spanned edge is present on this ship.
                if (ship.getNavyConnections().stream().noneMatch(edge ->
                        edge.from().equals(ship.getUUID())
                                && edge.id().equals(bridge)
                                && edge.hasSpan())) {
                    continue;
                }
                // A null referent makes pending() true, so hasPending reports the bridge until
                // restore resolves the entry.
                known.computeIfAbsent(bridge, ignored -> new HashMap<>())
                        .put(entry.getUUID("Body"), new WeakReference<>(null));
            }
        }
        if (!known.isEmpty()) {
            KNOWN.put(ship, known);
        }
    }

    /**
     * An entry is pending when its referent is gone or was never set, or when the entity has been
     * removed for any reason, including unloading.
     */
    private static boolean pending(WeakReference<Entity> witness) {
        Entity previous = witness.get();
        return previous == null || previous.isRemoved();
    }

    static boolean hasPending(NavySurface bridge) {
        Map<UUID, Map<UUID, WeakReference<Entity>>> known = KNOWN.get(bridge.owner());
        Map<UUID, WeakReference<Entity>> ids = known == null ? null : known.get(bridge.id());
        return ids != null && ids.values().stream().anyMatch(NavyBridgeOccupancy::pending);
    }

    /** Every chunk under the widened scan box must have its entities loaded and be entity-ticking. */
    static boolean entitiesReady(NavySurface bridge) {
        if (!(bridge.owner().level() instanceof ServerLevel level)) {
            return false;
        }
        // The scan box is the span query box widened by 2 blocks on each horizontal side.
        AABB box = query(bridge.bounds()).inflate(2.0, 0.0, 2.0);
        if (!NavyShore.loaded(level, box)) {
            return false;
        }
        // Chunk coordinates come from the floor shifted right by 4. For example, minX of -0.3
        // floors to -1, and -1 >> 4 is -1, so chunk -1 is included. Ticking is checked at each
        // chunk's corner column, at the owner's Y.
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++) {
                if (!level.areEntitiesLoaded(ChunkPos.asLong(x, z))
                        || !level.isPositionEntityTicking(new BlockPos(x << 4, bridge.owner().getBlockY(), z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    static void restore(NavySurface bridge) {
        Map<UUID, Map<UUID, WeakReference<Entity>>> known = KNOWN.get(bridge.owner());
        Map<UUID, WeakReference<Entity>> ids = known == null ? null : known.get(bridge.id());
        // Returns before any lookups when nothing is pending.
        if (ids == null
                || !(bridge.owner().level() instanceof ServerLevel level)
                || ids.values().stream().noneMatch(NavyBridgeOccupancy::pending)) {
            return;
        }
        // Iterates over a copy because forget mutates ids and may remove it from the registry.
        for (Map.Entry<UUID, WeakReference<Entity>> entry : Map.copyOf(ids).entrySet()) {
            UUID id = entry.getKey();
            WeakReference<Entity> witness = entry.getValue();
            // The entry is claimed (removed) before the lookup. A body that fails the checks below
            // stays forgotten.
            if (!pending(witness) || !forget(bridge.owner(), bridge.id(), id, witness)) {
                continue;
            }
            Entity previous = witness.get();
            // A previous instance that is still referenced but was removed for a reason other than
            // unloading (death, discard) is not brought back. An unloaded one may have come back
            // as a new instance, so it is looked up by UUID.
            if (previous != null && !unloaded(previous)) {
                continue;
            }
            Entity body = level.getEntity(id);
            if (body == null
                    || !eligible(body)
                    || body.isInWater()
                    || body.isInLava()
                    || NavyShoreHandoff.ignores(body, bridge)) {
                continue;
            }
            // A body already standing on a surface is re-remembered only if that surface is this
            // bridge. Any other surface leaves it forgotten.
            NavySurface current = NavyPlatformService.supportSurface(body);
            if (current != null) {
                // Re-remember the body only when it already stands on this bridge.
                if (current.owner() == bridge.owner() && current.id().equals(bridge.id())) {
                    remember(body, bridge);
                }
                continue;
            }
            // attached is passed as true, so a restored body hovering within AIRBORNE_HEIGHT above
            // the span still counts.
            if (classify(bridge.bounds(), body.getBoundingBox(),
                    independentlySupported(body), true) != Use.NONE) {
                NavyPlatformService.restoreBridgeOccupant(body, bridge);
            }
        }
    }

    /**
     * Adds a 0.25 margin on each horizontal side, 0.08 below, and AIRBORNE_HEIGHT plus 0.08 above.
     * For example, floor Y 64 to 64.5 gives a box from 63.92 to 68.58.
     */
    static AABB query(NavyBounds floor) {
        return new AABB(
                floor.minX - 0.25,
                floor.minY - 0.08,
                floor.minZ - 0.25,
                floor.maxX + 0.25,
                floor.maxY + AIRBORNE_HEIGHT + 0.08,
                floor.maxZ + 0.25);
    }

    /**
     * The owning galley is excluded from the search. The first eligible body in the level's
     * iteration order with a use other than NONE wins, and null means the span is empty.
     */
    static @Nullable Occupant first(NavySurface bridge) {
        for (Entity body : bridge.owner().level().getEntities(
                bridge.owner(),
                query(bridge.bounds()),
                NavyBridgeOccupancy::eligible)) {
            Use use = use(body, bridge);
            if (use != Use.NONE) {
                return new Occupant(body, use);
            }
        }
        return null;
    }

    /**
     * Only living, non-galley, unmounted, physical, non-spectator bodies qualify, and players
     * count only while they are not flying.
     */
    static boolean eligible(Entity body) {
        return body instanceof LivingEntity
                && !(body instanceof AbstractGalleyEntity)
                && body.isAlive()
                && !body.isRemoved()
                && !body.isPassenger()
                && !body.noPhysics
                && !body.isSpectator()
                && (!(body instanceof Player player) || !player.getAbilities().flying);
    }

    private static Use use(Entity body, NavySurface bridge) {
        // Bodies the shore handoff ignores never use the bridge.
        if (NavyShoreHandoff.ignores(body, bridge)) return Use.NONE;
        boolean independent = independentlySupported(body);
        NavySurface current = NavyPlatformService.supportSurface(body);
        // attached requires the body's current support to be this exact bridge, with the body out
        // of water and lava.
        boolean attached = current != null
                && current.owner() == bridge.owner()
                && current.id().equals(bridge.id())
                && !body.isInWater()
                && !body.isInLava();
        return classify(bridge.bounds(), body.getBoundingBox(), independent, attached);
    }

    /** @param attached a body that already owns this exact surface and is not submerged. */
    static Use classify(NavyBounds span, AABB body, boolean independentSupport, boolean attached) {
        // Order matters here: support from another hull or from blocks overrides even direct span
        // support. A body that is not on the span becomes AIRBORNE only when it is attached and
        // NavyContacts.groundHeight finds a finite height for the span within the 0.025 and
        // AIRBORNE_HEIGHT limits.
        if (independentSupport) {
            return Use.NONE;
        }
        if (NavyCollision.supports(span, body)) {
            return Use.SPAN;
        }
        return attached && Double.isFinite(
                NavyContacts.groundHeight(List.of(span), body, 0.025, AIRBORNE_HEIGHT))
                ? Use.AIRBORNE
                : Use.NONE;
    }

    /** A body counts as settled unless it is moving upward faster than 0.1. */
    static boolean settled(Entity body) {
        // For example, an upward speed of 0.1 is settled and 0.12 is not, so a jumping body is
        // never independently supported.
        return body.getDeltaMovement().y <= 0.1;
    }

    static boolean closing(NavySurface surface) {
        // Decks never close. For a bridge, any connection with this id that is closing counts,
        // whatever its direction.
        return !surface.isDeck() && surface.owner().getNavyConnections().stream()
                .anyMatch(edge -> edge.id().equals(surface.id()) && edge.closing());
    }

    /** A settled body resting on another hull or on world blocks. */
    static boolean independentlySupported(Entity body) {
        // settled is checked first, so the hull and block scans are skipped for rising bodies.
        return settled(body)
                && (supportingHull(body) != null || worldSupported(body));
    }

    /**
     * Returns a nearby hull that supports the body's feet without overlapping its box.
     */
    static @Nullable AbstractGalleyEntity supportingHull(Entity body) {
        AABB box = body.getBoundingBox();
        for (AbstractGalleyEntity ship : NavyIndex.query(
                body.level(), box.inflate(0.08))) {
            NavyBounds hull = NavyCollision.hullBounds(ship);
            // Shrinking the box by 1.0e-5 means faces that only touch do not count as overlap. A
            // hull that overlaps the body is not treated as its floor.
            if (!hull.intersects(box.deflate(1.0e-5))
                    && NavyCollision.supports(hull, box)) {
                return ship;
            }
        }
        return null;
    }

    static boolean worldSupported(Entity body) {
        AABB box = body.getBoundingBox();
        // Requires the area to be loaded, a floor within the 0.025 and 0.06 limits below the feet,
        // and no block collision inside the slightly shrunk box, so a body embedded in blocks is
        // not counted as standing.
        return NavyShore.loaded(body.level(), box.inflate(0.08))
                && NavyShore.hasFloorBelow(body, 0.025, 0.06)
                && !body.level().getBlockCollisions(body, box.deflate(1.0e-5)).iterator().hasNext();
    }

    /**
     * A body found on a span, paired with how it uses it.
     */
    record Occupant(Entity entity, Use use) {}

    /**
     * SPAN means resting on the span, AIRBORNE means above it while still attached, and NONE means
     * not using it.
     */
    enum Use { NONE, SPAN, AIRBORNE }
}
