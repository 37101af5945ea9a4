/*
 * Bakes, once per mesh and mover capability, the walk verdicts between portal sample points. It
 * also records which polygon pairs have at least one passable crossing. For every portal, each
 * sample is checked in both directions. Every ordered pair of sample points that lands in the same
 * polygon is then checked as well. Finished graphs are cached per mesh identity as futures built
 * off-thread, with at most 16 capabilities per mesh, and the least recently used finished ones are
 * evicted first.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Precomputed deck crossings for one mover capability. */
final class DeckLocalGraph {
    record Capability(double width, double height, double step, double drop) {}
    record Segment(Vec3 from, Vec3 to) {}
    record Crossing(int fromArea, int toArea) {}
    private static final int MAX_CAPABILITIES_PER_MESH = 16;
    /**
     * Keyed by mesh identity rather than equals, so only the same mesh object hits the cache.
     */
    private static final Map<DeckNavMesh, Map<Capability, CompletableFuture<DeckLocalGraph>>> CACHE = new IdentityHashMap<>();
    /**
     * Directed segment to verdict, for the exact sampled endpoints only.
     */
    private final Map<Segment, Boolean> crossings;
    private final List<Crossing> regions;
    private DeckLocalGraph(Map<Segment, Boolean> crossings, List<Crossing> regions) { this.crossings = Map.copyOf(crossings); this.regions = List.copyOf(regions); }

    static synchronized CompletableFuture<DeckLocalGraph> prepare(DeckNavMesh mesh, Capability capability) {
        // Access order is on, so get() moves an entry to the end and iteration starts at the least
        // recently used entry.
        var profiles = CACHE.computeIfAbsent(mesh, ignored -> new LinkedHashMap<>(16, .75F, true));
        CompletableFuture<DeckLocalGraph> existing = profiles.get(capability);
        if (existing != null) return existing;
        // Evicts only futures that have completed, oldest use first, because pending bakes cannot
        // be dropped.
        if (profiles.size() >= MAX_CAPABILITIES_PER_MESH) {
            var iterator = profiles.entrySet().iterator();
            while (iterator.hasNext() && profiles.size() >= MAX_CAPABILITIES_PER_MESH) if (iterator.next().getValue().isDone()) iterator.remove();
        }
        // Bounds the number of graphs retained per mesh.
        if (profiles.size() >= MAX_CAPABILITIES_PER_MESH) return CompletableFuture.completedFuture(new DeckLocalGraph(Map.of(), List.of()));
        CompletableFuture<DeckLocalGraph> future = CompletableFuture.supplyAsync(() -> bake(mesh, capability));
        profiles.put(capability, future);
        return future;
    }
    /**
     * Null means the segment was never baked. The Vec3 endpoints must equal sampled points
     * exactly.
     */
    @Nullable Boolean crossing(Vec3 from, Vec3 to) { return crossings.get(new Segment(from, to)); }
    List<Crossing> regions() { return regions; }

    private static DeckLocalGraph bake(DeckNavMesh mesh, Capability c) {
        Map<Integer, List<Vec3>> points = new HashMap<>();
        Map<Segment, Boolean> edges = new HashMap<>();
        List<Crossing> regions = new ArrayList<>();
        // Each portal is processed once, from its a side, and both directions are recorded.
        for (int id = 0; id < mesh.polygons().size(); id++) for (DeckNavMesh.Portal portal : mesh.portals(id)) {
            if (portal.a() != id) continue;
            boolean forward = false, reverse = false;
            for (DeckNavMesh.PortalSample sample : mesh.portalSamples(portal, c.width, c.step, c.drop)) {
                add(points, portal.a(), sample.from());
                add(points, portal.b(), sample.to());
                // |= does not short-circuit, so every sample is checked and stored even after a
                // pass is found.
                forward |= check(mesh, c, edges, sample.from(), sample.to());
                reverse |= check(mesh, c, edges, sample.to(), sample.from());
            }
            if (forward) regions.add(new Crossing(portal.a(), portal.b()));
            if (reverse) regions.add(new Crossing(portal.b(), portal.a()));
        }
        // Checks every ordered pair within a polygon, so n points cost n·(n−1) mesh queries, minus
        // those already cached.
        for (List<Vec3> area : points.values()) for (Vec3 from : area) for (Vec3 to : area) if (!from.equals(to)) check(mesh, c, edges, from, to);
        return new DeckLocalGraph(edges, regions);
    }
    /**
     * Keeps points unique by equals, using a linear scan.
     */
    private static void add(Map<Integer, List<Vec3>> areas, int polygon, Vec3 point) { var points = areas.computeIfAbsent(polygon, ignored -> new ArrayList<>()); if (!points.contains(point)) points.add(point); }
    // A null answer is no verdict; ask again until the mesh gives one.
    private static boolean check(DeckNavMesh mesh, Capability c, Map<Segment, Boolean> edges, Vec3 from, Vec3 to) {
        Segment key = new Segment(from, to);
        Boolean known = edges.get(key);
        if (known != null) return known;
        Boolean result;
        do result = mesh.crossing(from, to, c.width, c.height, c.step, c.drop);
        while (result == null);
        // Memoised so later pairs reuse the portal checks made above.
        edges.put(key, result);
        return result;
    }
}
