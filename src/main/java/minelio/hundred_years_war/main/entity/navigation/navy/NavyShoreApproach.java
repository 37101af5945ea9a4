/*
 * Decides whether a mob's body can move along short segments near a ship's shore bridge without
 * hitting hulls or other ships' bridges. `policy` hands out a cached `LocalPolicy` per mob, keyed
 * by exit port, entry port, body UUID, body width and guard height. `routeClear` and `clear` run
 * that policy over a point list or a single segment. Each policy rebuilds a zone around the entry
 * bridge's world route once per game tick and gathers obstacle parts lazily inside that zone.
 * Segments whose envelope misses the zone pass without any sweep; `front` separately checks that a
 * point lies just inland of the bridge's shore end.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShoreHandoff;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;

final class NavyShoreApproach {
    /**
     * Per-mob cap on cached policies; because the inner map is a `LinkedHashMap` in insertion
     * order, a full map evicts the earliest inserted key.
     */
    private static final int MAX_POLICIES = 16;
    /**
     * Weak keys let a mob's policies disappear once the mob is collected; the get-or-create
     * sequence in `policy` also locks this map so lookup, eviction and insertion happen together.
     */
    private static final Map<Mob, Map<PolicyKey, LocalPolicy>> POLICIES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Equality of this record decides cache hits, so a change of body, width or guard height
     * produces a new policy; width and height are also the dimensions every sweep uses.
     */
    private record PolicyKey(
            NavyDeckNavigator.ShorePort exit,
            NavyDeckNavigator.ShorePort entry,
            UUID body,
            float width,
            float height
    ) {}

    /**
     * Looks up the entry's anchor ship and its shore connection with the entry's bridge id, then
     * tests the point against that connection's end. Returns false when the ship is not indexed or
     * no such shore connection exists.
     */
    static boolean front(
            Mob mob,
            NavyDeckNavigator.ShorePort entry,
            Vec3 point
    ) {
        AbstractGalleyEntity owner =
                NavyIndex.get(mob.level(), entry.anchor().ship());
        if (owner == null) return false;
        NavyConnection edge = owner.getNavyConnections().stream()
                .filter(candidate -> candidate.id().equals(entry.bridge())
                        && candidate.shore()).findFirst().orElse(null);
        if (edge == null) return false;
        Vec3 end = edge.toPoint();
        // The inland direction runs from the world position of the bridge start to its end, with y
        // zeroed before normalizing so it stays horizontal.
        Vec3 inland = end.subtract(
                owner.getNavyFrame().world(edge.fromPoint()))
                .multiply(1.0, 0.0, 1.0).normalize();
        return front(
                point,
                end,
                inland,
                DeckTraversal.body(mob).getBbWidth()
        );
    }

    static boolean front(
            Vec3 point,
            Vec3 end,
            Vec3 inland,
            double width
    ) {
        // Rejects an inland vector that is not close to unit length, such as the result of
        // normalizing a zero horizontal offset.
        if (inland.horizontalDistanceSqr() < 0.99) return false;
        Vec3 offset = point.subtract(end);
        // `along` is the distance inland past the bridge end and `side` is the perpendicular
        // distance, taken from the 2D cross product. For width 0.6, `along` must lie in 0.38..4.0
        // and `side` must not exceed 1.04.
        double along = offset.dot(inland);
        double side = Math.abs(offset.x * inland.z - offset.z * inland.x);
        return along >= width * 0.5 + 0.08
                && along <= 4.0
                && side <= 1.04;
    }

    /**
     * Builds a list from the entry ship's UUID, frame, collision profile and connection topology
     * keys, so its equality changes when any of these does. Without an entry it returns an empty
     * list; when the ship is not indexed it returns the entry itself.
     */
    static Object geometry(Mob mob, NavyDeckNavigator.ShorePort entry) {
        if (entry == null) return List.of();
        AbstractGalleyEntity owner =
                NavyIndex.get(mob.level(), entry.anchor().ship());
        if (owner == null) return entry;
        return List.of(
                owner.getUUID(),
                owner.getNavyFrame(),
                ShipCollisionProfile.get(owner),
                owner.getNavyConnections().stream()
                        .map(NavyConnection::topologyKey).toList()
        );
    }

    static boolean routeClear(Mob mob, NavyDeckNavigator.ShorePort exit, NavyDeckNavigator.ShorePort entry,
                              List<Vec3> points) {
        BiPredicate<Vec3, Vec3> policy = policy(mob, exit, entry);
        for (int i = 0; i < points.size(); i++) {
            // The first point is tested as a zero-length segment from itself, then each point from
            // its predecessor; the first failure stops the scan.
            if (!policy.test(points.get(Math.max(0, i - 1)), points.get(i))) return false;
        }
        return true;
    }

    static boolean clear(Mob mob, NavyDeckNavigator.ShorePort exit, NavyDeckNavigator.ShorePort entry, Vec3 from, Vec3 to) {
        return policy(mob, exit, entry).test(from, to);
    }

    static BiPredicate<Vec3, Vec3> policy(Mob mob, NavyDeckNavigator.ShorePort exit,
                                          NavyDeckNavigator.ShorePort entry) {
        // Without an entry port there is no bridge to guard, so every segment passes.
        if (entry == null) return (from, to) -> true;
        Entity body = DeckTraversal.body(mob);
        PolicyKey key = new PolicyKey(
                exit,
                entry,
                body.getUUID(),
                body.getBbWidth(),
                guardHeight(mob)
        );
        synchronized (POLICIES) {
            Map<PolicyKey, LocalPolicy> policies =
                    POLICIES.computeIfAbsent(mob, ignored -> new LinkedHashMap<>());
            LocalPolicy known = policies.get(key);
            if (known != null) return known;
            // Eviction only happens on a miss, and hits never reorder the map, so the oldest
            // inserted policy goes first.
            if (policies.size() >= MAX_POLICIES) {
                policies.remove(policies.keySet().iterator().next());
            }
            LocalPolicy created = new LocalPolicy(mob, key);
            policies.put(key, created);
            return created;
        }
    }

    static float guardHeight(Mob mob) {
        return DeckTraversal.body(mob).getBbHeight();
    }

    /**
     * Holds the mob weakly because this object is a value in a weak-keyed map, and a strong
     * reference back to its key would keep that entry alive. `zone` and `obstacles` are per-tick
     * caches.
     */
    private static final class LocalPolicy implements BiPredicate<Vec3, Vec3> {
        private final WeakReference<Mob> actor;
        private final PolicyKey key;
        /**
         * `Long.MIN_VALUE` makes the first `test` always refresh the zone.
         */
        private long tick = Long.MIN_VALUE;
        private AABB zone;
        private NavyBounds obstacles;

        private LocalPolicy(Mob mob, PolicyKey key) {
            actor = new WeakReference<>(mob);
            this.key = key;
        }

        @Override
        public boolean test(Vec3 from, Vec3 to) {
            Mob mob = actor.get();
            // Fails closed when the mob is gone or its body no longer matches the key; a fresh
            // `policy` call then builds a policy with a matching key.
            if (mob == null || mob.isRemoved()) return false;
            Entity body = DeckTraversal.body(mob);
            if (!key.body.equals(body.getUUID())
                    || key.width != body.getBbWidth()
                    || key.height != guardHeight(mob)) return false;
            refreshZone(mob);
            return zone != null
                    && localClear(zone, () -> localObstacles(mob), from, to,
                    key.width, key.height);
        }

        /**
         * Runs at most once per game tick. It clears both caches, then, if the entry's shore edge
         * exists and has a span, bounds its world route and inflates that box by 5.18 horizontally
         * and 1.25 vertically. When no zone is built, `test` returns false.
         */
        private void refreshZone(Mob mob) {
            long now = mob.level().getGameTime();
            if (tick == now) return;
            tick = now;
            zone = null;
            obstacles = null;
            AbstractGalleyEntity owner =
                    NavyIndex.get(mob.level(), key.entry.anchor().ship());
            NavyConnection edge = shoreEdge(owner, key.entry);
            if (edge == null || !edge.hasSpan()) return;
            List<Vec3> route = NavyConnections.route(
                    owner,
                    edge,
                    owner.getNavyFrame(),
                    NavyFrame.WORLD
            );
            // Starts from a degenerate box at the first route point and grows it to include each
            // later point.
            AABB span = new AABB(route.get(0), route.get(0));
            for (int i = 1; i < route.size(); i++) {
                span = span.minmax(
                        new AABB(route.get(i), route.get(i)));
            }
            double margin = 4.8 + 0.38;
            zone = span.inflate(margin, 1.25, margin);
        }

        /**
         * Built on the first sweep that reaches the zone in a tick and reused until `refreshZone`
         * clears it. A missing or dead entry ship yields empty bounds.
         */
        private NavyBounds localObstacles(Mob mob) {
            if (obstacles != null) return obstacles;
            AbstractGalleyEntity owner =
                    NavyIndex.get(mob.level(), key.entry.anchor().ship());
            if (shoreEdge(owner, key.entry) == null) {
                return obstacles = NavyBounds.ofParts(List.of());
            }
            // Widens the zone by half the body width plus 0.10 horizontally and by height plus
            // 1.25 vertically. Ships are then queried a further 17 blocks out, and the owner is
            // added even if the query misses it.
            AABB collection = zone.inflate(
                    key.width * 0.5 + 0.10, key.height + 1.25,
                    key.width * 0.5 + 0.10);
            ArrayList<AbstractGalleyEntity> nearby =
                    new ArrayList<>(NavyIndex.query(
                            mob.level(), collection.inflate(17.0)));
            if (!nearby.contains(owner)) nearby.add(owner);
            List<ShipPart> parts = new ArrayList<>();
            for (AbstractGalleyEntity ship : nearby) {
                // On the exit ship the exit bridge is excluded; on other ships, `NavyShoreHandoff`
                // names the bridge to exclude for this body.
                UUID ignored = key.exit != null
                        && key.exit.anchor().ship().equals(ship.getUUID())
                        ? key.exit.bridge()
                        : NavyShoreHandoff.ignoredBridge(
                        DeckTraversal.body(mob), ship);
                // The entry bridge itself is never skipped as an obstacle.
                if (key.entry.anchor().ship().equals(ship.getUUID())
                        && key.entry.bridge().equals(ignored)) {
                    ignored = null;
                }
                // Hull parts count even for a ship that is no longer alive; only its bridges are
                // skipped.
                parts.addAll(NavyCollision.hullBounds(ship)
                        .queryParts(collection));
                if (!ship.isAlive()) continue;
                for (NavyConnection edge
                        : ship.getNavyConnections()) {
                    // Keeps only spanned connections that originate on this ship. Because `&&`
                    // binds tighter than `||`, a shore connection is skipped only when it is the
                    // ignored one.
                    if (!edge.from().equals(ship.getUUID())
                            || !edge.hasSpan()
                            || edge.shore()
                            && edge.id().equals(ignored)) {
                        continue;
                    }
                    // The bridge surface is built between the ship frame and the connection's end
                    // frame, and only its walking parts inside the collection box become
                    // obstacles.
                    NavyFrame end = NavyConnections.endFrame(
                            ship, edge, 1F);
                    if (end == null) continue;
                    NavySurface bridge =
                            NavyConnections.bridge(ship, edge,
                                    ship.getNavyFrame(), end);
                    if (bridge != null) {
                        parts.addAll(bridge.walkingBounds()
                                .queryParts(collection));
                    }
                }
            }
            return obstacles = NavyBounds.ofParts(parts);
        }
    }

    /**
     * Returns null for a missing or dead owner. Unlike `front`, it also requires the connection to
     * start on the owner itself.
     */
    private static NavyConnection shoreEdge(AbstractGalleyEntity owner,
                                            NavyDeckNavigator.ShorePort entry) {
        return owner == null || !owner.isAlive()
                ? null
                : owner.getNavyConnections().stream()
                .filter(edge -> edge.from().equals(owner.getUUID())
                        && edge.shore()
                        && edge.id().equals(entry.bridge()))
                .findFirst().orElse(null);
    }

    /**
     * The obstacle supplier is only called when the segment's envelope touches the zone, so
     * distant segments never trigger obstacle collection.
     */
    static boolean localClear(AABB zone, Supplier<NavyBounds> obstacles,
                              Vec3 from, Vec3 to, double width, double height) {
        return !zone.intersects(envelope(from, to, width, height))
                || shapeClear(obstacles.get(), from, to, width, height);
    }

    /**
     * Pads by half of width plus 0.08 horizontally around both endpoints, and spans from the lower
     * y plus 0.0002 up to the higher y plus height. For width 0.6 the pad is 0.34.
     */
    private static AABB envelope(Vec3 from, Vec3 to, double width, double height) {
        double radius = (width + 0.08) * 0.5;
        return new AABB(Math.min(from.x, to.x) - radius, Math.min(from.y, to.y) + 0.0002,
                Math.min(from.z, to.z) - radius, Math.max(from.x, to.x) + radius,
                Math.max(from.y, to.y) + height + 0.0002, Math.max(from.z, to.z) + radius);
    }

    private static boolean shapeClear(NavyBounds shape, Vec3 from, Vec3 to,
                                      double width, double height) {
        return NavyGroundClearance.sweepClear(shape, from, to, width, height);
    }

    /**
     * Every shape must pass the sweep; an empty collection is clear.
     */
    static boolean clear(Collection<NavyBounds> shapes, Vec3 from, Vec3 to, double width, double height) {
        return shapes.stream().allMatch(shape -> shapeClear(shape, from, to, width, height));
    }

    private NavyShoreApproach() {}
}
