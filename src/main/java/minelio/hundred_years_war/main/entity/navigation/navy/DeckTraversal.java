/*
 * Decides whether a mob's walking body can get between two points on ship decks, boarding bridges
 * and the shore, both when planning a path and when steering each step. Planning enters through
 * planned: plain same-deck moves are tested against a DeckNavMesh that is prepared asynchronously,
 * and every other crossing goes to the bridge cache or to between. between gathers the collision
 * shapes of the connected ship group, and of the shore when needed, and then simulates the walk
 * with crossing. There are two walk simulations. Geometry samples standing heights every 0.15
 * blocks and can be resumed in batches, while steeringTarget pushes the body through 0.1-block
 * substeps. Most checks then repeat the move against external collision as three passes: up,
 * across and down.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyContacts;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;

/** Traversal queries for deck and bridge movement. */
public final class DeckTraversal {
    private DeckTraversal() {}

    public static Entity body(Mob mob) {
        // A BaseCombatEntity may path on behalf of another entity, and then that entity's size and
        // step height drive every check. A null pathing target falls back to the mob, so callers
        // never get null.
        Entity body = mob instanceof BaseCombatEntity unit ? unit.getPathingPositionTarget() : mob;
        return body == null ? mob : body;
    }

    /**
     * Every step limit here is the body's step height, not the mob's, so it matches the width and
     * height used in the same checks.
     */
    public static double step(Mob mob) { return NavyCollision.stepHeight(body(mob)); }

    public static double fall(Mob mob, boolean returnable) {
        // A returnable crossing may not drop further than the body could climb back. For example,
        // with step 0.6 and a max fall of 3, a returnable crossing allows a drop of 0.6 and any
        // other crossing allows 3.
        return returnable ? step(mob) : Math.max(step(mob), mob.getMaxFallDistance());
    }

    /** Plans a crossing between two anchors; returns null while the deck mesh is still being prepared. */
    @Nullable
    public static Boolean planned(Mob mob, NavyAnchor from, NavyAnchor to, boolean returnable) {
        // Missing or non-finite anchors are a definite false, never the null "not ready" answer.
        if (from == null || to == null || !from.finite() || !to.finite()) return false;
        // Only a move between two points on the same ship's own deck uses the mesh. World anchors,
        // bridge surfaces (where surface differs from ship) and moves that change ship or surface
        // all go to the bridge cache.
        if (from.isWorld() || !from.ship().equals(from.surface())
                || !from.ship().equals(to.ship()) || !from.surface().equals(to.surface())) {
            return planningBridge(mob, from, to, returnable);
        }
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), from.ship());
        if (owner == null || !owner.isAlive()) return false;
        // The mesh is built from the ship's collision profile. While the future is unfinished the
        // answer is null, and the caller must ask again later instead of treating the crossing as
        // blocked.
        CompletableFuture<DeckNavMesh> mesh = DeckNavMesh.prepare(ShipCollisionProfile.get(owner));
        if (!mesh.isDone()) return null;
        if (mesh.isCompletedExceptionally()) return false;
        // DeckStartAccess can approve the crossing before any mesh geometry is tested.
        if (DeckStartAccess.permits(mob, from, to, returnable)) return true;
        // join cannot block or throw here, because completion and a non-exceptional result were
        // both checked above.
        return cachedLocal(mob, mesh.join(), from, to, returnable);
    }

    /** Bridge crossings during planning are answered from the bridge cache. */
    public static boolean planningBridge(Mob mob, NavyAnchor from, NavyAnchor to, boolean returnable) { return DeckBridgeCache.crossing(mob, from, to, returnable); }

    /** Checks a crossing on one deck; inside a boarding corridor the dynamic crossing check is used instead. */
    public static boolean local(Mob mob, DeckNavMesh mesh, NavyAnchor from, NavyAnchor to, boolean returnable) {
        NavySurface surface = from.resolve(mob.level());
        if (surface == null) return false;
        var body = body(mob);
        // The query box covers the body standing at both endpoints, converted from deck-local to
        // world coordinates through the surface frame.
        var query = NavySurfaceQuery.body(surface.frame().world(from.local()), body.getBbWidth(), body.getBbHeight())
                .minmax(NavySurfaceQuery.body(surface.frame().world(to.local()), body.getBbWidth(), body.getBbHeight()));
        // Inside a boarding corridor the mesh is skipped and the dynamic shape-based check decides
        // alone, including its own external clearance.
        if (NavyCollision.inBoardingCorridor(surface.owner(), query)) return between(mob, from, to, returnable);
        // Outside a corridor, both the mesh sweep and the live external-collision clearance must
        // pass.
        return local(mesh, from.local(), to.local(), body.getBbWidth(), body.getBbHeight(), step(mob), fall(mob, returnable))
                && worldClear(mob, from, to);
    }

    @Nullable
    static Boolean cachedLocal(Mob mob, DeckNavMesh mesh, NavyAnchor from, NavyAnchor to, boolean returnable) {
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), from.ship());
        // Only anchors on the ship's own deck are handled here; bridge-surface anchors return
        // false.
        if (owner == null || !owner.isAlive() || !from.ship().equals(from.surface())) return false;
        var body = body(mob);
        var perf = NavyPathPerf.current();
        long began = NavyPathPerf.clock(perf);
        Boolean result;
        try {
            // The tilt is the angle in radians between the ship's up axis and world vertical,
            // taken from the y component of the frame's y axis. The value is clamped to [-1, 1]
            // because rounding just past 1 would make acos return NaN. A level ship gives y = 1
            // and a tilt of 0.
            double tilt = Math.acos(Math.max(-1.0, Math.min(1.0, owner.getNavyFrame().y().y)));
            // A planning-segment hit accepts at once. Otherwise staticCrossing answers, and it may
            // give null as well as true or false.
            result = mesh.planningSegment(from.local(), to.local(), body.getBbWidth(), body.getBbHeight(), tilt)
                    ? Boolean.TRUE : mesh.staticCrossing(from.local(), to.local(), body.getBbWidth(), body.getBbHeight(), step(mob), fall(mob, returnable));
        } finally {
            // The geometry stage is reported in finally, so its time is recorded even when a mesh
            // call throws.
            NavyPathPerf.stage(perf, "geometry", began);
        }
        if (Boolean.TRUE.equals(result)) return true;
        // A crossing the mesh does not approve gets a second chance from the bridge cache. If that
        // fails too, the mesh's own false or null is returned unchanged.
        return planningBridge(mob, from, to, returnable) ? Boolean.TRUE : result;
    }

    /**
     * Distance within which a supporting surface is searched: 1.3 times width plus 0.15, never
     * below 0.35. A width of 0.6 gives 0.93; a width of 0.1 gives 0.28, which is raised to 0.35.
     */
    private static double contactRange(Entity body) { return Math.max(0.35, body.getBbWidth() * 1.3 + 0.15); }

    private static List<NavyBounds> shapes(NavySurface source, Entity body, Vec3 start, Vec3 end) {
        return shapes(source, body, start, end, true);
    }

    private static List<NavyBounds> shapes(
            NavySurface source, Entity body, Vec3 start, Vec3 end, boolean includeWorld
    ) {
        // The box spans the body at both endpoints, so shapes anywhere along the straight move are
        // collected.
        var query = NavySurfaceQuery.body(start, body.getBbWidth(), body.getBbHeight())
                .minmax(NavySurfaceQuery.body(end, body.getBbWidth(), body.getBbHeight()));
        // Personnel bounds come from every ship connected to the source's owner, so bridges and
        // neighbouring hulls block or support the body too.
        var shapes = new ArrayList<>(NavyConnections.component(source.owner()).stream()
                .map(ship -> NavyCollision.personnelBounds(ship, query)).toList());
        // Shore shapes use a box grown one block up and down, so ground slightly above or below
        // the move is included.
        if (includeWorld) shapes.addAll(NavyShore.shapes(body, query.inflate(0.0, 1.0, 0.0)));
        return shapes;
    }

    /** Uses the mesh's cached crossing when known, otherwise sweeps the mesh geometry to completion. */
    public static boolean local(
            DeckNavMesh mesh, Vec3 from, Vec3 to, double width, double height, double step, double drop
    ) {
        // A crossing the mesh has already answered for these exact parameters is reused without
        // sweeping.
        var known = mesh.crossingCached(from, to, width, height, step, drop);
        if (known != null) return known;
        Geometry check = localGeometry(mesh, from, to, width, height, step, drop);
        Boolean result;
        // Batches of 64 are repeated until the sweep finishes. Every batch either advances the
        // sample index or sets a result, so the loop always ends.
        do {
            result = check.advance(64);
        } while (result == null);
        return result;
    }

    static Geometry localGeometry(
            DeckNavMesh mesh, Vec3 from, Vec3 to, double width, double height, double step, double drop
    ) {
        double footprint = width;
        var solid = mesh.solid();
        // Contact reach is the step height plus half the footprint, at least 0.18 in total. For
        // example, step 0.6 and width 0.6 give 0.9.
        double contact = step + Math.max(0.18, footprint * 0.5);
        // Both endpoints are snapped to the mesh's standing height, so the sweep starts and ends
        // on a surface rather than at the anchor's raw y.
        double fromSupport = mesh.standingHeight(from, footprint, height, contact);
        double toSupport = mesh.standingHeight(to, footprint, height, contact);
        var check = new Geometry(List.of(solid), new Vec3(from.x, fromSupport, from.z),
                new Vec3(to.x, toSupport, to.z), footprint, height, step, drop);
        // If either snapped height lies on a different layer from the one requested, such as a
        // deck above, the result is preset to false. advance then returns that at once without
        // sampling.
        if (!sameSupportLayer(mesh, from, fromSupport, footprint, step)
                || !sameSupportLayer(mesh, to, toSupport, footprint, step)) {
            check.result = false;
        }
        return check;
    }

    private static boolean sameSupportLayer(
            DeckNavMesh mesh, Vec3 requested, double support, double footprint, double step
    ) {
        // A non-finite height means no support was found, so it can never be the same layer.
        if (!Double.isFinite(requested.y) || !Double.isFinite(support)) return false;
        // Heights within 0.08 of each other are treated as the same layer without looking at
        // polygons.
        if (Math.abs(requested.y - support) <= 0.08) return true;
        for (int id : mesh.near(requested, 0.001)) {
            var polygon = mesh.polygon(id);
            var normal = polygon.normal();
            double slope = Math.abs(normal.x) + Math.abs(normal.z);
            // Polygons facing down or standing vertical are skipped, as are polygons whose outline
            // does not contain the point.
            if (normal.y <= 0.0 || !polygon.contains(requested)) continue;
            double plane = polygon.height(requested.x, requested.z);
            double rise = support - requested.y;
            // This accepts the point when it lies on this polygon's plane and the support is a
            // small step up from it, at most min(step, 0.6) plus a tiny tolerance. For example,
            // with step 1.0, a point on a plane at y 5 and support at 5.5, the rise of 0.5 is
            // within 0.603.
            if (Math.abs(requested.y - plane) <= 0.03
                    && rise >= 0.0 && rise <= Math.min(step, 0.6) + 0.003) {
                return true;
            }
            // A flat polygon gets no slope allowance, so only the step rule above can accept it.
            if (slope < 1.0e-6) continue;
            // On a slope, half the footprint times slope over normal.y approximates the height
            // change across half the body. For example, normal (0.6, 0.8, 0) and footprint 0.6
            // give lift 0.3 × 0.6 / 0.8 + 0.03 = 0.255.
            double lift = footprint * 0.5 * slope / normal.y + 0.03;
            if (Math.abs(requested.y - plane) <= lift && Math.abs(support - plane) <= lift) return true;
        }
        return false;
    }

    public static boolean between(Mob mob, NavyAnchor from, NavyAnchor to, boolean returnable) {
        var perf = NavyPathPerf.current();
        long began = NavyPathPerf.clock(perf);
        // The timing for the dynamic_crossing stage is reported in finally, so it is recorded on
        // every return path.
        try {
            return betweenChecked(mob, from, to, returnable);
        } finally {
            NavyPathPerf.stage(perf, "dynamic_crossing", began);
        }
    }

    /** World anchors and shore bridges need world geometry in the crossing check. */
    static boolean requiresWorldGeometry(Mob mob, NavyAnchor from, NavyAnchor to) {
        return requiresWorldGeometry(mob, from) || requiresWorldGeometry(mob, to);
    }

    private static boolean requiresWorldGeometry(Mob mob, NavyAnchor anchor) {
        // World anchors always need world geometry. A deck anchor never does, and a bridge anchor
        // needs it only when its bridge is a shore connection.
        if (anchor.isWorld()) return true;
        if (anchor.ship().equals(anchor.surface())) return false;
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), anchor.ship());
        return owner != null && isShoreBridge(anchor, owner.getNavyConnections());
    }

    static boolean isShoreBridge(NavyAnchor anchor, List<NavyConnection> connections) {
        // A shore bridge is a shore edge leaving the anchor's ship whose id equals the anchor's
        // surface.
        return connections.stream().anyMatch(edge -> edge.shore() && edge.from().equals(anchor.ship())
                && edge.id().equals(anchor.surface()));
    }

    /**
     * Same walk as betweenChecked, but without shore shapes and without the external clearance
     * pass. Any crossing that involves world geometry is handed over to between in full.
     */
    static boolean betweenShapes(Mob mob, NavyAnchor from, NavyAnchor to, boolean returnable) {
        if (requiresWorldGeometry(mob, from, to)) return between(mob, from, to, returnable);
        NavySurface fromSurface = from.resolve(mob.level());
        NavySurface toSurface = to.resolve(mob.level());
        // Surfaces on ships that are not connected cannot be crossed.
        if (fromSurface == null || toSurface == null || !NavyConnections.sameComponent(
                fromSurface.owner(), toSurface.owner())) return false;
        Vec3 start = fromSurface.frame().world(from.local());
        Vec3 end = toSurface.frame().world(to.local());
        Entity body = body(mob);
        List<NavyBounds> shapes = shapes(fromSurface, body, start, end, false);
        double range = contactRange(body);
        // Feet and goal are projected onto the union of all shapes within contact range. A null
        // projection means no support, and the crossing fails.
        NavyBounds support = NavyBounds.union(shapes);
        Vec3 feet = NavySurfaceQuery.project(support, start, body.getBbWidth(), body.getBbHeight(), range);
        Vec3 goal = NavySurfaceQuery.project(support, end, body.getBbWidth(), body.getBbHeight(), range);
        return feet != null && goal != null && crossing(shapes, feet, goal, body.getBbWidth(), body.getBbHeight(),
                step(mob), fall(mob, returnable));
    }

    private static boolean betweenChecked(Mob mob, NavyAnchor from, NavyAnchor to, boolean returnable) {
        NavySurface fromSurface = from.resolve(mob.level());
        NavySurface toSurface = to.resolve(mob.level());
        if (from.isWorld() || to.isWorld()) {
            // Exactly one side, or both, is in the world, and the owner comes from the world
            // anchor's ship.
            AbstractGalleyEntity owner = NavyIndex.get(mob.level(), from.isWorld() ? from.ship() : to.ship());
            if (owner == null) return false;
            // The shape source is whichever surface resolved first. If neither did, the owner's
            // own deck is used, found by the owner's UUID.
            NavySurface source = fromSurface != null ? fromSurface :
                    toSurface != null ? toSurface : NavySurface.find(owner, owner.getUUID());
            Entity body = body(mob);
            Vec3 start = NavySurfaceQuery.project(body, from);
            Vec3 end = NavySurfaceQuery.project(body, to);
            // A straight-line move longer than 12 blocks (144 squared) is rejected before any
            // shapes are gathered.
            if (source == null || start == null || end == null || start.distanceToSqr(end) > 12 * 12) return false;
            return crossing(shapes(source, body, start, end), start, end, body.getBbWidth(), body.getBbHeight(),
                    step(mob), fall(mob, returnable)) && externalClear(mob, source, start, end);
        }
        // For two deck or bridge anchors, both must resolve and belong to the same connected
        // group.
        if (fromSurface == null || toSurface == null || !NavyConnections.sameComponent(fromSurface.owner(), toSurface.owner())) return false;
        Vec3 start = fromSurface.frame().world(from.local());
        Vec3 end = toSurface.frame().world(to.local());
        Entity body = body(mob);
        List<NavyBounds> shapes = shapes(fromSurface, body, start, end);
        double range = contactRange(body);
        NavyBounds support = NavyBounds.union(shapes);
        Vec3 feet = NavySurfaceQuery.project(support, start, body.getBbWidth(), body.getBbHeight(), range);
        Vec3 goal = NavySurfaceQuery.project(support, end, body.getBbWidth(), body.getBbHeight(), range);
        // Unlike the world branch, the endpoints are first projected onto supporting shapes, and
        // external clearance is checked from those projected feet.
        return feet != null && goal != null && crossing(shapes, feet, goal, body.getBbWidth(), body.getBbHeight(), step(mob), fall(mob, returnable))
                && externalClear(mob, fromSurface, feet, goal);
    }

    /** Checks a short leg from the body toward a bridge waypoint, ignoring friendly personnel. */
    static boolean bridgeWaypointConnection(
            Mob mob, DeckBridgeEntryCollision.Leg leg, NavyAnchor target, boolean returnable
    ) {
        Entity body = body(mob);
        var actual = NavyPlatformService.actualAnchor(body);
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), leg.owner());
        // The body must already stand on a known anchor. A body whose width plus 0.12 exceeds 2.2,
        // that is wider than 2.08, is always rejected.
        if (actual == null || owner == null || !owner.isAlive() || body.getBbWidth() + 0.12 > 2.2) return false;
        // The bridge edge is looked up by id among the owner's connections, and it must permit
        // traversal from the body's actual anchor.
        var edge = owner.getNavyConnections().stream().filter(link -> link.id().equals(leg.bridge())).findFirst().orElse(null);
        if (edge == null || !edge.allowsTraversal(actual)) return false;
        // The body has to be on the bridge itself or on the deck of one of the two ships the edge
        // joins.
        boolean onBridge = actual.ship().equals(leg.owner()) && actual.surface().equals(leg.bridge());
        boolean onDeck = actual.ship().equals(actual.surface())
                && (actual.ship().equals(edge.from()) || actual.ship().equals(edge.to()));
        if (!onBridge && !onDeck) return false;
        // A shore edge has no second ship. Any other edge needs its target ship to be indexed and
        // alive.
        AbstractGalleyEntity other = edge.shore() ? null : NavyIndex.get(mob.level(), edge.to());
        if (!edge.shore() && (other == null || !other.isAlive())) return false;
        List<AbstractGalleyEntity> ships = other == null ? List.of(owner) : List.of(owner, other);
        Vec3 start = body.position();
        Vec3 end = NavySurfaceQuery.project(body, target);
        // A leg over 4 blocks (16 squared) is rejected.
        if (end == null || start.distanceToSqr(end) > 16.0) return false;
        var query = NavySurfaceQuery.body(start, body.getBbWidth(), body.getBbHeight())
                .minmax(NavySurfaceQuery.body(end, body.getBbWidth(), body.getBbHeight()));
        // Shapes come only from the one or two ships of this edge plus the shore, not from the
        // whole connected group.
        var shapes = new ArrayList<>(ships.stream()
                .map(ship -> NavyCollision.personnelBounds(ship, query)).toList());
        shapes.addAll(NavyShore.shapes(body, query.inflate(0.0, 1.0, 0.0)));
        // The filter leaves friendly personnel out of the clearance test, which routes it through
        // the preview movement variant.
        return crossing(shapes, start, end, body.getBbWidth(), body.getBbHeight(), step(mob), fall(mob, returnable))
                && externalClearChecked(mob, start, end, ships,
                candidate -> !DeckBridgeEntryCollision.friendlyPersonnel(mob, candidate));
    }

    /** Checks that the movement between both anchors is clear of external collisions. */
    public static boolean worldClear(Mob mob, NavyAnchor from, NavyAnchor to) {
        var perf = NavyPathPerf.current();
        long began = NavyPathPerf.clock(perf);
        try {
            return worldClearChecked(mob, from, to);
        } finally {
            NavyPathPerf.stage(perf, "world_clear", began);
        }
    }

    private static boolean worldClearChecked(Mob mob, NavyAnchor from, NavyAnchor to) {
        NavySurface fromSurface = from.resolve(mob.level());
        NavySurface toSurface = to.resolve(mob.level());
        if (fromSurface == null || toSurface == null) return false;
        Entity body = body(mob);
        Vec3 start = fromSurface.frame().world(from.local());
        Vec3 end = toSurface.frame().world(to.local());
        double range = contactRange(body);
        // Support is searched on each endpoint's own surface bounds, not on the whole ship group.
        NavyBounds startShape = NavyCollision.supportBounds(
                fromSurface, NavySurfaceQuery.body(start, body.getBbWidth(), body.getBbHeight()));
        NavyBounds endShape = NavyCollision.supportBounds(
                toSurface, NavySurfaceQuery.body(end, body.getBbWidth(), body.getBbHeight()));
        // Standing heights are searched up to the contact range in both directions. A non-finite
        // height means no footing, and the whole check fails.
        double sy = NavySurfaceQuery.standingY(startShape, start, body.getBbWidth(), body.getBbHeight(), range, range);
        double ey = NavySurfaceQuery.standingY(endShape, end, body.getBbWidth(), body.getBbHeight(), range, range);
        return Double.isFinite(sy) && Double.isFinite(ey)
                && externalClear(mob, fromSurface, new Vec3(start.x, sy, start.z), new Vec3(end.x, ey, end.z));
    }

    private static boolean externalClear(Mob mob, NavySurface source, Vec3 start, Vec3 end) {
        var perf = NavyPathPerf.current();
        long began = NavyPathPerf.clock(perf);
        try {
            return externalClearChecked(mob, source, start, end);
        } finally {
            NavyPathPerf.stage(perf, "world_collision", began);
        }
    }

    private static boolean externalClearChecked(Mob mob, NavySurface source, Vec3 start, Vec3 end) {
        // No filter is given, so the plain external movement check against the whole connected
        // group is used.
        return externalClearChecked(mob, start, end, NavyConnections.component(source.owner()), null);
    }

    /** Moves up, across and down in separate passes so the body cannot clip corners between samples. */
    private static boolean externalClearChecked(
            Mob mob, Vec3 start, Vec3 end, List<AbstractGalleyEntity> group,
            @Nullable Predicate<Entity> filter
    ) {
        Entity body = body(mob);
        var envelope = NavySurfaceQuery.body(start, body.getBbWidth(), body.getBbHeight())
                .minmax(NavySurfaceQuery.body(end, body.getBbWidth(), body.getBbHeight()));
        // Any part of the swept envelope outside the world border fails the check.
        if (!mob.level().getWorldBorder().isWithinBounds(envelope)) return false;
        // Chunk coordinates are block coordinates shifted right by 4. For example, minX -3.5
        // floors to -4 and shifts to chunk -1. Any unloaded chunk the envelope touches fails,
        // rather than treating unknown terrain as open.
        for (int x = (int) Math.floor(envelope.minX) >> 4; x <= (int) Math.floor(envelope.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(envelope.minZ) >> 4; z <= (int) Math.floor(envelope.maxZ) >> 4; z++) {
                if (!mob.level().hasChunk(x, z)) return false;
            }
        }
        // The across pass runs 2e-5 above the higher endpoint, so it never scrapes the higher
        // floor.
        double top = Math.max(start.y, end.y) + 2.0e-5;
        Vec3 lift = new Vec3(0.0, top - start.y, 0.0);
        Vec3 across = new Vec3(end.x - start.x, 0.0, end.z - start.z);
        Vec3 settle = new Vec3(0.0, end.y - top, 0.0);
        // Each pass must come back unclipped, with a squared error under 1e-10. && stops at the
        // first pass that is clipped.
        return externalMove(body, group, start, lift, filter).distanceToSqr(lift) < 1.0e-10
                && externalMove(body, group, start.add(lift), across, filter).distanceToSqr(across) < 1.0e-10
                && externalMove(body, group, start.add(lift).add(across), settle, filter).distanceToSqr(settle) < 1.0e-10;
    }

    private static Vec3 externalMove(
            Entity body, List<AbstractGalleyEntity> ships, Vec3 from, Vec3 movement,
            @Nullable Predicate<Entity> filter
    ) {
        return filter == null ? NavyCollision.externalMovement(body, ships, from, movement)
                : NavyCollision.previewExternalMovement(body, ships, from, movement, filter);
    }

    private static double standingY(
            List<NavyBounds> shapes,
            Vec3 point,
            double width,
            double height,
            double up,
            double down
    ) {
        // Returns the highest finite standing height among all shapes, or NaN when none supports
        // the point.
        double result = Double.NaN;
        for (var shape : shapes) {
            double candidate = NavySurfaceQuery.standingY(shape, point, width, height, up, down);
            if (Double.isFinite(candidate) && (!Double.isFinite(result) || candidate > result)) result = candidate;
        }
        return result;
    }

    /** True if steering from the start reaches the goal horizontally and within step tolerance vertically. */
    static boolean crossing(
            List<NavyBounds> shapes,
            Vec3 from,
            Vec3 to,
            double width,
            double height,
            double step,
            double drop
    ) {
        Vec3 reached = steeringTarget(shapes, from, to, width, height, step, drop);
        // The walk must end within 0.05 of the goal horizontally (0.0025 squared) and within
        // max(0.12, step + 0.06) vertically. Step 0.6 allows 0.66.
        return reached != null && reached.subtract(to).horizontalDistanceSqr() < 0.0025
                && Math.abs(reached.y - to.y) <= Math.max(0.12, step + 0.06);
    }

    /** Checks that a shore join point is supported, near the bridge end and free of naval shapes. */
    public static boolean shoreJoin(Mob mob, NavyAnchor join, UUID bridge, boolean requireClear) {
        Entity body = body(mob);
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), join.ship());
        // The join has to be a finite world anchor of a living ship, and it must be supported by
        // shore ground or by a supported port node.
        if (owner == null || !owner.isAlive() || !join.isWorld() || !join.finite()
                || !(NavyShore.supported(body, join.local(), body.getBbWidth(), body.getBbHeight())
                || NavyShorePorts.supportedNode(mob, join.local()))) return false;
        // The bridge must be a shore edge leaving this owner with the given id.
        NavyConnection edge = owner.getNavyConnections().stream()
                .filter(e -> e.id().equals(bridge) && e.from().equals(owner.getUUID()) && e.shore())
                .findFirst().orElse(null);
        // The join has to lie within 4 blocks horizontally of the edge's toPoint, and the bridge
        // surface must still exist.
        double reach = 4.0;
        if (edge == null || NavySurface.find(owner, bridge) == null
                || join.local().subtract(edge.toPoint()).horizontalDistanceSqr() > reach * reach) return false;
        var query = NavySurfaceQuery.body(join.local(), body.getBbWidth(), body.getBbHeight()).inflate(0.08);
        // The shore around the join must be loaded before any clearance is judged.
        if (!NavyShore.loaded(mob.level(), query)) return false;
        // Ships are searched up to 17 blocks above and below. The owner is added if the index
        // query missed it, so its own hull is always tested.
        var nearby = new ArrayList<>(NavyIndex.query(mob.level(), query.inflate(0.0, 17.0, 0.0)));
        if (!nearby.contains(owner)) nearby.add(owner);
        return clearGroundJoin(nearby.stream().map(ship -> NavyCollision.shoreJoinBounds(
                ship, owner.getUUID(), requireClear ? null : bridge)).toList(),
                join.local(), body.getBbWidth(), body.getBbHeight());
    }

    static boolean clearGroundJoin(List<NavyBounds> naval, Vec3 feet, double width, double height) {
        // The 0.08 inflation makes shapes that only touch the body count as blocking.
        var box = NavySurfaceQuery.body(feet, width, height).inflate(0.08);
        return naval.stream().noneMatch(shape -> shape.intersects(box));
    }

    /** Checks the ground path from a shore floor position to a join point. */
    public static boolean shoreExit(
            Mob mob, Vec3 floor, Vec3 join, boolean returnable
    ) {
        Entity body = body(mob);
        double step = step(mob);
        // Leaving a ship onto shore never allows a drop beyond 1.25, whatever the mob's fall
        // limit.
        double drop = Math.min(1.25, fall(mob, returnable));
        double reach = 4.0;
        if (floor.subtract(join).horizontalDistanceSqr() > reach * reach) return false;
        // The query grows vertically by max(step, drop) + 0.05, so blocks needed to step up or
        // land are included.
        var query = NavySurfaceQuery.body(floor, body.getBbWidth(), body.getBbHeight())
                .minmax(NavySurfaceQuery.body(join, body.getBbWidth(), body.getBbHeight()))
                .inflate(0.0, Math.max(step, drop) + 0.05, 0.0);
        if (!NavyShore.loaded(mob.level(), query)) return false;
        return groundJoin(NavyShore.shapes(body, query), floor, join,
                body.getBbWidth(), body.getBbHeight(), step, drop);
    }

    static boolean groundJoin(
            List<NavyBounds> blocks, Vec3 floor, Vec3 join, double width, double height,
            double step, double drop
    ) {
        double reach = 4.0;
        // The reach limit is repeated here because groundJoin is also called directly within the
        // package.
        if (floor.subtract(join).horizontalDistanceSqr() > reach * reach) return false;
        // A sweep that does not finish within one batch counts as blocked.
        return Boolean.TRUE.equals(new Geometry(
                blocks, floor, join, width, height, step, drop).advance(32));
    }

    /** Keeps the sweep resumable so it can be advanced in bounded batches. */
    static final class Geometry {
        /**
         * Shapes the body is swept against; they are fixed for the life of the sweep.
         */
        private final List<NavyBounds> shapes;
        private final Vec3 from;
        private final Vec3 to;
        private final double width;
        private final double height;
        private final double step;
        private final double drop;
        /**
         * Number of samples along the straight path, fixed at construction.
         */
        private final int count;
        /**
         * Feet position after the last accepted sample; each height search starts from here.
         */
        private Vec3 previous;
        /**
         * Index of the next sample, from 1 to count inclusive.
         */
        private int sample = 1;
        /**
         * Null while the sweep is unfinished; once set, it is final.
         */
        private Boolean result;

        Geometry(
                List<NavyBounds> shapes,
                Vec3 from,
                Vec3 to,
                double width,
                double height,
                double step,
                double drop
        ) {
            this.shapes = shapes;
            this.from = from;
            this.to = to;
            previous = from;
            this.width = width;
            this.height = height;
            this.step = step;
            this.drop = drop;
            // One sample per 0.15 blocks of horizontal distance, at least one. A 1.0-block move
            // gives ceil(6.67) = 7.
            count = Math.max(1, (int) Math.ceil(Math.sqrt(from.subtract(to).horizontalDistanceSqr()) / 0.15));
            // A non-finite endpoint height makes the sweep false before any sample is taken.
            if (!Double.isFinite(from.y) || !Double.isFinite(to.y)) result = false;
        }

        Boolean advance(int samples) {
            // A finished sweep returns the same answer on every later call.
            if (result != null) return result;
            var perf = NavyPathPerf.current();
            int sampled = 0;
            try {
                for (int work = 0; work < samples && sample <= count; work++, sample++) {
                    ++sampled;
                    // The last sample, where sample equals count, lands exactly on to.
                    Vec3 point = from.lerp(to, sample / (double) count);
                    // The height search starts at the previous height, looking up by step + 0.03
                    // and down by drop + 0.03, so it follows the surface the body is already on.
                    double y = DeckTraversal.standingY(shapes, new Vec3(point.x, previous.y, point.z),
                            width, height, step + 0.03, drop + 0.03);
                    // The tolerance here is 0.02, tighter than the search margin, so a height
                    // found at the edge of the search still fails.
                    if (!Double.isFinite(y) || y - previous.y > step + 0.02 || previous.y - y > drop + 0.02) return result = false;
                    Vec3 next = new Vec3(point.x, y, point.z);
                    double top = Math.max(previous.y, next.y) + 2.0e-5;
                    Vec3 raised = new Vec3(previous.x, top, previous.z);
                    Vec3 crossed = new Vec3(next.x, top, next.z);
                    // Each sample moves up, across and down as separate clear checks, like the
                    // external passes.
                    if (!clear(shapes, previous, raised, width, height)
                            || !clear(shapes, raised, crossed, width, height)
                            || !clear(shapes, crossed, next, width, height)) {
                        return result = false;
                    }
                    previous = next;
                }
                // Only after the final sample is the result decided: the last height must match
                // to.y within 0.05.
                if (sample > count) result = Math.abs(previous.y - to.y) < 0.05;
                // Null means the batch ran out before count was reached.
                return result;
            } finally {
                // The samples processed in this call are counted in finally, so failed batches are
                // counted too.
                NavyPathPerf.count(perf, "geometrySamples", sampled);
            }
        }
    }

    private static boolean clear(List<NavyBounds> shapes, Vec3 from, Vec3 to, double width, double height) {
        // A deflated box keeps flush contact with a surface from counting as a collision.
        var box = NavySurfaceQuery.body(from, width, height).deflate(1.0e-5);
        Vec3 delta = to.subtract(from);
        for (var shape : shapes) {
            // The move is tested axis by axis, Y first, then X from the lifted box, then Z after
            // X. A final overlap test catches shapes the axis clips miss.
            if (Math.abs(shape.clipMovement(Direction.Axis.Y, box, delta.y) - delta.y) > 1.0e-6) return false;
            var lifted = box.move(0.0, delta.y, 0.0);
            if (Math.abs(shape.clipMovement(Direction.Axis.X, lifted, delta.x) - delta.x) > 1.0e-6
                    || Math.abs(shape.clipMovement(Direction.Axis.Z, lifted.move(delta.x, 0.0, 0.0), delta.z) - delta.z) > 1.0e-6
                    || shape.intersects(box.move(delta))) return false;
        }
        return true;
    }

    /** Returns the feet position after a short step toward the target, or null if the step is blocked. */
    public static Vec3 directTarget(Mob mob, Vec3 target, boolean returnable) {
        Entity body = body(mob);
        NavyAnchor anchor = NavyPlatformService.anchor(body);
        NavySurface source = anchor == null ? null : anchor.resolve(mob.level());
        if (source == null) return null;
        // Only horizontal direction is used; height comes from the walk simulation.
        Vec3 direction = new Vec3(target.x - body.getX(), 0.0, target.z - body.getZ());
        double distance = direction.length();
        if (distance < 0.01) return null;
        // The step is capped at 0.35 blocks.
        Vec3 requested = direction.scale(Math.min(0.35, distance) / distance);
        // NavyCollision decides how much of the step the body can actually make. Almost no
        // movement means no target.
        Vec3 allowed = NavyCollision.previewMovement(body, requested);
        if (allowed.horizontalDistanceSqr() < 1.0e-6) return null;
        Vec3 next = body.position().add(allowed);
        if (!mob.level().hasChunkAt(BlockPos.containing(next))) return null;
        // The seven-argument steeringTarget runs in non-execution mode, so each substep must make
        // at least 90% of its requested progress.
        Vec3 feet = steeringTarget(shapes(source, body, body.position(), next, true), body.position(),
                next, body.getBbWidth(), body.getBbHeight(), step(mob), fall(mob, returnable));
        return feet != null && mob.level().getWorldBorder().isWithinBounds(NavySurfaceQuery.body(
                feet, body.getBbWidth(), body.getBbHeight())) ? feet : null;
    }

    /** Checks whether a short step toward the target is walkable and clear of external collisions. */
    public static boolean steering(Mob mob, Vec3 target, boolean returnable) {
        Entity body = body(mob);
        NavyAnchor start = NavyPlatformService.anchor(body);
        BaseCombatNavigation navigation = NavyNavigation.owner(mob);
        // When the body has no anchor, the navigation's current deck anchor is used.
        if (start == null && navigation != null) start = navigation.deck().currentAnchor();
        if (start == null) return false;
        Vec3 difference = target.subtract(body.position());
        double horizontal = Math.sqrt(difference.horizontalDistanceSqr());
        // Being already at the target horizontally counts as walkable.
        if (horizontal < 1.0e-5) return true;
        Vec3 destination = body.position().add(difference.scale(Math.min(0.35, horizontal) / horizontal));
        NavySurface source = start.resolve(mob.level());
        // An unresolvable world anchor falls back to the owner's own deck as the shape source.
        if (source == null && start.isWorld()) {
            AbstractGalleyEntity owner = NavyIndex.get(mob.level(), start.ship());
            if (owner != null) source = NavySurface.find(owner, owner.getUUID());
        }
        if (source == null) return false;
        List<NavyBounds> shapes = shapes(source, body, body.position(), destination);
        // The navigation may override the allowed fall for this step.
        double drop = fall(mob, returnable);
        // The allowed drop for this step may be changed by the navigation's deck state.
        if (navigation != null) drop = navigation.deck().steeringFall(target, returnable, drop);
        // Execution mode accepts any forward progress, unlike directTarget.
        destination = steeringTarget(shapes, body.position(), destination, body.getBbWidth(), body.getBbHeight(),
                step(mob), drop, true);
        if (destination == null) return false;
        double y = destination.y;
        double top = Math.max(body.getY(), y) + 2.0e-5;
        Vec3 lift = new Vec3(0.0, top - body.getY(), 0.0);
        Vec3 across = new Vec3(destination.x - body.getX(), 0.0, destination.z - body.getZ());
        // The destination chunk must be loaded, but other chunks the move touches are not checked
        // here.
        if (!mob.level().hasChunkAt(BlockPos.containing(destination))) return false;
        var group = NavyConnections.component(source.owner());
        // These three passes mirror externalClearChecked, but start from the body's real position
        // and use no filter.
        if (NavyCollision.externalMovement(body, group, body.position(), lift).distanceToSqr(lift) > 1.0e-10
                || NavyCollision.externalMovement(body, group, body.position().add(lift), across).distanceToSqr(across) > 1.0e-10) return false;
        Vec3 settle = new Vec3(0.0, y - top, 0.0);
        if (NavyCollision.externalMovement(body, group, body.position().add(lift).add(across), settle)
                .distanceToSqr(settle) > 1.0e-10) return false;
        return mob.level().getWorldBorder().isWithinBounds(NavySurfaceQuery.body(
                destination, body.getBbWidth(), body.getBbHeight()));
    }

    static Vec3 steeringTarget(
            List<NavyBounds> shapes, Vec3 current, Vec3 destination, double width, double height, double step, double drop
    ) { return steeringTarget(shapes, current, destination, width, height, step, drop, false); }

    /**
        Walks toward the destination in small substeps. In execution mode any forward progress is
        accepted; otherwise each substep must make most of its requested progress.
     */
    static Vec3 steeringTarget(
            List<NavyBounds> shapes, Vec3 current, Vec3 destination, double width, double height, double step,
            double drop, boolean execution
    ) {
        Vec3 delta = new Vec3(destination.x - current.x, 0.0, destination.z - current.z);
        // Substeps are at most 0.1 blocks. A 0.35-block move gives 4 substeps of 0.0875.
        int samples = Math.max(1, (int) Math.ceil(delta.length() / 0.1));
        Vec3 across = delta.scale(1.0 / samples);
        // The starting floor is searched 0.06 up and min(drop, max(0.35, step)) + 0.02 down. No
        // floor means no walk.
        double floor = NavyContacts.groundHeight(shapes, NavySurfaceQuery.body(
                current, width, height), 0.06, Math.min(drop, Math.max(0.35, step)) + 0.02);
        if (!Double.isFinite(floor)) return null;
        for (int i = 0; i < samples; i++) {
            SteeringStep next = steeringStep(shapes, current, floor, across, width, height, step, drop, execution);
            if (next == null) return null;
            // Each substep starts from the feet and floor the previous one reached.
            current = next.feet;
            floor = next.floor;
        }
        return current;
    }

    /** Feet position and support height after one substep. */
    private record SteeringStep(Vec3 feet, double floor) {}

    private static SteeringStep steeringStep(
            List<NavyBounds> shapes, Vec3 current, double contact, Vec3 across, double width, double height,
            double step, double drop, boolean execution
    ) {
        var bounds = NavySurfaceQuery.body(current, width, height);
        // A separation push longer than 0.06 (0.0036 squared) means the body is already embedded
        // in a shape, so the substep fails.
        var recovery = NavyContacts.separation(shapes, bounds, 0.2);
        if (recovery.lengthSqr() > 0.0036) return null;
        // The move carries an extra 0.08 downward so the body keeps ground contact. Step height
        // lets it rise onto ledges.
        var moved = NavyContacts.move(shapes, bounds, across.add(0.0, -0.08, 0.0), step, true, (at, wanted) -> wanted);
        // Progress is the dot product of the actual move with the requested one. For a 0.0875
        // substep, non-execution mode needs at least 0.9 × 0.00766.
        double progress = moved.x * across.x + moved.z * across.z;
        if (execution ? progress <= 1.0e-10 : progress < across.horizontalDistanceSqr() * 0.9) return null;
        var next = current.add(moved);
        var end = NavySurfaceQuery.body(next, width, height);
        // The downward search grows by however far the body is above its last contact, so a body
        // already descending still finds its floor.
        double landing = NavyContacts.groundHeight(
                shapes, end, 0.025, drop + Math.max(0.0, current.y - contact) + 0.02);
        // The substep fails if the landing drops more than drop or rises more than step (each plus
        // 0.02), or if the body overlaps any shape.
        if (!Double.isFinite(landing) || contact - landing > drop + 0.02 || landing - contact > step + 0.02
                || shapes.stream().anyMatch(shape -> shape.intersects(end.deflate(1.0e-5)))) return null;
        return new SteeringStep(next, landing);
    }
}
