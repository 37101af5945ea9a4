/*
 * Describes a combat destination either as a fixed land block or as an anchor in a ship's local
 * frame, and decides whether a unit can reach it. capture walks an entity's vehicle chain and the
 * nearby ship decks to build a target for where that entity stands. connectivity compares the
 * unit's captured origin with a destination anchor, and uses a bounded breadth-first search over
 * ship connections (graph) when the two ends lie on different ships. canMove, move and
 * remainsConnected combine that verdict with the water-rescue rules before deck navigation is
 * asked to approach. save and load round-trip a target through NBT.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShoreHandoff;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.goals.NavyAttackMoveBoardingGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class CombatSurfaceTarget {
    /**
     * Never null: anchored rejects null, and ground builds a shore anchor at the block's bottom
     * centre.
     */
    private final NavyAnchor anchor;
    @Nullable
    private final BlockPos ground;

    private CombatSurfaceTarget(NavyAnchor anchor, @Nullable BlockPos ground) {
        this.anchor = anchor;
        this.ground = ground;
    }

    public static CombatSurfaceTarget ground(BlockPos point) {
        // An immutable copy, so a mutable BlockPos that the caller later reuses cannot move the
        // stored target.
        BlockPos fixed = point.immutable();
        return new CombatSurfaceTarget(
                NavyAnchor.shore(Vec3.atBottomCenterOf(fixed)), fixed);
    }

    public static CombatSurfaceTarget anchored(NavyAnchor anchor) {
        return new CombatSurfaceTarget(Objects.requireNonNull(anchor), null);
    }

    public NavyAnchor anchor() {
        return anchor;
    }

    boolean isBlockTarget() {
        return ground != null;
    }

    public boolean isNaval() {
        return !anchor.isWorld();
    }

    @Nullable
    public Vec3 position(Level level) {
        // Block targets pass the anchor's local point through projectCommandPositionToWorld rather
        // than resolving the shore anchor directly.
        return ground == null
                ? anchor.world(level)
                : SableEntityRotationCompat.projectCommandPositionToWorld(
                        level, anchor.local());
    }

    /**
     * Block targets get a fresh shore anchor at the projected position, so navigation follows the
     * projection rather than the stored anchor.
     */
    public NavyAnchor navigationAnchor(Level level) {
        return ground == null
                ? anchor
                : NavyAnchor.shore(position(level));
    }

    @Nullable
    public BlockPos blockPosition(Level level) {
        // Block targets return the stored block unchanged; otherwise the world point is floored
        // per axis, e.g. (10.7, 64.0, -3.2) gives (10, 64, -4).
        if (ground != null) return ground;
        Vec3 world = position(level);
        return world == null ? null : BlockPos.containing(world);
    }

    public boolean sameSurface(@Nullable CombatSurfaceTarget other) {
        // Surface ids must match, and then either both anchors are world anchors or their ship
        // UUIDs match; if only one is a world anchor, the ship comparison decides.
        return other != null
                && anchor.surface().equals(other.anchor.surface())
                && ((anchor.isWorld() && other.anchor.isWorld())
                        || anchor.ship().equals(other.anchor.ship()));
    }

    public boolean sameTarget(@Nullable CombatSurfaceTarget other,
                              double tolerance) {
        // Compares squared local distances to avoid a square root, e.g. a tolerance of 0.5 accepts
        // a squared distance up to 0.25.
        return sameSurface(other)
                && anchor.local().distanceToSqr(other.anchor.local())
                        <= tolerance * tolerance;
    }

    @Nullable
    public static CombatSurfaceTarget capture(Entity entity) {
        // Null or removed entities yield no target, which callers treat as undecidable.
        if (entity == null || entity.isRemoved()) return null;
        Entity body = entity instanceof BaseCombatEntity unit
                ? DeckTraversal.body(unit)
                : entity;
        // Walk the vehicle chain; a ship or attached platform in it decides
        // the surface.
        Set<Entity> seen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        Entity vehicle;
        for (Entity carrier = body;
             carrier != null && seen.add(carrier);
             carrier = vehicle) {
            // A galley in the chain uses its own UUID as both ship and surface id, with the body's
            // position in that galley's navy frame.
            if (carrier instanceof AbstractGalleyEntity ship) {
                return anchored(new NavyAnchor(
                        ship.getUUID(),
                        ship.getUUID(),
                        ship.getNavyFrame().local(body.position())));
            }
            NavyAnchor attached =
                    NavyPlatformService.actualAnchor(carrier);
            NavySurface surface =
                    attached == null ? null : attached.resolve(entity.level());
            // A platform-attached carrier counts when its bounds rest on the attachment bounds or
            // the platform service still retains it.
            if (surface != null
                    && (NavyCollision.supports(
                            NavyCollision.attachmentBounds(
                                    surface, carrier.getBoundingBox()),
                            carrier.getBoundingBox())
                            || NavyPlatformService.retained(carrier, surface))) {
                return anchored(attached);
            }
            vehicle = carrier.getVehicle();
            if (vehicle == null) {
                // The outermost carrier is used for the deck contact search.
                body = carrier;
                break;
            }
        }
        NavyAnchor contact = null;
        int candidates = 0;
        // Deck contact search over ships near the body's box, grown by 0.08 so that bodies resting
        // exactly on a deck are still found.
        for (AbstractGalleyEntity ship : NavyIndex.query(
                entity.level(),
                body.getBoundingBox().inflate(0.08))) {
            // The 33rd candidate ship aborts the capture with null rather than searching further.
            if (++candidates > 32) return null;
            for (NavySurface surface : NavySurface.all(ship)) {
                if (NavyShoreHandoff.ignores(body, surface)) continue;
                if (!NavyCollision.supports(
                        NavyCollision.attachmentBounds(
                                surface, body.getBoundingBox()),
                        body.getBoundingBox())) continue;
                // Matching the same ship and surface again only replaces contact with the later
                // position.
                NavyAnchor found = new NavyAnchor(
                        ship.getUUID(),
                        surface.id(),
                        surface.frame().local(body.position()));
                if (contact != null && (
                        !contact.ship().equals(found.ship())
                                || !contact.surface().equals(
                                        found.surface()))) {
                    // More than one deck is ambiguous boarding input.
                    return null;
                }
                contact = found;
            }
        }
        // With no supporting deck, the entity counts as on land at its long-distance pathing
        // block.
        return contact == null
                ? ground(SableEntityRotationCompat
                        .getLongDistancePathingBlockPos(body))
                : anchored(contact);
    }

    public static boolean requiresNavalMovement(
            BaseCombatEntity unit,
            @Nullable CombatSurfaceTarget target) {
        // Galleys never need naval movement, and neither does a missing target; otherwise a naval
        // target or a unit standing on a naval surface requires it.
        if (unit instanceof AbstractGalleyEntity || target == null) {
            return false;
        }
        CombatSurfaceTarget start = capture(unit);
        return target.isNaval() || start != null && start.isNaval();
    }

    public enum Connectivity {
        CONNECTED,
        DISCONNECTED,
        /**
         * UNKNOWN means the loaded state cannot settle the question, e.g. an unloaded ship or an
         * ambiguous capture.
         */
        UNKNOWN
    }

    public static Connectivity connectivity(BaseCombatEntity unit,
                                            NavyAnchor destination) {
        return connectivity(unit, destination, false);
    }

    /**
     * Entry mode lets reachable shore links count as a connection, not only direct ship-to-ship
     * links.
     */
    static Connectivity entryConnectivity(BaseCombatEntity unit,
                                          NavyAnchor destination) {
        return connectivity(unit, destination, true);
    }

    private static Connectivity connectivity(BaseCombatEntity unit,
                                                  NavyAnchor destination,
                                                  boolean entryOnly) {
        if (destination == null || !destination.finite()) {
            return Connectivity.DISCONNECTED;
        }
        CombatSurfaceTarget origin = capture(unit);
        // A failed capture of the unit, such as ambiguous decks or too many nearby ships, is
        // undecidable.
        if (origin == null) return Connectivity.UNKNOWN;
        NavyAnchor start = origin.navigationAnchor(unit.level());
        // Land-to-land routes are not judged here.
        if (start.isWorld() && destination.isWorld()) {
            return Connectivity.UNKNOWN;
        }
        NavySurface from = start.resolve(unit.level());
        NavySurface to = destination.resolve(unit.level());
        // A naval end whose surface cannot be resolved is not decidable.
        if ((!start.isWorld() && from == null)
                || (!destination.isWorld() && to == null)) {
            return Connectivity.UNKNOWN;
        }
        // A non-deck destination surface must allow traversal from this start, whatever the ship
        // graph says.
        if (to != null && !to.isDeck()
                && !NavyConnections.allowsTraversal(to.owner(), to.id(), start)) {
            return Connectivity.DISCONNECTED;
        }
        // Both ends on the same ship are always connected.
        if (from != null && to != null && from.owner() == to.owner()) {
            return Connectivity.CONNECTED;
        }
        // a is null only for a world start, and that case never reaches the destination.isWorld
        // branch, because both ends on land returned earlier.
        GraphAccess a = from == null
                ? null
                : graph(from.owner(), start);
        if (destination.isWorld()) {
            // Naval start to land: entry mode accepts a reachable shore link; otherwise the route
            // is disconnected only when the search was complete and found no shore.
            return entryOnly && a.shore
                    ? Connectivity.CONNECTED
                    : !a.shore && !a.incomplete
                            ? Connectivity.DISCONNECTED
                            : Connectivity.UNKNOWN;
        }
        // The destination is naval here, so to was resolved; a is non-null past the next branch
        // because start is then naval too.
        GraphAccess b = graph(to.owner(), start);
        if (start.isWorld()) {
            return entryOnly && b.shore
                    ? Connectivity.CONNECTED
                    : !b.shore && !b.incomplete
                            ? Connectivity.DISCONNECTED
                            : Connectivity.UNKNOWN;
        }
        // The destination ship was reached through ship-to-ship links from the start ship.
        if (a.ships.contains(to.owner().getUUID())) {
            return Connectivity.CONNECTED;
        }
        // Separate ship groups: entry mode may join them through shore on both sides; otherwise
        // they are disconnected only if both searches were complete and at least one side has no
        // shore, e.g. a.shore true, b.shore false, both complete gives DISCONNECTED.
        return entryOnly && a.shore && b.shore
                ? Connectivity.CONNECTED
                : !a.incomplete && !b.incomplete && (!a.shore || !b.shore)
                    ? Connectivity.DISCONNECTED
                    : Connectivity.UNKNOWN;
    }

    public static boolean canAttemptRoute(BaseCombatEntity unit,
                                          NavyAnchor destination) {
        // UNKNOWN still permits an attempt; only a proven DISCONNECTED blocks the route.
        return connectivity(unit, destination) != Connectivity.DISCONNECTED;
    }

    /**
     * ships holds the visited ship UUIDs, shore whether a loaded landing was reachable, and
     * incomplete whether anything unloaded or missing could hide a link.
     */
    private record GraphAccess(Set<UUID> ships, boolean shore,
                               boolean incomplete) {
    }

    public static boolean canAttemptDeckRoute(Level level,
                                              NavyAnchor start,
                                              NavyAnchor destination) {
        NavySurface from = start.resolve(level);
        NavySurface to = destination.resolve(level);
        // Unlike connectivity, both ends must resolve to surfaces, and shore links never help
        // here.
        if (from == null || to == null
                || !(to.isDeck() || NavyConnections.allowsTraversal(
                        to.owner(), to.id(), start))) {
            return false;
        }
        return from.owner() == to.owner()
                || graph(from.owner(), start).ships.contains(to.owner().getUUID());
    }

    private static GraphAccess graph(AbstractGalleyEntity root,
                                     NavyAnchor start) {
        Set<UUID> visited = new HashSet<>();
        ArrayDeque<AbstractGalleyEntity> pending = new ArrayDeque<>();
        pending.add(root);
        boolean shore = false;
        boolean incomplete = false;
        // At most 16 ships are visited per search.
        while (!pending.isEmpty() && visited.size() < 16) {
            AbstractGalleyEntity ship = pending.removeFirst();
            // Dead, removed or already visited ships are skipped, so duplicates in the queue are
            // harmless.
            if (!ship.isAlive() || ship.isRemoved()
                    || !visited.add(ship.getUUID())) continue;
            for (NavyConnection edge : ship.getNavyConnections()) {
                if (!edge.allowsTraversal(start)) continue;
                AbstractGalleyEntity owner = NavyIndex.get(
                        root.level(), edge.from());
                // An edge whose owning ship or surface cannot be found makes the result incomplete
                // instead of ending the search.
                if (owner == null
                        || NavySurface.find(owner, edge.id()) == null) {
                    incomplete = true;
                    continue;
                }
                if (edge.shore()) {
                    // A shore link counts only if its landing chunk is loaded.
                    boolean loaded = root.level().hasChunkAt(
                            BlockPos.containing(edge.toPoint()));
                    shore |= loaded;
                    incomplete |= !loaded;
                    continue;
                }
                AbstractGalleyEntity next = NavyIndex.get(
                        root.level(), edge.other(ship.getUUID()));
                if (next == null) {
                    // The connected ship is not loaded.
                    incomplete = true;
                    continue;
                }
                if (!visited.contains(next.getUUID())) pending.addLast(next);
            }
        }
        // Unvisited ships left in the queue when the 16-ship cap stops the search also mark it
        // incomplete, e.g. 16 visited with one new ship still pending.
        return new GraphAccess(visited, shore,
                incomplete || pending.stream()
                        .anyMatch(ship -> !visited.contains(ship.getUUID())));
    }

    public static boolean canMove(BaseCombatEntity unit,
                                  @Nullable CombatSurfaceTarget target) {
        // Null or non-finite targets and reserved crew never move.
        if (target == null || !target.anchor.finite()
                || NavyAttackMoveBoardingGoal.isReservedCrew(unit)) {
            return false;
        }
        NavyAnchor destination = target.navigationAnchor(unit.level());
        // When friendly ingress is required, the water-rescue verdict replaces the connectivity
        // check.
        if (NavyWaterRescue.requiresFriendlyIngress(unit, destination)) {
            return NavyWaterRescue.canPursue(unit, destination);
        }
        return unit instanceof AbstractGalleyEntity
                || canAttemptRoute(unit, destination);
    }

    public static boolean move(BaseCombatEntity unit,
                               @Nullable CombatSurfaceTarget target,
                               double speed) {
        BaseCombatNavigation navigation =
                NavyNavigation.owner(unit);
        // canMove has already rejected a null target before it is dereferenced below; movement
        // also needs naval travel or a deck order that has mixed orders.
        if (!canMove(unit, target) || navigation == null
                || !requiresNavalMovement(unit, target)
                        && !navigation.deck().hasMixedOrder()) {
            return false;
        }
        // Water rescue gets the first chance at naval targets; deck navigation is the fallback.
        if (target.isNaval() && NavyWaterRescue
                .of(unit)
                .moveForCombat(
                        unit,
                        target.navigationAnchor(unit.level()),
                        speed)) {
            return true;
        }
        return navigation.deck().requestCombatApproach(
                target.navigationAnchor(unit.level()),
                speed);
    }

    public static boolean remainsConnected(BaseCombatEntity unit,
                                           @Nullable CombatSurfaceTarget target) {
        // Same test as canMove, but finiteness and reserved crew are not checked, so a target
        // already being pursued is judged only on reachability.
        if (target == null) return false;
        NavyAnchor destination = target.navigationAnchor(unit.level());
        if (NavyWaterRescue.requiresFriendlyIngress(unit, destination)) {
            return NavyWaterRescue.canPursue(unit, destination);
        }
        return unit instanceof AbstractGalleyEntity
                || canAttemptRoute(unit, destination);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Block targets store only the block; their shore anchor is rebuilt through ground on
        // load.
        if (ground != null) tag.putLong("Block", ground.asLong());
        else tag.put("Anchor", anchor.save());
        return tag;
    }

    @Nullable
    public static CombatSurfaceTarget load(CompoundTag tag) {
        // A block entry wins over an anchor entry; a tag with neither, or an anchor that fails to
        // load, yields null.
        if (tag.contains("Block", Tag.TAG_LONG)) {
            return ground(BlockPos.of(tag.getLong("Block")));
        }
        if (!tag.contains("Anchor", Tag.TAG_COMPOUND)) return null;
        NavyAnchor anchor = NavyAnchor.load(tag.getCompound("Anchor"));
        return anchor == null ? null : anchored(anchor);
    }
}
