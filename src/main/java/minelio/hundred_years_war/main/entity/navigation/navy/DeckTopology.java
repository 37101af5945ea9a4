/*
 * Caches, per level and per game tick, a navigation snapshot for each connected group of linked
 * galleys, and builds deck reachability on top of it for pathfinding. get gathers a ship's
 * connected component and reuses last tick's Snapshot when the sorted member list is unchanged. It
 * then maps every member to that same Snapshot, so the rest of the group hits the cache during the
 * tick. A Snapshot starts deck meshes asynchronously, derives bridge crossings and lazily builds
 * Regions per movement capability, whose reversed polygon graph Field searches breadth-first from
 * goal areas; invalidate discards every snapshot that includes a given ship.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipDeckGeometry;

public final class DeckTopology {
    /**
     * One polygon, by index into a member ship's deck mesh; the node type of the reachability
     * graph.
     */
    record Area(UUID ship, int polygon) {
    }

    /**
     * Equality over id, collision profile and connection keys is what decides whether a previous
     * Snapshot can be reused.
     */
    private record Member(UUID id, ShipCollisionProfile geometry, List<NavyConnection> edges) { }
    /**
     * A spanning connection with its landing anchor on the starting ship and, for ship-to-ship
     * connections, its landing anchor on the target ship; exit is null for shore connections.
     */
    record Bridge(NavyConnection edge, NavyAnchor entrance, @Nullable NavyAnchor exit) {
        public @Nullable NavyAnchor exit() {
            return exit;
        }
    }
    /**
     * Keyed weakly by level, so state for a discarded level does not keep it reachable.
     */
    private static final Map<Level, State> WORLDS = new WeakHashMap<>();
    private static final class State {
        /**
         * Long.MIN_VALUE makes the first get call roll the tick over.
         */
        long tick = Long.MIN_VALUE;
        /**
         * previous holds last tick's snapshots and current this tick's, both by ship id; several
         * ids can map to the same Snapshot.
         */
        final Map<UUID, Snapshot> previous = new HashMap<>();
        final Map<UUID, Snapshot> current = new HashMap<>();
        /**
         * For each ship, every Snapshot that includes it, held weakly so this list alone does not
         * keep dropped snapshots alive.
         */
        final Map<UUID, List<WeakReference<Snapshot>>> subscribers = new HashMap<>();
    }

    private DeckTopology() {
    }

    /**
     * Flags every snapshot containing the ship as invalid, including older ones reachable only
     * through subscribers. It then purges all invalid snapshots from both tick maps, which also
     * drops the entries of the ship's group mates, so their next get rebuilds.
     */
    public static void invalidate(Level level, UUID ship) {
        State state = WORLDS.get(level);
        if (state == null) return;
        Snapshot current = state.current.get(ship);
        Snapshot previous = state.previous.get(ship);
        if (current != null) current.valid = false;
        if (previous != null) previous.valid = false;
        List<WeakReference<Snapshot>> subscribers = state.subscribers.remove(ship);
        if (subscribers != null) {
            for (WeakReference<Snapshot> reference : subscribers) {
                Snapshot snapshot = reference.get();
                if (snapshot != null) snapshot.valid = false;
            }
        }
        state.current.values().removeIf(candidate -> !candidate.valid);
        state.previous.values().removeIf(candidate -> !candidate.valid);
    }

    static Snapshot get(AbstractGalleyEntity source) {
        Level level = source.level();
        State state = WORLDS.computeIfAbsent(level, ignored -> new State());
        // On the first call in a new game tick, this tick's map becomes last tick's and dead or
        // invalid weak references are pruned, so reuse only ever comes from the immediately
        // preceding tick.
        if (state.tick != level.getGameTime()) {
            state.previous.clear();
            state.previous.putAll(state.current);
            state.current.clear();
            state.tick = level.getGameTime();
            state.subscribers.values().forEach(list -> list.removeIf(ref -> {
                Snapshot live = ref.get();
                return live == null || !live.valid;
            }));
            state.subscribers.values().removeIf(List::isEmpty);
        }
        // A group mate may already have built this snapshot earlier in the tick.
        Snapshot cached = state.current.get(source.getUUID());
        if (cached != null) return cached;
        List<AbstractGalleyEntity> ships = NavyConnections.component(source);
        List<Member> members = new ArrayList<>();
        for (AbstractGalleyEntity ship : ships) {
            members.add(new Member(ship.getUUID(), ShipCollisionProfile.get(ship),
                    ship.getNavyConnections().stream().map(NavyConnection::topologyKey).toList()));
        }
        // Sorting by id makes the member list compare equal regardless of the order the component
        // was gathered in.
        members.sort(Comparator.comparing(Member::id));
        Snapshot prior = state.previous.get(source.getUUID());
        // Reusing the prior snapshot keeps its started meshes, regions and fields when nothing in
        // the group changed.
        Snapshot snapshot = prior != null && prior.members.equals(members)
                ? prior : new Snapshot(ships, members);
        // A replaced snapshot is flagged invalid, so anyone still holding it can see it is stale.
        if (prior != null && prior != snapshot) prior.valid = false;
        // Only a newly built snapshot subscribes, so a reused one is not listed again for each
        // member.
        if (snapshot != prior) {
            for (Member member : members) {
                state.subscribers.computeIfAbsent(member.id, ignored -> new ArrayList<>())
                        .add(new WeakReference<>(snapshot));
            }
        }
        for (Member member : members) state.current.put(member.id, snapshot);
        return snapshot;
    }

    /**
     * A fixed view of one ship group's membership, meshes and bridges, plus per-tick and
     * per-capability caches built from it.
     */
    static final class Snapshot {
        boolean valid = true;
        final List<Member> members;
        /**
         * Insertion order follows the id-sorted members.
         */
        final Map<UUID, CompletableFuture<DeckNavMesh>> meshes = new LinkedHashMap<>();
        final List<Bridge> bridges;
        /**
         * Access-ordered, so the first key is the least recently used capability, which regions
         * evicts once 16 are held.
         */
        private final Map<DeckLocalGraph.Capability, Regions> regions =
                new LinkedHashMap<>(16, .75f, true);
        private record Route(NavyFrame from, NavyFrame to, List<NavyAnchor> anchors) { }
        private final Map<UUID, Route> routes = new HashMap<>();
        /**
         * routeTick and environmentTick let route and environment reset their caches once per game
         * tick.
         */
        private long routeTick = Long.MIN_VALUE;
        private long environmentTick = Long.MIN_VALUE;
        private Object environment;

        Snapshot(List<AbstractGalleyEntity> ships, List<Member> members) {
            this.members = List.copyOf(members);
            for (Member member : members) {
                meshes.put(member.id, DeckNavMesh.prepare(member.geometry));
            }
            List<Bridge> bridges = new ArrayList<>();
            for (AbstractGalleyEntity ship : ships) {
                for (NavyConnection edge : ship.getNavyConnections()) {
                    // Only the ship a spanning connection starts from contributes its bridge.
                    if (!edge.from().equals(ship.getUUID()) || !edge.hasSpan()) continue;
                    // A ship-to-ship bridge is kept only when the target ship is in the index and
                    // belongs to this group.
                    AbstractGalleyEntity other = edge.shore() ? null : NavyIndex.get(ship.level(), edge.to());
                    if (!edge.shore() && (other == null || !meshes.containsKey(edge.to()))) continue;
                    NavyAnchor entry = new NavyAnchor(edge.from(), edge.from(),
                            ShipDeckGeometry.landing(ship, edge.fromPoint()));
                    NavyAnchor exit = other == null ? null : new NavyAnchor(edge.to(), edge.to(),
                            ShipDeckGeometry.landing(other, edge.toPoint()));
                    bridges.add(new Bridge(edge, entry, exit));
                }
            }
            this.bridges = List.copyOf(bridges);
        }

        boolean ready() {
            return meshes.values().stream().allMatch(CompletableFuture::isDone);
        }

        boolean failed() {
            return meshes.values().stream().anyMatch(CompletableFuture::isCompletedExceptionally);
        }

        /**
         * Builds a value that compares equal across ticks only while this snapshot stays the same
         * and every member keeps its block position and yaw bucket, so it can key results that
         * depend on ship poses. It is rebuilt at most once per tick, and members missing from the
         * index are left out.
         */
        Object environment(Level level) {
            if (environmentTick != level.getGameTime()) {
                List<Object> poses = new ArrayList<>();
                poses.add(this);
                for (Member member : members) {
                    AbstractGalleyEntity ship = NavyIndex.get(level, member.id);
                    if (ship != null) {
                        // Yaw is bucketed in 5-degree steps.
                        poses.add(List.of(member.id, ship.blockPosition(),
                                Math.round(ship.getYRot() / 5f)));
                    }
                }
                environment = List.copyOf(poses);
                environmentTick = level.getGameTime();
            }
            return environment;
        }

        /**
         * join blocks until every mesh is built and throws CompletionException if one failed, so
         * this returns without waiting only once ready() is true and failed() is false.
         */
        Map<UUID, DeckNavMesh> readyMeshes() {
            Map<UUID, DeckNavMesh> result = new HashMap<>();
            meshes.forEach((id, future) -> result.put(id, future.join()));
            return result;
        }

        /**
         * A new Regions joins every mesh while it is being built, so a cache miss here blocks
         * until all meshes are done.
         */
        Regions regions(DeckLocalGraph.Capability capability) {
            Regions existing = regions.get(capability);
            if (existing != null) return existing;
            if (regions.size() >= 16) regions.remove(regions.keySet().iterator().next());
            Regions built = new Regions(this, capability);
            regions.put(capability, built);
            return built;
        }

        /**
         * Turns a bridge into a walkable chain of anchors: the entrance, followed by samples no
         * more than 1.2 apart along the connection's route polyline. The result is cached per
         * connection for the current tick and reused only while both the ship's frame and the
         * connection's end frame are unchanged. An empty list means the ship, the connection
         * surface or the end frame is missing.
         */
        List<NavyAnchor> route(Level level, Bridge bridge) {
            if (routeTick != level.getGameTime()) {
                routes.clear();
                routeTick = level.getGameTime();
            }
            NavyConnection edge = bridge.edge;
            AbstractGalleyEntity ship = NavyIndex.get(level, edge.from());
            if (ship == null) return List.of();
            NavyFrame end = NavyConnections.endFrame(ship, edge, 1.0F);
            NavyFrame frame = ship.getNavyFrame();
            Route known = routes.get(edge.id());
            if (known != null && known.from.equals(frame) && known.to.equals(end)) return known.anchors;
            NavySurface surface = NavySurface.find(ship, edge.id());
            if (surface == null || end == null) return List.of();
            List<Vec3> route = NavyConnections.route(ship, edge, ship.getNavyFrame(), end);
            List<NavyAnchor> anchors = new ArrayList<>();
            anchors.add(bridge.entrance);
            for (int segment = 1; segment < route.size(); segment++) {
                Vec3 a = route.get(segment - 1), b = route.get(segment);
                // Segments shorter than 1e-4 are skipped, so they add no duplicate anchors.
                if (a.distanceToSqr(b) < 1.0e-8) continue;
                // Example: a segment 3.0 long gives ceil(2.5) = 3 samples at t = 1/3, 2/3 and 1;
                // the segment start is never sampled because the previous anchor already covers
                // it.
                int count = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 1.2));
                for (int i = 1; i <= count; i++) {
                    Vec3 sample = a.lerp(b, (double) i / count);
                    // Segment 1 lies on the starting deck, and segment 3 of a ship-to-ship route
                    // lies on the target deck in its end frame. Every other segment lies on the
                    // connection surface, and its anchors use the connection id as their surface.
                    anchors.add(segment == 1
                            ? new NavyAnchor(edge.from(), edge.from(), ship.getNavyFrame().local(sample))
                            : segment == 3 && !edge.shore()
                            ? new NavyAnchor(edge.to(), edge.to(), end.local(sample))
                            : new NavyAnchor(edge.from(), edge.id(), surface.frame().local(sample)));
                }
            }
            List<NavyAnchor> result = List.copyOf(anchors);
            routes.put(edge.id(), new Route(frame, end, result));
            return result;
        }
    }

    /**
     * Per capability, the passable links between deck polygons of all member meshes. Links are
     * stored reversed (target to sources) so Field can search backward from goals. Regions also
     * records which bridges touch each area and keeps a least-recently-used cache of fields per
     * goal set.
     */
    static final class Regions {
        private final Snapshot snapshot;
        private final DeckLocalGraph.Capability capability;
        private final Map<Area, Set<Area>> reverse = new HashMap<>();
        private final Map<Area, List<Bridge>> bridges = new HashMap<>();
        private final Map<List<Area>, Field> fields = new LinkedHashMap<>(32, .75f, true);

        Regions(Snapshot snapshot, DeckLocalGraph.Capability capability) {
            this.snapshot = snapshot;
            this.capability = capability;
            snapshot.meshes.forEach((ship, future) -> {
                DeckNavMesh mesh = future.join();
                for (DeckNavMesh.Portal portal : mesh.portals()) {
                    DeckNavMesh.Polygon a = mesh.polygon(portal.a()), b = mesh.polygon(portal.b());
                    double left = b.height(portal.left().x, portal.left().z) - a.height(portal.left().x, portal.left().z);
                    double right = b.height(portal.right().x, portal.right().z) - a.height(portal.right().x, portal.right().z);
                    // Passable from a to b when, across the portal's two endpoints, the smaller
                    // rise is at most step and the larger value is at least minus drop, each with
                    // 0.03 slack. Example: with step 0.6, rises of 0.5 and 0.7 give a minimum of
                    // 0.5, which is within 0.63, so the link is made.
                    if (Math.min(left, right) <= capability.step() + .03 && Math.max(left, right) >= -capability.drop() - .03) {
                        link(new Area(ship, portal.a()), new Area(ship, portal.b()));
                    }
                    // Same test with the differences negated, for the b to a direction.
                    if (Math.min(-left, -right) <= capability.step() + .03 && Math.max(-left, -right) >= -capability.drop() - .03) {
                        link(new Area(ship, portal.b()), new Area(ship, portal.a()));
                    }
                }
            });
            // Bridges are only linked for bodies narrow enough to cross them.
            if (capability.width() + .12 <= 2.2) for (Bridge bridge : snapshot.bridges) {
                // Every area near the entrance is linked both ways with every area near the exit;
                // shore bridges have no exit areas, so they are only registered on their entrance
                // areas.
                List<Area> from = areas(bridge.entrance);
                List<Area> to = bridge.exit == null ? List.of() : areas(bridge.exit);
                for (Area area : from) bridges.computeIfAbsent(area, ignored -> new ArrayList<>()).add(bridge);
                for (Area area : to) bridges.computeIfAbsent(area, ignored -> new ArrayList<>()).add(bridge);
                for (Area a : from) for (Area b : to) { link(a, b); link(b, a); }
            }
        }

        private void link(Area from, Area to) {
            reverse.computeIfAbsent(to, ignored -> new LinkedHashSet<>()).add(from);
        }

        List<Bridge> bridges(Area area) {
            return bridges.getOrDefault(area, List.of());
        }

        /**
         * An anchor on a connection surface resolves to the areas of its bridge's landing anchors;
         * world anchors resolve to none.
         */
        List<Area> areas(NavyAnchor point) {
            Set<Area> result = new LinkedHashSet<>();
            for (NavyAnchor endpoint : DeckTopology.regionEndpoints(point, snapshot.bridges)) result.addAll(hullAreas(endpoint));
            return List.copyOf(result);
        }

        /**
         * Keeps polygons that mesh.near returns within 0.8 whose closest point is within step +
         * 0.4 vertically of the anchor; the result is empty when the anchor's surface is not a
         * member ship.
         */
        private List<Area> hullAreas(NavyAnchor p) {
            CompletableFuture<DeckNavMesh> future = snapshot.meshes.get(p.surface());
            if (future == null) return List.of();
            DeckNavMesh mesh = future.join();
            List<Area> areas = new ArrayList<>();
            for (int id : mesh.near(p.local(), .8)) {
                if (Math.abs(mesh.polygon(id).closest(p.local()).y - p.local().y) <= capability.step() + .4) {
                    areas.add(new Area(p.surface(), id));
                }
            }
            return List.copyOf(areas);
        }

        /**
         * Fields are cached by their goal list; the access-ordered map evicts the least recently
         * used one at 64. A target with no areas gives a field that reaches nothing.
         */
        Field field(NavyAnchor target) {
            List<Area> goals = areas(target);
            Field existing = fields.get(goals);
            if (existing != null) return existing;
            Field built = new Field(reverse, goals);
            if (fields.size() >= 64) fields.remove(fields.keySet().iterator().next());
            fields.put(goals, built);
            return built;
        }
    }

    /**
     * An anchor on its own ship's deck is its own endpoint. One on a connection surface, where the
     * surface is the connection id and the ship is the starting ship, resolves to that bridge's
     * entrance and exit, if any. Anything else has no endpoints.
     */
    static List<NavyAnchor> regionEndpoints(NavyAnchor point, List<Bridge> bridges) {
        if (point.isWorld()) return List.of();
        if (point.ship().equals(point.surface())) return List.of(point);
        for (Bridge bridge : bridges) {
            if (bridge.edge.from().equals(point.ship()) && bridge.edge.id().equals(point.surface())) {
                return bridge.exit == null ? List.of(bridge.entrance) : List.of(bridge.entrance, bridge.exit);
            }
        }
        return List.of();
    }

    /**
     * Breadth-first field toward a set of goals: for each reached area, next holds the neighbour
     * one hop closer to a goal, so following next always gives a fewest-hop path.
     */
    static final class Field {
        private final Map<Area, Area> next = new HashMap<>();
        private final Set<Area> reached = new HashSet<>();

        Field(Map<Area, Set<Area>> reverse, List<Area> goals) {
            ArrayDeque<Area> queue = new ArrayDeque<>(goals);
            reached.addAll(goals);
            while (!queue.isEmpty()) {
                Area area = queue.remove();
                for (Area prior : reverse.getOrDefault(area, Set.of())) {
                    if (reached.add(prior)) {
                        next.put(prior, area);
                        queue.add(prior);
                    }
                }
            }
        }

        /**
         * Union of the next-chains from each reachable start down to a goal; a chain stops early
         * when it meets an area already collected, because the rest of that path is then already
         * in the set, and unreachable starts add nothing.
         */
        Set<Area> corridor(List<Area> starts) {
            Set<Area> result = new HashSet<>();
            for (Area start : starts) {
                if (!reached.contains(start)) continue;
                for (Area area = start; area != null && result.add(area); area = next.get(area)) {
                }
            }
            return Set.copyOf(result);
        }
    }
}
