/*
 * Picks standing spots on a ship deck for units sent to one target anchor, hands each spot out
 * once and records it in the caller's reservations. For each body size and step/drop capability it
 * builds a Pool once and caches it. The pool is either a grid of points sampled from clearance
 * regions that connect to the target, or baked traversal nodes on flat areas that are mutually
 * reachable with the node nearest the target. take then walks the pool nearest first and checks
 * each candidate against reservations and either the placed pose or the world's border, loaded
 * chunks and collisions. Area polygons are mostly tested in the XZ plane.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipNavigationTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;

final class NavyDeckSlots {
    /**
     * Key for pool caching and for matching a baked traversal profile; equality compares the four
     * doubles exactly, so a body whose size or step differs even slightly from every baked profile
     * gets no pool.
     */
    record Capability(double width, double height, double step, double drop) {
        /**
         * Minimum distance between reserved feet: width 0.6 gives max(0.8, 0.75) = 0.8, width 1.0
         * gives 1.15.
         */
        double spacing() { return Math.max(0.8, width + .15); }
    }

    /**
     * supported false means this deck offers no slot handling; supported with a null anchor means
     * slot handling applies but no spot was found.
     */
    record Attempt(boolean supported, NavyAnchor anchor) {}
    private static final Attempt LEGACY = new Attempt(false, null);
    private final NavyAnchor target;
    private final NavySurface surface;
    private final ShipCollisionProfile profile;
    private final double tilt;
    /**
     * One pool per capability for the life of this instance; a failed build is stored as an empty
     * Optional because computeIfAbsent records no mapping when the function returns null, so the
     * build would otherwise rerun on every call.
     */
    private final Map<Capability, Optional<Pool>> pools = new HashMap<>();

    NavyDeckSlots(NavyAnchor target, NavySurface surface) {
        this.target = target; this.surface = surface;
        // Only deck surfaces get a collision profile; without one every take returns LEGACY.
        profile = surface.isDeck() ? ShipCollisionProfile.get(surface.owner()) : null;
        // Angle in radians between the surface's up axis and world up, e.g. 0 for a flat deck; the
        // clamp keeps acos defined when rounding pushes the component slightly past 1.
        tilt = Math.acos(Math.max(-1.0, Math.min(1.0, surface.frame().y().y)));
    }

    /**
     * Each call advances the cached pool's cursor, so a site rejected or taken for one unit is
     * never offered to a later unit on this instance.
     */
    Attempt take(BaseCombatEntity unit, NavySlotReservations reserved) {
        if (profile == null) return LEGACY;
        Entity body = DeckTraversal.body(unit);
        // When the unit rides another body that body's own step height applies, otherwise the
        // unit's commanded step.
        double step = body == unit ? unit.commandedMaxUpStep() : body.maxUpStep();
        // Drop is raised to at least step, e.g. step 1.0 with a fall distance of 0.5 gives drop
        // 1.0.
        Capability key = new Capability(body.getBbWidth(), body.getBbHeight(), step, Math.max(step, unit.getMaxFallDistance()));
        Pool pool = pools.computeIfAbsent(key, capability -> Optional.ofNullable(build(profile, target.local(), capability, tilt))).orElse(null);
        // A ship with no navigation regions keeps the unsupported result; otherwise a failed build
        // still counts as supported, just with no anchor.
        if (pool == null) return profile.navigationRegions().isEmpty() ? LEGACY : new Attempt(true, null);
        // Single-element array lets the lambda pass the accepted feet out, since locals it
        // captures must be effectively final.
        Vec3[] acceptedFeet = new Vec3[1];
        Site site = pool.takeSite(candidate -> {
            Vec3 feet = feet(candidate.point, key.width);
            // Cheap reservation test on the estimated feet before any placement query.
            if (reserved.overlaps(feet, key.spacing())) return false;
            // A non-negative node marks a baked traversal site; sampled clearance points carry -1
            // and take the else branch.
            if (candidate.node >= 0) {
                // Placement may settle the body at a different height than the estimate, so the
                // placed feet are checked again, including a second reservation test.
                feet = NavySurfaceQuery.place(body, new NavyAnchor(target.ship(), target.surface(), candidate.point));
                // Extra height a body of this width rises on a tilted deck because a corner
                // touches first; on a flat deck it is only 0.0001.
                double poseLift = key.width * .5 * (Math.abs(surface.frame().y().x) + Math.abs(surface.frame().y().z)) + 0.0001;
                if (feet == null || !pool.acceptsFeet(candidate, surface.frame().local(feet), poseLift) || reserved.overlaps(feet, key.spacing())) return false;
                acceptedFeet[0] = feet;
                return true;
            } else {
                // Sampled points are not baked nodes, so they are checked directly against the
                // world: inside the border, both corner chunks loaded, and no collision for the
                // body box.
                AABB box = NavySurfaceQuery.body(feet, key.width, key.height);
                Level level = unit.level();
                if (!level.getWorldBorder().isWithinBounds(box)
                    || !level.hasChunkAt(BlockPos.containing(box.minX, feet.y, box.minZ))
                    || !level.hasChunkAt(BlockPos.containing(box.maxX, feet.y, box.maxZ))
                    || !level.noCollision(body, box)) return false;
                acceptedFeet[0] = feet;
                return true;
            }
        });
        // Pool exhausted: supported, but no spot is left for this unit.
        if (site == null) return new Attempt(true, null);
        // Reserving the real feet rather than the site point keeps later units at least spacing
        // away from where this body actually stands.
        reserved.add(acceptedFeet[0], key.spacing());
        return new Attempt(true, new NavyAnchor(target.ship(), target.surface(), site.point));
    }

    /**
     * Lifts a local point's world position so a box this wide rests on the tilted plane: half
     * width times the horizontal normal components over ny, plus 2e-05. A flat normal gives just
     * 2e-05; nx 0.1, ny 0.995 and width 0.6 give about 0.0302.
     */
    private Vec3 feet(Vec3 local, double width) {
        Vec3 normal = surface.frame().y();
        double lift = width * .5 * (Math.abs(normal.x) + Math.abs(normal.z)) / normal.y + 2e-05;
        return surface.frame().world(local).add(0.0, lift, 0.0);
    }

    /**
     * node is the baked traversal node index, or -1 for a sampled point.
     */
    record Site(Vec3 point, int node) {}

    /**
     * Ordered list of sites consumed front to back through a cursor that never rewinds; baked
     * pools also keep the traversal profile and areas so placed feet can be checked against them.
     */
    static final class Pool {
        private final List<Site> points;
        private final ShipNavigationTraversal.Profile baked;
        private final List<Area> areas;
        private final Capability capability;
        /**
         * Node indices belonging to this pool's sites; acceptsFeet rejects any other node.
         */
        private final java.util.BitSet admittedNodes = new java.util.BitSet();
        private int cursor;
        /**
         * Unbaked pool of sampled points; every site gets node -1, which acceptsFeet would refuse.
         */
        Pool(List<Vec3> points) {
            this.points = points.stream().map(p -> new Site(p, -1)).toList();
            baked = null; areas = List.of(); capability = null;
        }

        /**
         * Baked pool; copies the site and area lists and fills admittedNodes from the sites.
         */
        Pool(List<Site> points, ShipNavigationTraversal.Profile baked, List<Area> areas, Capability capability) {
            this.points = List.copyOf(points); this.baked = baked; this.areas = List.copyOf(areas); this.capability = capability;
            for (Site s : points) admittedNodes.set(s.node);
        }

        boolean isBaked() { return baked != null; }

        /**
         * Point-only wrapper over takeSite, sharing the same cursor.
         */
        Vec3 take(Predicate<Vec3> accepts) {
            Site site = takeSite(s -> accepts.test(s.point));
            return site == null ? null : site.point;
        }

        /**
         * Returns the first accepting site after the cursor; rejected sites are skipped for good,
         * and null means the list is exhausted.
         */
        Site takeSite(Predicate<Site> accepts) {
            while (cursor < points.size()) {
                Site point = points.get(cursor++);
                if (accepts.test(point)) return point;
            }
            return null;
        }

        boolean acceptsFeet(Site site, Vec3 actual, double poseLift) {
            // Also rejects a site whose node no longer sits at the recorded point in the profile.
            if (baked == null || site.node < 0 || !admittedNodes.get(site.node) || !baked.nodes().get(site.node).point().equals(site.point)) return false;
            double rise = actual.y - site.point.y;
            // Feet may sit at most 0.08 below the node, and above it by the step capped at 0.6
            // plus 0.003, never less than 0.08, plus poseLift. Step 0.6 with poseLift 0.0001
            // allows 0.6031; step 0.05 allows 0.0801.
            if (rise < -.08 || rise > Math.max(.08, Math.min(capability.step, .6) + 0.003) + poseLift) return false;
            int own = baked.nodes().get(site.node).area();
            // Feet lying on another area's plane (within 0.03 plus poseLift) whose height differs
            // from the node's by more than 0.08 have landed on a different level, so the site is
            // refused.
            for (Area area : areas) {
                if (area.id == own || !area.contains(actual)) continue;
                double height = area.height(actual.x, actual.z);
                if (Math.abs(height - site.point.y) > .08 && Math.abs(height - actual.y) <= .03 + poseLift) return false;
            }
            return true;
        }
    }
    /**
     * Map key merging points equal to within a millionth of a unit, avoiding exact double
     * comparison when deduplicating samples.
     */
    private record Key(long x, long y, long z) {
        Key(Vec3 p) { this(Math.round(p.x * 1_000_000.0), Math.round(p.y * 1_000_000.0), Math.round(p.z * 1_000_000.0)); }
    }

    /**
     * Polygon outline with its vertex average, upward unit normal and bounding box.
     */
    private record Area(int id, List<Vec3> vertices, Vec3 center, Vec3 normal, AABB bounds) {
        /**
         * Solves the plane through center with this normal for y at (x, z).
         */
        double height(double x, double z) { return center.y - (normal.x * (x - center.x) + normal.z * (z - center.z)) / normal.y; }
        /**
         * A point is inside when it lies on the same side of every edge in XZ, for either winding;
         * edges it lies on (cross product below 1e-8) are ignored, so the boundary counts as
         * inside. This is a convex-outline test.
         */
        boolean contains(Vec3 point) {
            double sign = 0.0;
            for (int i = 0; i < vertices.size(); i++) {
                Vec3 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size());
                double side = (b.x - a.x) * (point.z - a.z) - (b.z - a.z) * (point.x - a.x);
                if (Math.abs(side) < 1.0E-8) continue;
                if (sign != 0.0 && side * sign < 0.0) return false;
                sign = side;
            }
            return true;
        }

        /**
         * Nearest point of this area in XZ: the plane point above it when inside, otherwise the
         * nearest edge point pulled 0.005 toward the center so later contains checks pass.
         */
        Vec3 closest(Vec3 point) {
            if (contains(point)) return new Vec3(point.x, height(point.x, point.z), point.z);
            Vec3 result = center; double best = Double.POSITIVE_INFINITY;
            for (int i = 0; i < vertices.size(); i++) {
                Vec3 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size());
                double dx = b.x - a.x, dz = b.z - a.z, length = dx * dx + dz * dz;
                if (length < 1.0E-20) continue;
                // Projection parameter onto edge a to b, clamped so the point stays on the
                // segment.
                double t = Math.max(0.0, Math.min(1.0, ((point.x - a.x) * dx + (point.z - a.z) * dz) / length));
                Vec3 candidate = a.lerp(b, t);
                double distance = candidate.subtract(point).horizontalDistanceSqr();
                if (distance < best) { best = distance; result = candidate; }
            }
            Vec3 inward = center.subtract(result); double length = Math.sqrt(inward.horizontalDistanceSqr());
            // If the edge point is within 0.005 of the center the step lands on the center itself.
            return length < 1.0E-12 ? result : result.add(inward.scale(Math.min(1.0, 0.005 / length)));
        }
    }

    /**
     * Returns null when the capability is invalid or no traversal profile matches it; otherwise
     * prefers a sampled pool over the clearance regions and falls back to the baked node pool
     * wherever that search finds nothing.
     */
    static Pool build(ShipCollisionProfile model, Vec3 target, Capability capability, double tilt) {
        // NaN or infinite inputs are caught by summing them into one finiteness test.
        if (capability.width <= 0.0 || capability.height <= 0.0 || capability.step < 0.0 || capability.drop < 0.0
            || !Double.isFinite(capability.width + capability.height + capability.step + capability.drop + tilt) || tilt < 0.0) return null;
        // Of the clearance certificates that fit this width, height and tilt, the tightest is
        // chosen: smallest maxWidth, then smallest maxHeight.
        ShipCollisionProfile.NavigationClearance certificate = model.navigationClearance().stream()
            .filter(value -> capability.width <= value.maxWidth() && capability.height <= value.maxHeight() && tilt <= value.maxTiltRadians())
            .min(Comparator.comparingDouble(ShipCollisionProfile.NavigationClearance::maxWidth)
                .thenComparingDouble(ShipCollisionProfile.NavigationClearance::maxHeight)).orElse(null);
        ShipNavigationTraversal.Profile traversal = model.navigationTraversal().profiles().stream()
            .filter(value -> capability.equals(new Capability(value.width(), value.height(), value.step(), value.drop())))
            .findFirst().orElse(null);
        if (traversal == null) return null;
        List<Area> areas = new ArrayList<>();
        // Area ids are their index in navigationRegions, which node.area() indexes into.
        for (List<Vec3> region : model.navigationRegions()) areas.add(area(areas.size(), region));
        if (certificate == null) return bakedPool(traversal, areas, target, capability);
        List<Area> domains = new ArrayList<>();
        for (List<Vec3> region : certificate.regions()) domains.add(area(domains.size(), region));
        // Nearest point to the target over all clearance domains.
        Vec3 projected = null; double nearest = Double.POSITIVE_INFINITY;
        for (Area area : domains) { Vec3 point = area.closest(target); double distance = point.distanceToSqr(target); if (distance < nearest) { nearest = distance; projected = point; } }
        if (projected == null) return bakedPool(traversal, areas, target, capability);
        Set<Integer> seeds = new HashSet<>();
        // Seeds are navigation areas whose outline contains the projected point and whose plane
        // passes within 0.03 of it.
        for (Area area : areas) if (area.contains(projected) && Math.abs(area.height(projected.x, projected.z) - projected.y) <= 0.03) seeds.add(area.id);
        if (seeds.isEmpty()) return bakedPool(traversal, areas, target, capability);
        // Clearance domains joined to the seed areas, directly or through the traversal graph.
        java.util.BitSet reachable = connectedDomains(domains, traversal, areas, seeds, projected);
        if (reachable.isEmpty()) return bakedPool(traversal, areas, target, capability);
        Map<Key, Vec3> candidates = new HashMap<>();
        // Grid pitch is 3/8 of spacing: spacing 0.8 gives 0.3, so a domain 1.0 wide gets
        // ceil(3.33) = 4 columns centered 0.125, 0.375, 0.625 and 0.875 past minX.
        double pitch = capability.spacing() * .375;
        for (int index = reachable.nextSetBit(0); index >= 0; index = reachable.nextSetBit(index + 1)) {
            Area area = domains.get(index);
            // Center and nearest-to-target points go in before the grid, and putIfAbsent keeps the
            // first of any near-duplicates.
            add(candidates, area.center, area);
            add(candidates, area.closest(target), area);
            int nx = Math.max(1, (int) Math.ceil(area.bounds.getXsize() / pitch)), nz = Math.max(1, (int) Math.ceil(area.bounds.getZsize() / pitch));
            // Grid samples take the domain center's height, not the plane height at each sample.
            for (int x = 0; x < nx; x++) for (int z = 0; z < nz; z++)
                add(candidates, new Vec3(area.bounds.minX + (x + .5) * area.bounds.getXsize() / nx, area.center.y, area.bounds.minZ + (z + .5) * area.bounds.getZsize() / nz), area);
        }
        List<Vec3> ordered = new ArrayList<>(candidates.values());
        // Nearest to the target first, then by y, x and z so equal distances still sort the same
        // way.
        ordered.sort(Comparator.comparingDouble((Vec3 p) -> p.distanceToSqr(target)).thenComparingDouble(p -> p.y).thenComparingDouble(p -> p.x).thenComparingDouble(p -> p.z));
        return new Pool(ordered);
    }

    /**
     * Pool of baked nodes on horizontal areas (normal.y above 0.999999) within 0.03 of the plane,
     * kept only if mutually reachable with the one nearest the target.
     */
    private static Pool bakedPool(ShipNavigationTraversal.Profile profile, List<Area> areas, Vec3 target, Capability capability) {
        java.util.BitSet positive = new java.util.BitSet(profile.nodes().size());
        // Only nodes touching at least one clear edge are considered.
        for (ShipNavigationTraversal.Edge edge : profile.edges()) if (edge.clear()) {
            positive.set(edge.from()); positive.set(edge.to());
        }
        List<Integer> flat = new ArrayList<>();
        for (int id = positive.nextSetBit(0); id >= 0; id = positive.nextSetBit(id + 1)) {
            ShipNavigationTraversal.Node node = profile.nodes().get(id);
            Area area = areas.get(node.area());
            if (!(area.normal.y > 0.999999) || !area.contains(node.point()) || !(Math.abs(area.height(node.point().x, node.point().z) - node.point().y) <= 0.03)) continue;
            flat.add(id);
        }
        Comparator<Integer> order = Comparator.comparingDouble((Integer id) -> profile.nodes().get(id).point().distanceToSqr(target)).thenComparingInt(Integer::intValue);
        // No flat node gives an empty baked pool, which take reports as supported without an
        // anchor.
        flat.sort(order); int seed = flat.isEmpty() ? -1 : flat.get(0); if (seed < 0) return new Pool(List.of(), profile, areas, capability);
        java.util.BitSet seeds = new java.util.BitSet(); seeds.set(seed);
        // With one seed, connected holds the nodes reachable from it that can also reach it back.
        java.util.BitSet connected = connectedNodes(profile, seeds);
        List<Site> points = new ArrayList<>(); Set<Vec3> distinct = new HashSet<>();
        // Walking flat in distance order keeps sites nearest first; distinct drops later nodes
        // sharing an identical point.
        for (int id : flat) if (connected.get(id) && distinct.add(profile.nodes().get(id).point())) points.add(new Site(profile.nodes().get(id).point(), id));
        return new Pool(points, profile, areas, capability);
    }

    /**
     * Builds an Area from a region, which must have at least one vertex.
     */
    private static Area area(int id, List<Vec3> vertices) {
        Vec3 center = Vec3.ZERO; AABB bounds = new AABB(vertices.get(0), vertices.get(0));
        for (Vec3 point : vertices) { center = center.add(point); bounds = bounds.minmax(new AABB(point, point)); }
        center = center.scale(1.0 / vertices.size());
        Vec3 normal = Vec3.ZERO;
        // Summing cross products of consecutive vertex offsets from the center gives a normal to
        // the outline whose sign follows its winding.
        for (int i = 0; i < vertices.size(); i++) normal = normal.add(vertices.get(i).subtract(center).cross(vertices.get((i + 1) % vertices.size()).subtract(center)));
        // Flipped to point up so height and the normal.y thresholds do not depend on winding.
        normal = normal.normalize(); if (normal.y < 0.0) normal = normal.scale(-1.0);
        return new Area(id, vertices, center, normal, bounds);
    }

    /**
     * Keeps only points inside the domain; the rounded Key keeps the first of nearly equal points.
     */
    private static void add(Map<Key, Vec3> points, Vec3 point, Area domain) {
        if (domain.contains(point)) points.putIfAbsent(new Key(point), point);
    }

    /**
     * Nodes reachable from some seed along clear edges and from which some seed is reachable, the
     * intersection of a forward and a reverse search; empty seeds give an empty set.
     */
    private static java.util.BitSet connectedNodes(ShipNavigationTraversal.Profile profile, java.util.BitSet seeds) {
        if (seeds.isEmpty()) return new java.util.BitSet();
        List<List<Integer>> forward = new ArrayList<>(), reverse = new ArrayList<>();
        for (int index = 0; index < profile.nodes().size(); index++) { forward.add(new ArrayList<>()); reverse.add(new ArrayList<>()); }
        for (ShipNavigationTraversal.Edge edge : profile.edges()) if (edge.clear()) {
            forward.get(edge.from()).add(edge.to()); reverse.get(edge.to()).add(edge.from());
        }
        java.util.BitSet connected = visit(forward, seeds);
        connected.and(visit(reverse, seeds));
        return connected;
    }

    /**
     * Marks both ends of two-way clear edges between flat areas of one height whose segment passes
     * through a reached domain at that height, so a domain with no node inside still seeds the
     * search.
     */
    private static void seedCrossingEdges(ShipNavigationTraversal.Profile profile, List<Area> domains, List<Area> areas, java.util.BitSet component, java.util.BitSet nodes) {
        Set<Long> positive = new HashSet<>();
        // Directed keys of all clear edges, used to check that the reverse edge is clear too.
        for (ShipNavigationTraversal.Edge edge : profile.edges()) if (edge.clear()) positive.add(edgeKey(edge.from(), edge.to()));
        for (ShipNavigationTraversal.Edge edge : profile.edges()) {
            // from < to visits each two-way pair once.
            if (!edge.clear() || edge.from() >= edge.to() || !positive.contains(edgeKey(edge.to(), edge.from()))) continue;
            ShipNavigationTraversal.Node a = profile.nodes().get(edge.from()), b = profile.nodes().get(edge.to());
            Area first = areas.get(a.area()), second = areas.get(b.area());
            // Both areas must be horizontal at one height within 1e-7, each node must lie in its
            // area within 0.03 of it, and the edge must have length.
            if (first.normal.y <= 0.999999 || second.normal.y <= 0.999999 || Math.abs(first.center.y - second.center.y) > 1e-07 || !first.contains(a.point()) || !second.contains(b.point())
                || Math.abs(a.point().y - first.center.y) > 0.03 || Math.abs(b.point().y - second.center.y) > 0.03
                || a.point().distanceToSqr(b.point()) < 1.0E-12) continue;
            for (int index = component.nextSetBit(0); index >= 0; index = component.nextSetBit(index + 1)) {
                Area domain = domains.get(index);
                if (Math.abs(domain.center.y - first.center.y) <= 1e-07 && crosses(domain, a.point(), b.point())) { nodes.set(edge.from()); nodes.set(edge.to()); break; }
            }
        }
    }

    /**
     * Packs from into the high 32 bits and to into the low 32; masking to stops a negative int
     * from overwriting from's bits.
     */
    private static long edgeKey(int from, int to) { return ((long) from << 32) | (to & 0xffffffffL); }

    /**
     * Clips segment from-to against the convex domain in XZ, narrowing the parameter range [lo,
     * hi] to the inner side of every edge widened by a small epsilon.
     */
    private static boolean crosses(Area domain, Vec3 from, Vec3 to) {
        double lo = 0.0, hi = 1.0;
        for (int index = 0; index < domain.vertices.size(); index++) {
            Vec3 a = domain.vertices.get(index), b = domain.vertices.get((index + 1) % domain.vertices.size());
            // sign orients each edge so the center's side counts positive, making the test
            // independent of winding.
            double dx = b.x - a.x, dz = b.z - a.z, sign = Math.signum(dx * (domain.center.z - a.z) - dz * (domain.center.x - a.x));
            double start = sign * (dx * (from.z - a.z) - dz * (from.x - a.x)), delta = sign * (dx * (to.z - from.z) - dz * (to.x - from.x));
            double epsilon = 1.0E-8 * Math.hypot(dx, dz);
            // Segment parallel to this edge: it either lies wholly outside, ending the test, or
            // sets no limit.
            if (Math.abs(delta) < 1.0E-14) {
                if (start < -epsilon) return false;
                continue;
            }
            // t where the segment meets the widened edge line; moving inward raises lo, moving
            // outward lowers hi.
            double t = (-epsilon - start) / delta;
            if (delta > 0.0) lo = Math.max(lo, t); else hi = Math.min(hi, t);
            if (lo > hi) return false;
        }
        // More than 1e-8 of the segment must lie inside, so touching at a point does not count.
        return hi - lo > 1.0E-8;
    }

    /**
     * Starts from the domain at the target's height (within 0.03) whose nearest point lies on a
     * source area, spreads through overlapping domains of equal height, then adds domains holding
     * traversal nodes connected to that region and spreads again; empty if no domain qualifies.
     */
    private static java.util.BitSet connectedDomains(List<Area> domains, ShipNavigationTraversal.Profile profile, List<Area> areas, Set<Integer> sourceAreas, Vec3 target) {
        List<List<Integer>> graph = new ArrayList<>();
        for (int i = 0; i < domains.size(); i++) graph.add(new ArrayList<>());
        // Undirected links between domains whose centers share a height within 1e-7 and whose
        // outlines overlap.
        for (int i = 0; i < domains.size(); i++) for (int j = 0; j < i; j++) {
            Area a = domains.get(i), b = domains.get(j);
            if (!(Math.abs(a.center.y - b.center.y) > 1e-07) && overlaps(a, b)) { graph.get(i).add(j); graph.get(j).add(i); }
        }
        int nearest = -1; double distance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < domains.size(); i++) {
            Area domain = domains.get(i);
            if (Math.abs(domain.center.y - target.y) > 0.03) continue;
            Vec3 point = domain.closest(target); boolean sourceAdjacent = false;
            for (int id : sourceAreas) if (areas.get(id).contains(point) && Math.abs(areas.get(id).height(point.x, point.z) - point.y) <= 0.03) { sourceAdjacent = true; break; }
            if (!sourceAdjacent) continue; double next = point.distanceToSqr(target);
            if (next < distance) { distance = next; nearest = i; }
        }
        if (nearest < 0) return new java.util.BitSet();
        // Domains overlapping the starting one, directly or in a chain.
        java.util.BitSet seeds = visit(graph, nearest);
        // Nodes inside the reached domains, plus both ends of two-way edges crossing them, seed the traversal graph.
        java.util.BitSet sourceNodes = new java.util.BitSet(profile.nodes().size());
        for (int node = 0; node < profile.nodes().size(); node++) {
            Vec3 point = profile.nodes().get(node).point();
            for (int id = seeds.nextSetBit(0); id >= 0; id = seeds.nextSetBit(id + 1)) { Area domain = domains.get(id); if (Math.abs(point.y - domain.center.y) <= 0.03 && domain.contains(point)) { sourceNodes.set(node); break; } }
        }
        seedCrossingEdges(profile, domains, areas, seeds, sourceNodes);
        java.util.BitSet nodes = connectedNodes(profile, sourceNodes);
        // Any domain holding a connected node at its height joins the seeds even when no outline
        // overlaps.
        for (int i = 0; i < domains.size(); i++) {
            Area domain = domains.get(i);
            for (int node = nodes.nextSetBit(0); node >= 0; node = nodes.nextSetBit(node + 1)) {
                Vec3 point = profile.nodes().get(node).point();
                if (Math.abs(point.y - domain.center.y) <= 0.03 && domain.contains(point)) { seeds.set(i); break; }
            }
        }
        return visit(graph, seeds);
    }

    /**
     * Bounding boxes must meet with 1e-8 slack, then neither outline may offer a separating edge
     * normal; both outlines are treated as convex in XZ.
     */
    private static boolean overlaps(Area a, Area b) {
        return a.bounds.minX <= b.bounds.maxX + 1e-8 && a.bounds.maxX >= b.bounds.minX - 1e-8
            && a.bounds.minZ <= b.bounds.maxZ + 1e-8 && a.bounds.maxZ >= b.bounds.minZ - 1e-8
            && !separated(a, b) && !separated(b, a);
    }

    /**
     * True if some edge normal of axes, used as a projection axis, leaves a gap wider than epsilon
     * between the two projected ranges.
     */
    private static boolean separated(Area axes, Area other) {
        for (int i = 0; i < axes.vertices.size(); i++) {
            Vec3 a = axes.vertices.get(i), b = axes.vertices.get((i + 1) % axes.vertices.size());
            // Degenerate edges give no axis.
            double nx = a.z - b.z, nz = b.x - a.x; if (nx * nx + nz * nz < 1.0E-20) continue;
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY, otherLo = Double.POSITIVE_INFINITY, otherHi = Double.NEGATIVE_INFINITY;
            for (Vec3 point : axes.vertices) { double d = point.x * nx + point.z * nz; lo = Math.min(lo, d); hi = Math.max(hi, d); }
            for (Vec3 point : other.vertices) { double d = point.x * nx + point.z * nz; otherLo = Math.min(otherLo, d); otherHi = Math.max(otherHi, d); }
            // Epsilon scales with the unnormalized normal so the tolerance is 1e-8 in distance.
            double epsilon = 1.0E-8 * Math.sqrt(nx * nx + nz * nz);
            if (hi < otherLo - epsilon || otherHi < lo - epsilon) return true;
        }
        return false;
    }

    private static java.util.BitSet visit(List<List<Integer>> graph, int seed) {
        java.util.BitSet seeds = new java.util.BitSet(graph.size()); seeds.set(seed); return visit(graph, seeds);
    }

    /**
     * Breadth-first search; the result includes the seeds and every index reachable from them
     * through graph's lists.
     */
    private static java.util.BitSet visit(List<List<Integer>> graph, java.util.BitSet seeds) {
        java.util.BitSet seen = (java.util.BitSet) seeds.clone(); ArrayDeque<Integer> pending = new ArrayDeque<>();
        for (int seed = seeds.nextSetBit(0); seed >= 0; seed = seeds.nextSetBit(seed + 1)) pending.addLast(seed);
        while (!pending.isEmpty()) for (int next : graph.get(pending.removeFirst())) if (!seen.get(next)) { seen.set(next); pending.addLast(next); }
        return seen;
    }
}
