/*
 * Finds where a living entity can be set down on a ship after a player aims at it. `pick` casts
 * the aim ray and returns the nearest ship surface, checking hull parts against the surface query
 * and block hits. `find` validates that hit, builds the support geometry and obstacle list, and
 * calls `search` in a near height band and then, for decks only, a higher band. `search` collects
 * upward faces from the support, scores many candidate foot points by distance to the click, and
 * hands them in order to `fit`. `fit` snaps each point to ground, checks support under the feet,
 * and runs `clear` against blocks, ships, gates, pavises, entities and fluids.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;

public final class NavyScrollPlacement {

    private static final double RANGE = 8.0;

    private static final double DOWN = 3.0;

    private static final double UP = 2.0;

    private static final double HIGH_UP = 6.0;

    private static final double GRID = 0.625;

    private static final int MAX_FACES = 512;

    private static final int NEAR_CANDIDATES = 768;

    private static final int HIGH_CANDIDATES = 256;

    private static final double SKIN = 0.00002;

    /**
     * Result of a successful placement: world-space feet position plus the same point expressed in
     * the surface's local frame.
     */
    public record Placement(Vec3 feet, NavyAnchor anchor) {
    }

    /**
     * Candidate identity rounded to 1/64 block, so nearly identical points merge; for example x =
     * 1.0 and x = 1.003 both round 64.0 and 64.19 to 64.
     */
    private record Key(long x, long y, long z) {
        private static Key at(Vec3 point) {
            return new Key(Math.round(point.x * 64.0), Math.round(point.y * 64.0), Math.round(point.z * 64.0));
        }
    }

    private record Candidate(Vec3 point, Vec3 normal, double score, Key key) {
    }

    /**
     * A nearby ship paired with its precise collision bounds, built once per `find` and reused for
     * every clearance test.
     */
    private record Obstacle(AbstractGalleyEntity ship, NavyBounds bounds) {
    }

    /**
     * Walkable rectangle on the top of a hull part: `center` and upward `normal`, in-plane axes
     * `a` and `b`, and half lengths along each.
     */
    private record Face(Vec3 center, Vec3 normal, Vec3 a, Vec3 b, double halfA, double halfB) {
        /**
         * Maps a horizontal (x, z) onto the face plane. It solves the 2x2 system from the
         * horizontal parts of `a` and `b` for face coordinates u, v. A negative inset means strict
         * mode: it returns null when the point falls outside the face, with SKIN tolerance.
         * Otherwise u and v are clamped into the rectangle, shrunk on each axis by inset times a
         * slope-corrected length of that axis. The 3D point is then rebuilt, so its y lies on the
         * tilted plane.
         */
        private Vec3 point(double x, double z, double inset) {
            double dx = x - center.x;
            double dz = z - center.z;
            double determinant = this.a.x * this.b.z - this.a.z * this.b.x;
            double u = (dx * this.b.z - dz * this.b.x) / determinant;
            double v = (this.a.x * dz - this.a.z * dx) / determinant;
            if (inset < 0.0 && (Math.abs(u) > this.halfA + SKIN || Math.abs(v) > this.halfB + SKIN)) return null;
            double marginA = Math.max(0.0, inset) * (Math.abs(this.a.x - this.a.y * normal.x / normal.y) + Math.abs(this.a.z - this.a.y * normal.z / normal.y));
            double marginB = Math.max(0.0, inset) * (Math.abs(this.b.x - this.b.y * normal.x / normal.y) + Math.abs(this.b.z - this.b.y * normal.z / normal.y));
            u = Mth.clamp(u, -Math.max(0.0, this.halfA - marginA), Math.max(0.0, this.halfA - marginA));
            v = Mth.clamp(v, -Math.max(0.0, this.halfB - marginB), Math.max(0.0, this.halfB - marginB));
            return new Vec3(
                    this.center.x + this.a.x * u + this.b.x * v,
                    this.center.y + this.a.y * u + this.b.y * v,
                    this.center.z + this.a.z * u + this.b.z * v
            );
        }
    }

    /**
     * Score decides priority. Coordinates break ties because a TreeSet treats compare == 0 as a
     * duplicate, and distinct points with equal scores would otherwise be dropped.
     */
    private static final Comparator<Candidate> ORDER = Comparator
            .comparingDouble(Candidate::score)
            .thenComparingDouble(candidate -> candidate.point.x)
            .thenComparingDouble(candidate -> candidate.point.y)
            .thenComparingDouble(candidate -> candidate.point.z);

    private NavyScrollPlacement() {
    }

    @Nullable
    public static NavySurfaceQuery.Hit pick(Level level, Entity observer, Vec3 from, Vec3 to) {
        return pick(level, observer, from, to, null);
    }

    @Nullable
    public static NavySurfaceQuery.Hit pick(Level level, Entity observer, Vec3 from, Vec3 to, @Nullable NavyScrollDiagnostics trace) {
        // The counters are seeded with zero, so they are reported even when the ray touches no
        // ship or hull part.
        if (trace != null) {
            trace.phase("pick");
            trace.add("ray_ships", 0);
            trace.add("ray_hull_parts", 0);
        }
        NavySurfaceQuery.Hit nearest = NavySurfaceQuery.ray(level, observer, from, to);
        // The block hit is used only as a distance cap for hull hits; a block hit alone never
        // produces a result.
        net.minecraft.world.phys.HitResult block = level.clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, observer));
        if (trace != null) trace.ray(from, to, block);
        // Squared distance that a hull hit must beat: the surface hit if one exists, else the
        // block hit, else the full ray length.
        double distance = nearest != null
                ? from.distanceToSqr(nearest.point())
                : from.distanceToSqr(block.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? to : block.getLocation());
        // Slight inflation keeps ships whose bounds only touch a flat or axis-aligned ray in the
        // query.
        net.minecraft.world.phys.AABB rayBounds = new net.minecraft.world.phys.AABB(from, to).inflate(1.0e-2);
        for (AbstractGalleyEntity ship : NavyIndex.query(level, rayBounds)) {
            if (trace != null) trace.count("ray_ships");
            for (ShipPart part : NavyCollision.hullBounds(ship).queryParts(rayBounds)) {
                if (trace != null) trace.count("ray_hull_parts");
                Vec3 point = part.clipRay(from, to);
                // The 1e-10 margin keeps the earlier result when a hull hit is equally near, so
                // ties go to the surface query or the first part found.
                if (point == null || from.distanceToSqr(point) >= distance - 1.0e-10) continue;
                distance = from.distanceToSqr(point);
                // Hull hits are reported as the ship's deck surface, with the normal taken from
                // the hull part that was struck.
                NavySurface deck = new NavySurface(ship, ship.getUUID(), ship.getNavyFrame(),
                        NavyCollision.deckBounds(ship));
                nearest = new NavySurfaceQuery.Hit(deck, point, part.surfaceNormal(point));
            }
        }
        if (trace != null) trace.picked(nearest);
        return nearest;
    }

    @Nullable
    public static Placement find(LivingEntity entity, NavySurfaceQuery.Hit hit) {
        return find(entity, hit, NavySurfaceQuery.body(Vec3.ZERO, entity.getBbWidth(), entity.getBbHeight()));
    }

    @Nullable
    public static Placement find(LivingEntity entity, NavySurfaceQuery.Hit hit, net.minecraft.world.phys.AABB localBody) {
        return find(entity, hit, localBody, null);
    }

    @Nullable
    public static Placement find(LivingEntity entity, NavySurfaceQuery.Hit hit,
                                 net.minecraft.world.phys.AABB localBody,
                                 @Nullable NavyScrollDiagnostics trace) {
        // 中文：船不能放置在另一艘船上
        if (entity instanceof minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity) {
            return failed(trace, "ship_cannot_spawn_on_ship");
        }
        if (!finite(hit.point())) return failed(trace, "invalid_hit_point");
        if (!valid(localBody)) return failed(trace, "invalid_body_envelope");
        // All later checks refer to the live ship and a re-resolved surface, not the possibly
        // stale objects in the hit.
        AbstractGalleyEntity ship = hit.surface().owner();
        Level level = entity.level();
        if (!ship.isAlive()) return failed(trace, "ship_not_alive");
        if (ship.level() != level) return failed(trace, "ship_wrong_level");
        if (NavyIndex.get(level, ship.getUUID()) != ship) return failed(trace, "ship_not_indexed");
        NavySurface surface = NavySurface.find(ship, hit.surface().id());
        if (surface == null) return failed(trace, "surface_missing_or_retracted");
        // Non-deck surfaces are bridges. One is usable only if this ship has an outgoing
        // connection with the same id that accepts new traversal.
        if (!surface.isDeck() && ship.getNavyConnections().stream().noneMatch(edge ->
                edge.id().equals(surface.id()) && edge.from().equals(ship.getUUID()) && edge.acceptsNewTraversal()
        )) return failed(trace, "bridge_not_accepting_traversal");

        // Rough per-candidate cost from the body size plus a one-block margin per side. A 0.6 x
        // 1.8 x 0.6 body gives 3 * 4 * 3 = 36, so nearLimit = min(768, 910) = 768 and highLimit =
        // min(256, 227) = 227. A 30-block cube gives exactly 32,768 and still passes.
        int work = (int) (Math.ceil(localBody.getXsize() + 2.0)
                * Math.ceil(localBody.getYsize() + 2.0)
                * Math.ceil(localBody.getZsize() + 2.0));
        if (trace != null) trace.value("candidateWork", work);
        if (work > 32_768) return failed(trace, "body_work_limit");
        int nearLimit = Math.max(1, Math.min(NEAR_CANDIDATES, 32_768 / work));
        int highLimit = Math.max(1, Math.min(HIGH_CANDIDATES, 8_192 / work));
        double height = localBody.getYsize();
        // A deck is supported by the whole hull, while a bridge is supported only by its own floor
        // geometry.
        NavyBounds support = surface.isDeck() ? NavyCollision.hullBounds(ship) : NavyCollision.floorBounds(surface);
        NavyBlockCollisionQuery blocks = new NavyBlockCollisionQuery(level, entity);
        // Region the search may reach: RANGE horizontally plus the body footprint, from DOWN below
        // the click to HIGH_UP plus body height above it.
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                hit.point().x - RANGE + localBody.minX, hit.point().y - DOWN, hit.point().z - RANGE + localBody.minZ,
                hit.point().x + RANGE + localBody.maxX, hit.point().y + HIGH_UP + height, hit.point().z + RANGE + localBody.maxZ);
        List<Obstacle> obstacles = new ArrayList<>();
        // The target ship is an obstacle too, so a body resting on it still may not overlap its
        // precise geometry elsewhere.
        obstacles.add(new Obstacle(ship, NavyCollision.preciseBounds(ship)));
        // The 16-block inflation catches ships whose centres lie outside the area but whose hulls
        // reach into it.
        for (AbstractGalleyEntity other : NavyIndex.query(level, area.inflate(16.0))) {
            if (other != ship) obstacles.add(new Obstacle(other, NavyCollision.preciseBounds(other)));
        }
        if (trace != null) {
            trace.value("nearLimit", nearLimit);
            trace.value("higherLimit", highLimit);
            trace.value("obstacleShips", obstacles.size());
            trace.phase("near");
        }
        java.util.function.Predicate<net.minecraft.world.phys.AABB> clearance =
                body -> clear(entity, body, blocks, obstacles, trace);
        // The near band runs from 3 below to 2 above the click. Decks accept only faces whose
        // normal y is at least 0.65, while bridges allow steeper faces down to 0.45.
        Vec3 feet = search(support, hit.point(), localBody, hit.point().y - DOWN,
                hit.point().y + UP, surface.isDeck() ? 0.65 : 0.45, nearLimit, clearance, trace);
        // The higher band, 2 to 6 above the click, is tried only for decks and only on deck
        // bounds, with the smaller candidate budget.
        if (feet == null && surface.isDeck()) {
            if (trace != null) trace.phase("higher");
            feet = search(NavyCollision.deckBounds(ship), hit.point(), localBody,
                    hit.point().y + UP, hit.point().y + HIGH_UP, 0.65, highLimit, clearance, trace);
        }
        if (feet == null) return failed(trace, "no_safe_candidate");
        // The anchor stores the feet in the surface frame, so the placement can follow the ship as
        // it moves.
        NavyAnchor anchor = new NavyAnchor(ship.getUUID(), surface.id(), surface.frame().local(feet));
        if (!anchor.finite()) return failed(trace, "invalid_anchor");
        if (trace != null) trace.value("selectedAnchor", anchor);
        return new Placement(feet, anchor);
    }

    @Nullable
    private static Placement failed(@Nullable NavyScrollDiagnostics trace, String reason) {
        if (trace != null) trace.fail("ship_placement", reason);
        return null;
    }

    @Nullable
    static Vec3 search(NavyBounds support, Vec3 clicked, net.minecraft.world.phys.AABB localBody,
                       double minY, double maxY, double normalY, int limit,
                       java.util.function.Predicate<net.minecraft.world.phys.AABB> clearance) {
        return search(support, clicked, localBody, minY, maxY, normalY, limit, clearance, null);
    }

    @Nullable
    static Vec3 search(NavyBounds support, Vec3 clicked, net.minecraft.world.phys.AABB localBody,
                       double minY, double maxY, double normalY, int limit,
                       java.util.function.Predicate<net.minecraft.world.phys.AABB> clearance,
                       @Nullable NavyScrollDiagnostics trace) {
        // Width is twice the farthest horizontal extent of the body from its origin. A body from
        // -0.3 to 0.3 gives 0.6, so the inset used below is 0.33.
        double width = 2.0 * Math.max(Math.max(Math.abs(localBody.minX), Math.abs(localBody.maxX)),
                Math.max(Math.abs(localBody.minZ), Math.abs(localBody.maxZ)));
        List<Face> faces = faces(support, clicked, minY, maxY, normalY);
        if (trace != null) {
            trace.add("faces", faces.size());
            if (faces.size() == MAX_FACES) trace.count("face_limit_reached");
        }
        TreeSet<Candidate> candidates = new TreeSet<>(ORDER);
        Set<Key> keys = new HashSet<>();
        // Four seeds per face: the click's strict projection (dropped if off the face), its
        // clamped projection, a projection inset far enough for the body to fit, and the face
        // centre.
        for (Face face : faces) {
            add(candidates, keys, face.point(clicked.x, clicked.z, -1.0), face.normal, clicked, minY, maxY, limit);
            add(candidates, keys, face.point(clicked.x, clicked.z, 0.0), face.normal, clicked, minY, maxY, limit);
            add(candidates, keys, face.point(clicked.x, clicked.z, width * 0.5 + 0.03), face.normal, clicked, minY, maxY, limit);
            add(candidates, keys, face.center, face.normal, clicked, minY, maxY, limit);
        }
        // Keys already tried, so the wide pass below does not run `fit` twice on the same point.
        Set<Key> attempted = new HashSet<>();
        if (trace != null) trace.add("initial_candidates", candidates.size());
        // Quick pass: up to 16 of the best seeds within one block horizontally and 0.35 vertically
        // of the click are tried first. This usually returns the spot right under the cursor
        // without building the full grid.
        for (Candidate candidate : candidates.stream()
                .filter(c -> c.point.subtract(clicked).horizontalDistanceSqr() <= 1.0
                        && Math.abs(c.point.y - clicked.y) <= 0.35)
                .limit(Math.min(16, limit)).toList()) {
            attempted.add(candidate.key);
            if (trace != null) trace.count("attempted");
            Vec3 placed = fit(support, candidate, localBody, minY, maxY, clearance, trace);
            if (placed != null) {
                if (trace != null) trace.add("retained", candidates.size());
                return placed;
            }
        }
        // Widening pass: from each face's inset point, it steps 0.625, 1.25, 2.5, 5 and 8 blocks
        // both ways along each face axis, re-projecting with the same inset.
        for (Face face : faces) {
            Vec3 inset = face.point(clicked.x, clicked.z, width * 0.5 + 0.03);
            for (double distance : new double[]{GRID, GRID * 2.0, GRID * 4.0, GRID * 8.0, GRID * 12.8}) {
                for (Vec3 axis : new Vec3[]{face.a, face.b}) {
                    for (int sign : new int[]{-1, 1}) {
                        add(candidates, keys, face.point(inset.x + axis.x * distance * sign,
                                inset.z + axis.z * distance * sign, width * 0.5 + 0.03),
                                face.normal, clicked, minY, maxY, limit);
                    }
                }
            }
        }
        // Two small rings, 0.125 and 0.25 blocks from the click at 45-degree steps, catch narrow
        // supports that the coarse grid would miss.
        for (double radius : new double[]{GRID * 0.2, GRID * 0.4}) {
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                addColumn(candidates, keys, faces, clicked.x + Math.cos(angle) * radius,
                        clicked.z + Math.sin(angle) * radius, clicked, minY, maxY, limit);
            }
        }
        // steps = floor(8 / 0.625) = 12, giving a 25 x 25 grid of columns. Only offsets inside the
        // 8-block circle are kept, and each column is projected onto every face.
        int steps = (int) Math.floor(RANGE / GRID);
        for (int x = -steps; x <= steps; x++) {
            for (int z = -steps; z <= steps; z++) {
                if ((x * x + z * z) * GRID * GRID > RANGE * RANGE) continue;
                addColumn(candidates, keys, faces, clicked.x + x * GRID, clicked.z + z * GRID,
                        clicked, minY, maxY, limit);
            }
        }
        if (trace != null) trace.add("retained", candidates.size());
        // Tries candidates in score order. Attempts made in the quick pass count toward the limit,
        // so the total `fit` calls never exceed `limit`.
        for (Candidate candidate : candidates) {
            if (attempted.contains(candidate.key)) continue;
            if (attempted.size() >= limit) break;
            attempted.add(candidate.key);
            if (trace != null) trace.count("attempted");
            Vec3 placed = fit(support, candidate, localBody, minY, maxY, clearance, trace);
            if (placed != null) return placed;
        }
        if (trace != null && attempted.size() >= limit) trace.count("candidate_limit_reached");
        return null;
    }

    @Nullable
    private static Vec3 fit(NavyBounds support, Candidate candidate, net.minecraft.world.phys.AABB localBody,
                            double minY, double maxY,
                            java.util.function.Predicate<net.minecraft.world.phys.AABB> clearance,
                            @Nullable NavyScrollDiagnostics trace) {
        // Vertical tolerance needed for the body's footprint on a tilted face; the normal y is
        // floored at 0.45 to keep it bounded. A level face gives 0. A normal of (0.6, 0.8, 0) with
        // a 0.6-wide body gives 0.6 * 0.6 / 0.8 = 0.45, so the ground search tolerance is 0.5.
        double slope = (localBody.getXsize() * Math.abs(candidate.normal.x)
                + localBody.getZsize() * Math.abs(candidate.normal.z))
                / Math.max(0.45, candidate.normal.y);
        // Subtracting minY places the probe's bottom exactly at the candidate point.
        net.minecraft.world.phys.AABB probe = localBody.move(candidate.point.add(0.0, -localBody.minY, 0.0));
        double contact = NavyContacts.groundHeight(List.of(support), probe, Math.max(0.12, slope + 0.05), Math.max(0.12, slope + 0.05));
        if (!Double.isFinite(contact)) {
            if (trace != null) trace.rejected("no_contact", probe, null);
            return null;
        }
        // The snapped ground must still lie within the band being searched, or this candidate
        // belongs to another pass.
        if (contact < minY - SKIN || contact > maxY + SKIN) {
            if (trace != null) trace.rejected("contact_outside_height", probe, contact);
            return null;
        }
        // Feet are lifted so the body's bottom rests on the contact height, keeping the
        // candidate's horizontal position.
        Vec3 feet = new Vec3(candidate.point.x, contact - localBody.minY, candidate.point.z);
        net.minecraft.world.phys.AABB body = localBody.move(feet);
        // The deflation lets the body touch the support surface but rejects any real overlap with
        // it.
        if (support.intersects(body.deflate(1.0e-5))) {
            if (trace != null) {
                // The sample lookup is only done when diagnostics ask for it, because scanning the
                // parts again costs time.
                if (trace.needsSample("support_geometry_penetration")) {
                    for (ShipPart part : support.queryParts(body)) {
                        if (part.intersects(body.deflate(1.0e-5))) {
                            trace.sample("support_geometry_penetration", body,
                                    "partCenter=" + part.center() + " partHalf=" + part.half());
                            break;
                        }
                    }
                }
                trace.rejected("support_geometry_penetration", body, null);
            }
            return null;
        }
        if (!supported(support, body, slope)) {
            if (trace != null) trace.rejected("insufficient_foot_support", body, null);
            return null;
        }
        // Support checks come before clearance because clearance queries the world and is the most
        // expensive test.
        if (!clearance.test(body)) {
            if (trace != null) trace.count("clearance_rejected");
            return null;
        }
        if (trace != null) trace.count("accepted");
        return feet;
    }

    /**
     * Collects upward-facing part faces within RANGE and the height band. Parts are sorted nearest
     * to the click first, so the MAX_FACES cap drops the farthest ones.
     */
    private static List<Face> faces(NavyBounds support, Vec3 clicked, double minY, double maxY, double normalY) {
        net.minecraft.world.phys.AABB nearby = new net.minecraft.world.phys.AABB(
                clicked.x - RANGE, minY - SKIN, clicked.z - RANGE,
                clicked.x + RANGE, maxY + SKIN, clicked.z + RANGE);
        List<Face> result = new ArrayList<>();
        List<ShipPart> parts = new ArrayList<>(support.queryParts(nearby));
        parts.sort(Comparator.comparingDouble(part -> part.distanceToSqr(clicked)));
        for (ShipPart part : parts) {
            Vec3[] axes = {part.x(), part.y(), part.z()};
            double[] half = {part.half().x, part.half().y, part.half().z};
            for (int axis = 0; axis < 3; axis++) {
                // Each box axis is flipped to point upward. Only one face per axis, the top one,
                // is considered, and it must be at least as level as normalY.
                Vec3 normal = axes[axis].scale(axes[axis].y < 0.0 ? -1.0 : 1.0);
                if (normal.y < normalY) continue;
                int a = (axis + 1) % 3;
                int b = (axis + 2) % 3;
                Vec3 center = part.center().add(normal.scale(half[axis]));
                // Vertical half-span of the tilted face; a face is skipped only if it lies
                // entirely outside the band.
                double extentY = Math.abs(axes[a].y) * half[a] + Math.abs(axes[b].y) * half[b];
                if (center.y + extentY < minY - SKIN || center.y - extentY > maxY + SKIN) continue;
                result.add(new Face(center, normal, axes[a], axes[b], half[a], half[b]));
                if (result.size() >= MAX_FACES) return result;
            }
        }
        return result;
    }

    private static void addColumn(TreeSet<Candidate> candidates, Set<Key> keys, List<Face> faces,
                                  double x, double z, Vec3 clicked, double minY, double maxY, int limit) {
        for (Face face : faces) add(candidates, keys, face.point(x, z, -1.0), face.normal, clicked, minY, maxY, limit);
    }

    private static void add(TreeSet<Candidate> candidates, Set<Key> keys, @Nullable Vec3 point, Vec3 normal,
                            Vec3 clicked, double minY, double maxY, int limit) {
        if (point == null || !finite(point) || point.y < minY - SKIN || point.y > maxY + SKIN) return;
        double dx = point.x - clicked.x;
        double dy = point.y - clicked.y;
        double dz = point.z - clicked.z;
        double horizontal = dx * dx + dz * dz;
        if (horizontal > RANGE * RANGE) return;
        // Vertical offset costs nine times horizontal, with an extra penalty for going up. For
        // example, 1 block across and 0.2 up scores 1 + 0.36 + 0.05 = 1.41.
        double score = horizontal + dy * dy * 9.0 + Math.max(0.0, dy) * 0.25;
        // Cheap early exit before building a key when the set is full and this score is already
        // worse.
        if (candidates.size() >= limit && score > candidates.last().score) return;
        Key key = Key.at(point);
        if (keys.contains(key)) return;
        Candidate candidate = new Candidate(point, normal, score, key);
        if (candidates.size() >= limit && ORDER.compare(candidate, candidates.last()) >= 0) return;
        candidates.add(candidate);
        keys.add(key);
        // After overflow the worst entry is evicted and its key freed, keeping `keys` in sync with
        // the retained candidates.
        if (candidates.size() > limit) keys.remove(candidates.pollLast().key);
    }

    /**
     * Requires overall support, then a supported centre foot, or else at least two of four corner
     * feet set 35% of the body size from the centre (±0.21 for a 0.6-wide body).
     */
    private static boolean supported(NavyBounds support, net.minecraft.world.phys.AABB body, double slope) {
        if (!NavyCollision.supports(support, body)) return false;
        Vec3 contact = new Vec3((body.minX + body.maxX) * 0.5, body.minY, (body.minZ + body.maxZ) * 0.5);
        if (footSupport(support, contact, slope)) return true;
        int supported = 0;
        for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
            if (footSupport(support, contact.add(x * body.getXsize() * 0.35, 0.0, z * body.getZsize() * 0.35), slope)) {
                supported++;
            }
        }
        return supported >= 2;
    }

    /**
     * Probes a tiny 0.04 x 0.08 box. Ground counts only if it lies from 0.03 above the foot down
     * to 0.08 plus the slope allowance below it.
     */
    private static boolean footSupport(NavyBounds support, Vec3 point, double slope) {
        double y = NavyContacts.groundHeight(List.of(support), NavySurfaceQuery.body(point, 0.04, 0.08), 0.03, 0.08 + slope);
        return Double.isFinite(y) && y <= point.y + 0.03 && y >= point.y - 0.08 - slope;
    }

    /**
     * Runs world-limit checks first, then ship, block, entity, gate, pavise, occupant and fluid
     * checks. The first failure is logged and returns false.
     */
    private static boolean clear(LivingEntity entity, net.minecraft.world.phys.AABB body,
                                 NavyBlockCollisionQuery blocks, List<Obstacle> obstacles,
                                 @Nullable NavyScrollDiagnostics trace) {
        Level level = entity.level();
        if (body.minY < level.getMinBuildHeight() || body.maxY > level.getMaxBuildHeight()) {
            return rejected(trace, "build_height", body, null);
        }
        if (!level.getWorldBorder().isWithinBounds(body)) {
            return rejected(trace, "world_border", body, null);
        }
        if (!NavyBlockCollisionQuery.hasLoadedChunks(level, body)) {
            return rejected(trace, "unloaded_collision_chunks", body, null);
        }
        // Deflating lets the body sit flush against neighbours while still catching true overlap.
        net.minecraft.world.phys.AABB inside = body.deflate(1.0e-5);
        for (Obstacle obstacle : obstacles) {
            if (obstacle.bounds.intersects(inside)) {
                if (trace != null && trace.needsSample("ship_geometry")) {
                    for (ShipPart part : obstacle.bounds.queryParts(inside)) {
                        if (part.intersects(inside)) {
                            trace.sample("ship_geometry", body,
                                    "ship=" + obstacle.ship.getUUID()
                                            + " type=" + net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(obstacle.ship.getType())
                                            + " partCenter=" + part.center()
                                            + " partHalf=" + part.half());
                            break;
                        }
                    }
                }
                return rejected(trace, "ship_geometry", body, null);
            }
        }
        if (!blocks.noCollision(inside)) {
            if (trace != null && trace.needsSample("world_block")) {
                var shapes = level.getBlockCollisions(entity, inside).iterator();
                trace.sample("world_block", body, shapes.hasNext() ? shapes.next().bounds() : "collision_backend");
            }
            return rejected(trace, "world_block", body, null);
        }
        if (!level.getEntityCollisions(entity, inside).isEmpty()) {
            return rejected(trace, "entity_collision_shape", body, null);
        }
        for (CastleGateEntity gate : GateIndex.query(level, inside)) {
            if (gate.geometry().panel(gate.getProgress()).intersects(inside)) {
                return rejected(trace, "gate_panel", body, gate.getUUID());
            }
            for (net.minecraft.world.phys.AABB frame : gate.geometry().frame()) {
                if (frame.intersects(inside)) {
                    return rejected(trace, "gate_frame", body, gate.getUUID());
                }
            }
        }
        for (PaviseBounds pavise : PaviseObstacleIndex.snapshot(level, inside)) {
            if (pavise.intersectsBox(inside)) {
                return rejected(trace, "pavise", body, pavise);
            }
        }
        // Ships, gates and pavises are left out here because their own geometry was already tested
        // above; only living or collidable entities block.
        List<Entity> occupants = level.getEntities(entity, inside, e ->
                e.isAlive() && !e.isSpectator()
                        && !(e instanceof AbstractGalleyEntity)
                        && !(e instanceof CastleGateEntity)
                        && !(e instanceof PaviseEntity)
                        && (e instanceof LivingEntity || e.canBeCollidedWith()));
        if (!occupants.isEmpty()) {
            Entity other = occupants.get(0);
            return rejected(trace, "occupied", body,
                    other.getUUID() + ":" + other.getType() + " box=" + other.getBoundingBox());
        }
        // Any fluid whose surface rises above the body's bottom rejects the spot, so feet may sit
        // only at or above a fluid surface.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(inside.minX, inside.minY, inside.minZ),
                BlockPos.containing(inside.maxX, inside.maxY, inside.maxZ))) {
            FluidState fluid = level.getFluidState(pos);
            if (!fluid.isEmpty() && pos.getY() + fluid.getHeight(level, pos) > inside.minY) {
                return rejected(trace, "fluid", body, pos + ":" + fluid.getType());
            }
        }
        return true;
    }

    private static boolean rejected(@Nullable NavyScrollDiagnostics trace, String reason,
                                    net.minecraft.world.phys.AABB body, @Nullable Object detail) {
        if (trace != null) trace.rejected(reason, body, detail);
        return false;
    }

    /**
     * The body must be finite and non-empty, contain the origin horizontally so the feet lie
     * inside the footprint, and stay within fixed size and offset bounds.
     */
    private static boolean valid(net.minecraft.world.phys.AABB box) {
        return finite(new Vec3(box.minX, box.minY, box.minZ))
                && finite(new Vec3(box.maxX, box.maxY, box.maxZ))
                && box.getXsize() > 0.0 && box.getYsize() > 0.0 && box.getZsize() > 0.0
                && box.minX <= 0.0 && box.maxX >= 0.0 && box.minZ <= 0.0 && box.maxZ >= 0.0
                && box.getXsize() <= 128.0 && box.getYsize() <= 512.0 && box.getZsize() <= 128.0
                && Math.abs(box.minY) <= 512.0 && Math.abs(box.maxY) <= 512.0
                && Math.max(Math.abs(box.minX), Math.abs(box.maxX)) <= 128.0
                && Math.max(Math.abs(box.minZ), Math.abs(box.maxZ)) <= 128.0;
    }

    /**
     * True only when all three components are finite, so NaN and infinities are rejected.
     */
    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
