/*
 * Holds the evidence that a route made of deck legs (DeckPath) and ground legs can still be
 * followed by one unit, and rechecks that evidence cheaply. The constructor snapshots the unit's
 * body and ship configuration and records the terrain read along every world-touching point and
 * ground leg. It then installs a terrain watch and a gate snapshot over those bounds. valid()
 * compares these snapshots with the live world, while check() also proves deck edges one at a time
 * under a pathing budget and, in strict mode, reproves ground legs when nearby entity boxes
 * change. After close(), called directly or by a failed edge, the evidence never validates again.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;

final class NavyRouteEvidence implements AutoCloseable {
    private final BaseCombatEntity unit;
    /**
     * One deck segment to prove: the move from node-1 to node of path. planned is never cleared,
     * so each segment is proven at most once per evidence.
     */
    private static final class Edge { final DeckPath path; final int node; boolean planned; Edge(DeckPath p, int n) { path = p; node = n; } }
    private final List<Edge> edges = new ArrayList<>();
    private final PathTerrainDependencies reads = new PathTerrainDependencies();
    private final List<Path> legs;
    private final boolean strictGround;
    private final boolean groundReturnable;
    private final boolean hasGround;
    /**
     * Entity boxes the ground legs were last proven against; it stays null until the first strict
     * proof succeeds, so the first strict check always reproves.
     */
    private Object groundEntities;
    private final Object profile;
    private final List<UUID> owners = new ArrayList<>();
    /**
     * Index into edges where checkEdges resumes, so a budget cut-off continues at the same edge on
     * the next call.
     */
    private int cursor;
    /**
     * Starting at Long.MIN_VALUE keeps the first call from matching the per-tick cache.
     */
    private long checkedAt = Long.MIN_VALUE;
    private Object checkedState;
    private Boolean checked;
    private long revision;
    private ExhaustedPathResult terrain;
    private AABB bounds;
    private AABB groundBounds;
    private Vec3 watchOrigin;
    private Set<AABB> gates;
    private boolean closed;

    /** Incremented each time {@link #check()} stores a new result. */
    long revision() { return revision; }

    /**
     * Uses non-strict ground handling with groundReturnable false.
     */
    NavyRouteEvidence(BaseCombatEntity unit, List<Path> legs, PathTerrainDependencies source) {
        this(unit, legs, source, false, false);
    }

    NavyRouteEvidence(BaseCombatEntity unit, List<Path> legs, PathTerrainDependencies source, boolean strictGround, boolean groundReturnable) {
        this.strictGround = strictGround;
        this.groundReturnable = groundReturnable;
        this.unit = unit;
        this.legs = List.copyOf(legs);
        hasGround = legs.stream().anyMatch(leg -> !(leg instanceof DeckPath));
        // Ground legs, or an empty route, depend on the terrain the source search read, so those
        // reads are kept.
        if (hasGround || legs.isEmpty()) reads.include(source);
        // Node 0 starts a deck leg, so edges begin at node 1; a leg with n nodes yields n-1 edges.
        for (Path leg : legs) if (leg instanceof DeckPath p) for (int i = 1; i < p.getNodeCount(); i++) edges.add(new Edge(p, i));
        HashSet<UUID> seen = new HashSet<>();
        // Each ship referenced by a non-world anchor is listed once, in first-seen order, for
        // profile() to snapshot.
        for (Path leg : legs) if (leg instanceof DeckPath p) for (int i = 0; i < p.getNodeCount(); i++) if (!p.anchor(i).isWorld() && seen.add(p.anchor(i).ship())) owners.add(p.anchor(i).ship());
        // owners must be filled before the profile is taken, and observeRoute must run before the
        // watch because it sets watchOrigin and the read bounds.
        profile = profile();
        observeRoute();
        // A terrain watch is only needed when some part of the route touches the world.
        if (hasGround || legs.isEmpty() || watchOrigin != null) renewWatch();
    }

    /** Snapshot of body, fall and ship configuration; any change to it invalidates this evidence. */
    private Object profile() {
        List<Object> state = new ArrayList<>();
        Entity body = DeckTraversal.body(unit);
        state.add(List.of(body.getClass(), body.getBbWidth(), body.getBbHeight(), DeckTraversal.step(unit)));
        for (Path leg : legs) if (leg instanceof DeckPath p) state.add(DeckTraversal.fall(unit, p.returnable()));
        for (UUID id : owners) {
            AbstractGalleyEntity owner = NavyIndex.get(unit.level(), id);
            // A ship missing from the index contributes only its id, so a ship vanishing or
            // reappearing changes the snapshot; otherwise its collision profile and connection
            // topology keys are included.
            state.add(owner == null ? id : List.of(id, ShipCollisionProfile.get(owner), owner.getNavyConnections().stream().map(NavyConnection::topologyKey).toList()));
        }
        return List.copyOf(state);
    }

    /** Records the terrain read along every world point and ground leg of the route. */
    private void observeRoute() {
        Entity body = DeckTraversal.body(unit);
        for (Path leg : legs) {
            if (leg instanceof DeckPath p) {
                // World anchors on a deck leg are observed as single points.
                for (int i = 0; i < p.getNodeCount(); i++) if (p.anchor(i).isWorld()) { Vec3 pos = p.anchor(i).local(); observeGround(pos, pos, false); }
                continue;
            }
            for (int i = 0; i < leg.getNodeCount(); i++) {
                // Each ground node is paired with the one before it; node 0 pairs with itself, so
                // the start point is observed too.
                Vec3 a = leg.getEntityPosAtNode(body, Math.max(0, i - 1));
                Vec3 b = leg.getEntityPosAtNode(body, i);
                observeGround(a, b, true);
            }
        }
    }

    private void observeGround(Vec3 a, Vec3 b, boolean groundLeg) {
        Entity body = DeckTraversal.body(unit);
        // The box reaches from a lowered by step+1 to b raised by step+1 and is 2 wider than the
        // body, e.g. step 0.6 gives a vertical margin of 1.6 at each end.
        Vec3 low = a.add(0, -DeckTraversal.step(unit) - 1, 0), high = b.add(0, DeckTraversal.step(unit) + 1, 0);
        reads.observeConnection(low, high, body.getBbWidth() + 2, body.getBbHeight());
        if (watchOrigin == null) watchOrigin = a;
        if (groundLeg) {
            // Only ground legs grow groundBounds, the union of body boxes at both ends, which
            // check() scans for entity collisions.
            AABB edge = NavySurfaceQuery.body(low, body.getBbWidth() + 2, body.getBbHeight()).minmax(NavySurfaceQuery.body(high, body.getBbWidth() + 2, body.getBbHeight()));
            groundBounds = groundBounds == null ? edge : groundBounds.minmax(edge);
        }
    }

    /** Installs a fresh terrain watch over the observed bounds and remembers the gate obstacles inside them. */
    private void renewWatch() {
        PathTerrainDependencies retained = new PathTerrainDependencies();
        retained.include(reads);
        // Falls back to the unit's position when nothing was observed, and the bounds are inflated
        // by one block on each side.
        bounds = retained.queriedBounds(watchOrigin == null ? unit.position() : watchOrigin).inflate(1);
        // The previous watch is closed before it is replaced.
        if (terrain != null) terrain.close();
        terrain = new ExhaustedPathResult((ServerLevel) unit.level(), bounds, (int) Math.ceil(DeckTraversal.body(unit).getBbWidth()), BlockPos.containing(unit.position()), List.of(unit), retained);
        terrain.ownedBy(unit); terrain.retainUntilChanged(); terrain.finish(false);
        // Gate obstacles in the same bounds are snapshotted for valid() to compare against.
        gates = new HashSet<>(GateIndex.pathObstacles(unit, bounds, false));
    }

    boolean valid() {
        // Closed evidence, including evidence closed by a failed edge, is never valid again.
        if (closed || !Objects.equals(profile, profile())) return false;
        // Terrain and gate checks apply only when a watch was installed; without one gates is null
        // and is never read.
        if (terrain != null && (!terrain.validFor(List.of(unit)) || !gates.equals(new HashSet<>(GateIndex.pathObstacles(unit, bounds, false))))) return false;
        for (Path leg : legs) if (leg instanceof DeckPath p && !p.valid()) return false;
        return true;
    }

    /** Rechecks the remaining route edges; null means the pathing budget ran out before an answer. */
    Boolean check() {
        if (!valid()) return false;
        Entity body = DeckTraversal.body(unit);
        try (PathingBudget.Scope budget = PathingBudget.open(unit.level(), PathingBudget.Lane.DECK)) {
            // Two units pay for the base check; if none are left the result is null.
            if (!budget.take(2)) return null;
            // Entity collision boxes along the ground legs; a change forces the ground legs to be reproven.
            Set<AABB> entities = strictGround && hasGround && groundBounds != null
                    ? unit.level().getEntityCollisions(body, groundBounds).stream().flatMap(shape -> shape.toAabbs().stream()).collect(Collectors.toSet())
                    : Set.of();
            // The cache key combines entity boxes and each leg's progress, so advancing along a
            // leg or a moving entity forces a fresh check within the same tick.
            Object state = List.of(entities, legs.stream().map(Path::getNextNodeIndex).toList());
            long now = unit.level().getGameTime();
            // Same tick and same state return the stored answer without rechecking edges or
            // bumping revision.
            if (checkedAt == now && Objects.equals(checkedState, state)) return checked;
            Boolean result = checkEdges(budget);
            // Ground legs are reproven only in strict mode, only after the deck edges pass, and
            // only when the entity boxes differ from those last proven.
            if (Boolean.TRUE.equals(result) && strictGround && !Objects.equals(groundEntities, entities)) {
            try (PathingBudget.Scope groundBudget = PathingBudget.open(unit.level(), PathingBudget.Lane.LOCAL)) {
                for (Path leg : legs) if (!(leg instanceof DeckPath)) {
                    // Each ground leg is charged 2 plus 10 per node up front, e.g. a 5-node leg
                    // costs 52; a shortfall makes the result null.
                    if (!groundBudget.take(2 + leg.getNodeCount() * 10L)) { result = null; break; }
                    // Only segments ending at or after the next node are checked; a failing
                    // segment also sets the result to null, not false.
                    for (int i = Math.max(1, leg.getNextNodeIndex()); i < leg.getNodeCount(); i++)
                    if (!NavyShorePathJoin.connected(unit, body, leg.getEntityPosAtNode(body, i - 1), leg.getEntityPosAtNode(body, i), groundReturnable)) { result = null; break; }
                    // The inner break leaves only the node loop; this stops the remaining legs.
                    if (!Boolean.TRUE.equals(result)) break;
                }
            }
            // The entity boxes are only remembered once the ground legs were proven against them.
            if (Boolean.TRUE.equals(result)) groundEntities = entities;
            }
            // A null result is stored too, so a repeat call in the same tick with the same state
            // returns null without retrying.
            checkedAt = now;
            checkedState = state;
            checked = result;
            revision++;
            return result;
        }
    }

    private Boolean checkEdges(PathingBudget.Scope budget) {
        // Visits each edge at most once per call, round-robin from cursor; with no edges the loop
        // is skipped and true is returned, so the modulo never divides by zero.
        for (int processed = 0; processed < edges.size(); processed++) {
            Edge edge = edges.get(cursor);
            // Proven edges, finished paths and edges behind the path's next node are skipped.
            if (edge.planned || edge.path.isDone() || edge.node < edge.path.getNextNodeIndex()) { cursor = (cursor + 1) % edges.size(); continue; }
            // The cursor stays on this edge, so the next call resumes here.
            if (!budget.take(2)) return null;
            NavyAnchor from = edge.path.anchor(edge.node - 1);
            // The first edge starts from the query origin when the unit owns that origin.
            if (edge.node == 1 && DeckActorOrigins.owns(unit, edge.path.queryOrigin())) from = edge.path.queryOrigin();
            Boolean passable = DeckTraversal.planned(unit, from, edge.path.anchor(edge.node), edge.path.returnable());
            if (passable == null) return null;
            // An impassable edge closes the whole evidence, so valid() and every later check
            // return false.
            if (!passable) { close(); return false; }
            edge.planned = true;
            cursor = (cursor + 1) % edges.size();
        }
        return true;
    }

    /**
     * Tells whether the unit can join current at its next node from origin: true, false, or null
     * when the budget runs out.
     */
    static Boolean connect(BaseCombatEntity unit, Path current, NavyAnchor origin, boolean returnable) {
        if (current == null || current.getNodeCount() == 0) return false;
        // The index is clamped to the last node, so a finished path is joined at its end.
        int next = Math.min(current.getNextNodeIndex(), current.getNodeCount() - 1);
        Entity body = DeckTraversal.body(unit);
        try (PathingBudget.Scope budget = PathingBudget.open(unit.level(), current instanceof DeckPath ? PathingBudget.Lane.DECK : PathingBudget.Lane.LOCAL)) {
            if (current instanceof DeckPath dp) {
                if (!budget.take(2)) return null;
                if (origin == null) return false;
                // Skip the query origin node when the unit itself owns it.
                if (next == 0 && dp.getNodeCount() > 1 && DeckActorOrigins.owns(unit, dp.queryOrigin())) next = 1;
                NavyAnchor target = dp.anchor(next);
                // Already standing on the target anchor counts as joined without planning.
                if (origin.equals(target)) return true;
                return DeckTraversal.planned(unit, origin, target, returnable);
            }
            Vec3 target = current.getEntityPosAtNode(body, next);
            // Ground joins cost 2 plus ten per block of distance, rounded up, e.g. 3.2 blocks
            // costs 34.
            if (!budget.take(2 + (long) Math.ceil(body.position().distanceTo(target) * 10))) return null;
            // A squared distance below 1e-8, about 1e-4 blocks, counts as already at the node.
            if (body.position().distanceToSqr(target) < 1.0e-8) return true;
            return NavyShorePathJoin.connected(unit, body, body.position(), target, returnable);
        }
    }

    @Override
    public void close() {
        // Only the first call closes the watch, so the call from checkEdges and a later explicit
        // close() do not clash.
        if (!closed) {
            closed = true;
            if (terrain != null) terrain.close();
        }
    }
}
