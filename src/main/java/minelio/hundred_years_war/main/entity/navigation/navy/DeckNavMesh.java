/*
 * Answers navigation queries on a ship deck, using a mesh baked once per collision profile and
 * reused by everyone who asks for that profile. prepare bakes the profile's navigation regions
 * asynchronously into upward-facing planar polygons. It indexes them in a 2-block grid and joins
 * them with portals wherever two polygon edges overlap in horizontal projection. Queries either
 * read that static data directly or go through access-ordered caches. The cached queries are
 * standing heights, portal samples, access points, area reachability and edge crossings. Crossings
 * advance incremental DeckTraversal geometry a few steps per call and return null until a result
 * exists. The query methods are synchronized, or lock the topology map, so the non-thread-safe
 * caches are safe to share.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipNavigationTraversal;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;

/**
 * 运行时甲板导航查询：把船舶导航区域烘焙为多边形和相邻门户，
 * 并把重复出现的局部穿越结果保存在带数量上限的缓存中。
 */
public final class DeckNavMesh {

    /**
     * Grid cell size in x and z for the polygon index; bucket floors x / 2, so x = -0.5 falls in
     * cell -1 and x = 3.9 in cell 1.
     */
    private static final double BUCKET = 2.0D;
    /**
     * Keyed by profile identity, not equality, so each profile object gets exactly one future;
     * prepare also locks the map so two callers cannot both schedule a bake.
     */
    private static final Map<ShipCollisionProfile, CompletableFuture<DeckNavMesh>> CACHE = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Baked polygons carry their list index as id and an upward normal with y at least 0.45;
     * access regions built in the constructor use id -1 and a flat (0, 1, 0) normal.
     */
    public record Polygon(int id, Vec3 center, List<Vec3> vertices, Vec3 normal, AABB bounds) {
        /**
         * Solves the plane equation normal·(p − center) = 0 for y. With a flat normal it always
         * returns center.y; with normal (0.2, 0.98, 0) and x one block past the center, the height
         * drops by about 0.204. Division by normal.y relies on the slope check in bake.
         */
        public double height(double x, double z) { return center.y - (normal.x * (x - center.x) + normal.z * (z - center.z)) / normal.y; }
        /**
         * Takes the horizontal cross product of each edge with the point and requires every
         * non-negligible sign to agree, which accepts both windings of a convex polygon. Points
         * within 1e-6 of an edge's line are skipped, so points on the boundary count as inside.
         */
        public boolean contains(Vec3 point) { double sign = 0.0D; for (int i = 0; i < vertices.size(); i++) { Vec3 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size()); double side = cross(b.subtract(a), point.subtract(a)); if (Math.abs(side) < 1.0E-6D) continue; if (sign != 0.0D && side * sign < 0.0D) return false; sign = side; } return true; }
        /**
         * Inside points are projected onto the plane; otherwise the point is clamped to each edge
         * horizontally and the nearest wins. The y then comes from interpolating along the edge.
         * Example: for a unit square and point (2, y, 0.5), the edge x = 1 gives t = 0.5 and the
         * result (1, edge y, 0.5).
         */
        public Vec3 closest(Vec3 point) { if (contains(point)) return new Vec3(point.x, height(point.x, point.z), point.z); Vec3 result = center; double distance = Double.POSITIVE_INFINITY; for (int i = 0; i < vertices.size(); i++) { Vec3 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size()); Vec3 d = b.subtract(a); double t = Math.max(0.0D, Math.min(1.0D, horizontalDot(point.subtract(a), d) / d.horizontalDistanceSqr())); Vec3 candidate = a.lerp(b, t); double cost = candidate.subtract(point).horizontalDistanceSqr(); if (cost < distance) { result = candidate; distance = cost; } } return result; }
    }
    /**
     * Edge segment where polygon a (always the higher id, see bake) meets polygon b; left and
     * right lie on a's edge with a's heights.
     */
    public record Portal(int a, int b, Vec3 left, Vec3 right) {}
    /**
     * position is the parameter t along left→right; from lies on the portal edge and to is the
     * same x/z lifted onto polygon b's plane.
     */
    public record PortalSample(double position, Vec3 from, Vec3 to) {}

    /**
     * One certified clearance profile: the largest width, height and tilt it admits, plus its
     * regions as flat polygons.
     */
    private record AccessDomain(double width, double height, double tilt, List<Polygon> regions) {}
    /**
     * Cache keys are value records over Vec3 and doubles, so a hit needs exactly equal coordinates
     * and parameters.
     */
    private record Crossing(Vec3 from, Vec3 to, double width, double height, double step, double drop) {}
    private record Standing(Vec3 point, double footprint, double height, double contact) {}
    private record DescendingAccess(Vec3 origin, double width, double height, double tilt, double distance, double step, double drop) {}
    private record PortalProfile(Portal portal, double width, double step, double drop) {}
    /**
     * starts holds sorted polygon ids, so the same seed set yields the same key regardless of
     * start order.
     */
    private record TopologyKey(List<Integer> starts, double step, double drop) {}

    /**
     * Geometry checks still in progress; once one finishes, crossing moves its result into
     * completedCrossings.
     */
    private final Map<Crossing, DeckTraversal.Geometry> crossings = lru(8192);
    private final Map<Crossing, Boolean> completedCrossings = lru(8192);
    private final Map<Standing, Double> standingHeights = lru(8192);
    private final Map<DescendingAccess, Vec3> descendingAccess = lru(256);
    private final Map<PortalProfile, List<PortalSample>> portalSamples = lru(4096);
    /**
     * Reachability is computed off-thread, so futures rather than results are cached;
     * topologyMayReach locks this map itself.
     */
    private final Map<TopologyKey, CompletableFuture<BitSet>> topology = lru(128);

    /**
     * Access-ordered LinkedHashMap that evicts the least recently used entry once size exceeds
     * limit. It is not thread-safe; every use in this class sits in a synchronized method or
     * block.
     */
    private static <K, V> Map<K, V> lru(int limit) { return new LinkedHashMap<>(128, 0.75F, true) { @Override protected boolean removeEldestEntry(Map.Entry<K, V> entry) { return size() > limit; } }; }

    /**
     * areaPortals is indexed by polygon id, and each portal appears in the lists of both of its
     * polygons.
     */
    private final List<Polygon> polygons; private final List<Portal> portals; private final List<List<Portal>> areaPortals;
    /**
     * buckets maps a packed grid-cell key to the ids of polygons whose bounding box overlaps that
     * cell.
     */
    private final Map<Long, List<Integer>> buckets; private final NavyBounds solid; private final DeckClearance clearance;
    private final DeckPrebakedGraph prebaked; private final List<AccessDomain> accessDomains;

    /**
     * Builds each access region's center as the vertex average and its bounds as the union of
     * vertex boxes, then groups portals under both endpoint polygons. A portal id outside the
     * polygon list would throw here, but bake only creates ids that exist.
     */
    private DeckNavMesh(List<Polygon> polygons, List<Portal> portals, Map<Long, List<Integer>> buckets, NavyBounds solid, List<ShipCollisionProfile.NavigationClearance> certified, ShipNavigationTraversal traversal) { this.polygons = List.copyOf(polygons); this.portals = List.copyOf(portals); this.buckets = Map.copyOf(buckets); this.solid = solid; this.clearance = new DeckClearance(certified); this.prebaked = new DeckPrebakedGraph(traversal, portals); List<AccessDomain> access = new ArrayList<>(); for (ShipCollisionProfile.NavigationClearance profile : certified) { List<Polygon> regions = new ArrayList<>(); for (List<Vec3> vertices : profile.regions()) { Vec3 sum = Vec3.ZERO; AABB bounds = new AABB(vertices.get(0), vertices.get(0)); for (Vec3 point : vertices) { sum = sum.add(point); bounds = bounds.minmax(new AABB(point, point)); } regions.add(new Polygon(-1, sum.scale(1.0D / vertices.size()), vertices, new Vec3(0.0D, 1.0D, 0.0D), bounds)); } access.add(new AccessDomain(profile.maxWidth(), profile.maxHeight(), profile.maxTiltRadians(), List.copyOf(regions))); } this.accessDomains = List.copyOf(access); List<List<Portal>> byArea = new ArrayList<>(); for (int i = 0; i < polygons.size(); i++) byArea.add(new ArrayList<>()); for (Portal portal : portals) { byArea.get(portal.a()).add(portal); byArea.get(portal.b()).add(portal); } this.areaPortals = byArea.stream().map(List::copyOf).toList(); }

    /**
     * supplyAsync runs bake on the common fork-join pool. A failed bake is logged, and the failed
     * future stays in CACHE, so later calls for the same profile get it again.
     */
    public static CompletableFuture<DeckNavMesh> prepare(ShipCollisionProfile profile) { synchronized (CACHE) { return CACHE.computeIfAbsent(profile, geometry -> CompletableFuture.supplyAsync(() -> bake(geometry)).whenComplete((mesh, failure) -> { if (failure != null) LoggerFactory.getLogger(DeckNavMesh.class).error("Could not prepare ship NavMesh", failure); })); } }

    public List<Polygon> polygons() { return polygons; }
    public List<Portal> portals() { return portals; }
    /**
     * Throws IndexOutOfBoundsException for an id that is not a baked polygon.
     */
    public List<Portal> portals(int polygon) { return areaPortals.get(polygon); }
    public Polygon polygon(int id) { return polygons.get(id); }
    public NavyBounds solid() { return solid; }
    public boolean certifiedSegment(Vec3 from, Vec3 to, double width, double height, double tiltRadians) { return clearance.covers(from, to, width, height, tiltRadians); }
    /**
     * Rejects non-finite, out-of-range or non-positive inputs. It then accepts the raw segment if
     * it is certified, else snaps both ends onto the mesh and certifies the snapped segment.
     */
    public boolean planningSegment(Vec3 from, Vec3 to, double width, double height, double tiltRadians) { if (!planningPointInRange(from) || !planningPointInRange(to) || !(width > 0.0D) || !(height > 0.0D) || !Double.isFinite(width) || !Double.isFinite(height) || !Double.isFinite(tiltRadians) || tiltRadians < 0.0D) return false; if (certifiedSegment(from, to, width, height, tiltRadians)) return true; Vec3 a = planningPoint(from, width, height, tiltRadians), b = planningPoint(to, width, height, tiltRadians); return a != null && b != null && certifiedSegment(a, b, width, height, tiltRadians); }

    /**
     * Lifts a point onto a polygon surface directly under it; returns null when nothing qualifies.
     */
    private Vec3 planningPoint(Vec3 point, double width, double height, double tiltRadians) {
        if (certifiedSegment(point, point, width, height, tiltRadians)) return point;
        Vec3 best = null;
        // The allowed vertical snap grows with the half-diagonal of the footprint times the tilt
        // slope. Width 0.6 and tilt 0.1 rad give 0.03 + 0.424 × 0.100 ≈ 0.073, and tilt 0 gives
        // exactly 0.03.
        double tolerance = 0.03D + width / Math.sqrt(2.0D) * Math.tan(tiltRadians), nearest = tolerance;
        // Radius 0.001 limits the search to polygons essentially under the point. Shrinking
        // nearest after each hit keeps the containing polygon whose surface is vertically closest
        // and still certified.
        for (int id : near(point, 0.001D)) { Polygon region = polygon(id); if (!region.contains(point)) continue; Vec3 candidate = new Vec3(point.x, region.height(point.x, point.z), point.z); double difference = Math.abs(candidate.y - point.y); if (difference <= nearest && certifiedSegment(candidate, candidate, width, height, tiltRadians)) { best = candidate; nearest = difference; } }
        return best;
    }

    /**
     * Accepts only finite points inside a ±512 cube around the ship origin.
     */
    private static boolean planningPointInRange(Vec3 point) { return point != null && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z) && Math.abs(point.x) <= 512.0D && Math.abs(point.y) <= 512.0D && Math.abs(point.z) <= 512.0D; }

    /**
     * 只读已烘焙区域、不求路径的接入查询：在给定半径内寻找同层且经认证的最近接入点，
     * 找不到时返回 null。
     */
    @Nullable
    Vec3 nearestAccess(Vec3 origin, double width, double height, double tilt, double maxDistance) { if (!(maxDistance > 0.0D && maxDistance <= 0.8D) || !Double.isFinite(origin.x) || !Double.isFinite(origin.y) || !Double.isFinite(origin.z) || certifiedSegment(origin, origin, width, height, tilt)) return null; Vec3 best = null; double distance = maxDistance * maxDistance; for (AccessDomain profile : accessDomains) { if (width > profile.width || height > profile.height || tilt > profile.tilt) continue; for (Polygon region : profile.regions) { if (Math.abs(origin.y - region.center.y) > 0.12D) continue; Vec3 candidate = region.closest(origin); Vec3 inward = region.center.subtract(candidate); double length = Math.sqrt(inward.horizontalDistanceSqr()); if (length > 1.0E-8D) candidate = candidate.add(inward.scale(Math.min(1.0D, 0.005D / length))); double gap = candidate.subtract(origin).horizontalDistanceSqr(); if (gap <= 1.0E-8D || gap > distance || !containsPoint(candidate, 0.025D)) continue; if (certifiedSegment(candidate, candidate, width, height, tilt)) { best = candidate; distance = gap; } } } return best; }

    /**
     * 为实际接触点寻找接入点：先取规划点，再取普通接入；仍无结果时在投影范围内寻找同层区域，
     * 源点不在导航区域上时也接受不超过 0.75 的下落。
     */
    @Nullable
    Vec3 nearestActualAccess(@Nullable DeckStartAccess.ActualSource source, double width, double height, double tilt, double drop) { if (source == null || !planningPointInRange(source.point()) || !(width > 0.0D) || !(height > 0.0D) || !Double.isFinite(width) || !Double.isFinite(height) || !Double.isFinite(tilt) || tilt < 0.0D || !Double.isFinite(drop) || drop < 0.0D) return null; Vec3 origin = source.point(), canonical = planningPoint(origin, width, height, tilt); if (canonical != null) return canonical; Vec3 ordinary = nearestAccess(origin, width, height, tilt, 0.8D); if (ordinary != null || certifiedSegment(origin, origin, width, height, tilt)) return ordinary; boolean declaredLayer = !topologyAreas(origin, width).isEmpty(); double maxDrop = Math.min(0.75D, drop), range = DeckStartAccess.projectionRange(height), distance = range * range; Vec3 best = null; for (AccessDomain profile : accessDomains) { if (width > profile.width || height > profile.height || tilt > profile.tilt) continue; for (Polygon region : profile.regions) { double fall = origin.y - region.center.y; if (Math.abs(fall) > 0.12D && (declaredLayer || fall <= 0.0D || fall > maxDrop + 0.0001D)) continue; Vec3 candidate = region.closest(origin); Vec3 inward = region.center.subtract(candidate); double length = Math.sqrt(inward.horizontalDistanceSqr()); if (length > 1.0E-8D) candidate = candidate.add(inward.scale(Math.min(1.0D, 0.005D / length))); double gap = candidate.subtract(origin).horizontalDistanceSqr(); if (gap <= 1.0E-8D || gap > distance || !containsPoint(candidate, 0.025D) || !certifiedSegment(candidate, candidate, width, height, tilt)) continue; best = candidate; distance = gap; } } return best; }

    /**
     * 源点不在任何导航区域上且允许超过 0.75 的下落时，在两格水平范围内寻找最高一层中
     * 最近的可接入点。
     */
    @Nullable
    Vec3 nearestActualPropAccess(@Nullable DeckStartAccess.ActualSource source, double width, double height, double tilt, double drop) { if (source == null || !planningPointInRange(source.point()) || !(width > 0.0D) || !(height > 0.0D) || !Double.isFinite(width) || !Double.isFinite(height) || !Double.isFinite(tilt) || tilt < 0.0D || !Double.isFinite(drop) || drop <= 0.75D) return null; Vec3 origin = source.point(); if (!topologyAreas(origin, width).isEmpty() || certifiedSegment(origin, origin, width, height, tilt)) return null; Vec3 best = null; double nearestFloor = Double.NEGATIVE_INFINITY, distance = 4.0D; for (AccessDomain profile : accessDomains) { if (width > profile.width || height > profile.height || tilt > profile.tilt) continue; for (Polygon region : profile.regions) { Vec3 candidate = region.closest(origin); Vec3 inward = region.center.subtract(candidate); double length = Math.sqrt(inward.horizontalDistanceSqr()); if (length > 1.0E-8D) candidate = candidate.add(inward.scale(Math.min(1.0D, 0.005D / length))); double fall = origin.y - candidate.y, gap = candidate.subtract(origin).horizontalDistanceSqr(); if (fall <= 0.75D || fall > drop + 0.0001D || gap <= 1.0E-8D || gap > 4.0D || !containsPoint(candidate, 0.025D) || !certifiedSegment(candidate, candidate, width, height, tilt)) continue; if (candidate.y > nearestFloor + 0.12D) { nearestFloor = candidate.y; distance = 4.0D; best = null; } if (candidate.y < nearestFloor - 0.12D || gap > distance) continue; best = candidate; distance = gap; } } return best; }

    /** 实际点与入口高度相差不超过 0.12，或实际点不在任何导航区域上时，视为同一层。 */
    boolean sameActualEntryLayer(Vec3 actual, Vec3 entry, double width) { return Math.abs(actual.y - entry.y) <= 0.12D || topologyAreas(actual, width).isEmpty(); }

    /**
     * 普通查询无结果时，在最多两格水平范围内寻找低于源点、可下落到达的入口，结果按参数缓存。
     */
    @Nullable
    synchronized Vec3 nearestAccess(Vec3 origin, double width, double height, double tilt, double maxDistance, double step, double drop) {
        // Out-of-range or non-finite origins return null before any search or cache use.
        if (!planningPointInRange(origin)) return null;
        // The plain search refuses distances above 0.8, so the cap keeps it usable when
        // maxDistance is up to 2.
        Vec3 ordinary = nearestAccess(origin, width, height, tilt, Math.min(0.8D, maxDistance));
        // The descending search runs only when the plain search found nothing, maxDistance is in
        // (0, 2], drop exceeds 0.12, and the origin is not already certified. Otherwise the plain
        // result, possibly null, is returned.
        if (ordinary != null || !(maxDistance > 0.0D && maxDistance <= 2.0D) || !Double.isFinite(step) || !Double.isFinite(drop) || step < 0.0D || drop <= 0.12D
                || !(width > 0.0D && height > 0.0D) || !Double.isFinite(width) || !Double.isFinite(height) || !Double.isFinite(tilt) || tilt < 0.0D
                || certifiedSegment(origin, origin, width, height, tilt)) return ordinary;
        // drop is clamped to 0.75 before building the key, so drops of 1.0 and 2.0 share an entry.
        // containsKey is used because null results are cached too.
        double downward = Math.min(0.75D, drop); DescendingAccess key = new DescendingAccess(origin, width, height, tilt, maxDistance, step, downward); if (descendingAccess.containsKey(key)) return descendingAccess.get(key); Vec3 result = descendingEntry(origin, width, height, tilt, maxDistance, step, downward); descendingAccess.put(key, result); return result;
    }

    /**
     * Finds a lower mesh entry reachable by dropping from an off-mesh standing point, testing real
     * crossings for the nearest candidates.
     */
    @Nullable
    private Vec3 descendingEntry(Vec3 origin, double width, double height, double tilt, double maxDistance, double step, double drop) {
        // The origin must rest on solid geometry within 0.08 and must not already sit on any baked
        // polygon.
        double sourceFloor = standingHeight(origin, width, height, 0.08D);
        if (!Double.isFinite(sourceFloor) || Math.abs(sourceFloor - origin.y) > 0.08D || !topologyAreas(new Vec3(origin.x, sourceFloor, origin.z), width).isEmpty()) return null;
        // The set drops identical candidates found through several access domains while keeping
        // first-seen order.
        Set<Vec3> candidates = new LinkedHashSet<>(); double distance = maxDistance * maxDistance;
        for (AccessDomain profile : accessDomains) {
            if (width > profile.width || height > profile.height || tilt > profile.tilt) continue;
            for (Polygon region : profile.regions) {
                // The fall is measured to the region center and must be above 0.12 and at most
                // drop. A floor at 5.0 over a center at 4.4 gives 0.6, which is accepted for drop
                // 0.75.
                double fall = sourceFloor - region.center.y; if (fall <= 0.12D || fall > drop + 0.0001D) continue;
                Vec3 candidate = region.closest(origin); Vec3 inward = region.center.subtract(candidate); double length = Math.sqrt(inward.horizontalDistanceSqr());
                // Moves the clamped edge point 0.005 toward the center so it lies strictly inside.
                // min(1) stops it overshooting when the center is nearer than that.
                if (length > 1.0E-8D) candidate = candidate.add(inward.scale(Math.min(1.0D, 0.005D / length)));
                double gap = candidate.subtract(origin).horizontalDistanceSqr();
                // Excludes a candidate directly below the origin or beyond the radius, one not on
                // the baked mesh within 0.025, or one not certified for this size.
                if (gap <= 1.0E-8D || gap > distance || !containsPoint(candidate, 0.025D) || !certifiedSegment(candidate, candidate, width, height, tilt)) continue;
                // Keeps the candidate only if solid geometry actually supports it within 0.03.
                double floor = standingHeight(candidate, width, height, 0.08D); if (Double.isFinite(floor) && Math.abs(floor - candidate.y) <= 0.03D) candidates.add(candidate);
            }
        }
        // Sorts by horizontal distance; List.sort is stable, so equal distances keep discovery
        // order.
        List<Vec3> ordered = new ArrayList<>(candidates); ordered.sort(Comparator.comparingDouble(point -> point.subtract(origin).horizontalDistanceSqr()));
        // Tries at most the 16 nearest candidates. Each crossing call advances the pending check
        // four steps and resumes it from the cache, so four calls give sixteen steps. A result
        // still null is not TRUE, so the loop moves on.
        for (int i = 0; i < Math.min(16, ordered.size()); i++) { Boolean clear = null; for (int work = 0; work < 4 && clear == null; work++) clear = crossing(origin, ordered.get(i), width, height, step, drop); assert clear != null : "A bounded two-block source entry must finish within sixteen geometry samples"; if (Boolean.TRUE.equals(clear)) return ordered.get(i); }
        return null;
    }

    /**
     * May return null while the local geometry check is unfinished.
     */
    @Nullable public Boolean staticCrossing(Vec3 from, Vec3 to, double width, double height, double step, double drop) { return crossing(from, to, width, height, step, drop); }
    /**
     * Returns false when the target or starts lie on no polygon, true when they share one, and
     * otherwise the cached flood-fill answer, or null until it is ready.
     */
    @Nullable public Boolean topologyMayReach(List<Vec3> starts, Vec3 target, double width, double step, double drop) {
        if (!(width > 0.0D) || !Double.isFinite(width) || !Double.isFinite(step) || step < 0.0D || !Double.isFinite(drop) || drop < 0.0D) return false;
        // Seeds are the union of polygons under every start, and any overlap with the goals
        // answers without a search.
        BitSet goals = topologyAreas(target, width); if (goals.isEmpty()) return false; BitSet seeds = new BitSet(polygons.size()); for (Vec3 start : starts) seeds.or(topologyAreas(start, width)); if (seeds.isEmpty()) return false; if (seeds.intersects(goals)) return true;
        // BitSet.stream yields ascending ids, giving a canonical key; computeIfAbsent under the
        // lock schedules at most one flood fill per key.
        TopologyKey key = new TopologyKey(seeds.stream().boxed().toList(), step, drop); CompletableFuture<BitSet> future; synchronized (topology) { future = topology.computeIfAbsent(key, ignored -> CompletableFuture.supplyAsync(() -> reachableAreas(key))); }
        // getNow never blocks; callers see null until the background search completes.
        BitSet reached = future.getNow(null); return reached == null ? null : reached.intersects(goals);
    }

    /**
     * Single-start form of the list overload.
     */
    @Nullable public Boolean topologyMayReach(Vec3 start, Vec3 target, double width, double step, double drop) { return topologyMayReach(List.of(start), target, width, step, drop); }
    /**
     * Marks polygons within 0.025 horizontally whose surface is at most 0.12 above the feet, or up
     * to 0.12 plus a slope-scaled allowance below them. Width 0.6 on normal (0.2, 0.98, 0) gives
     * 0.12 + 0.424 × 0.204 ≈ 0.207.
     */
    private BitSet topologyAreas(Vec3 feet, double width) { BitSet result = new BitSet(polygons.size()); if (!Double.isFinite(feet.x) || !Double.isFinite(feet.y) || !Double.isFinite(feet.z)) return result; for (int id : near(feet, 0.025D)) { Polygon polygon = polygon(id); Vec3 projected = polygon.closest(feet); double slope = (Math.abs(polygon.normal.x) + Math.abs(polygon.normal.z)) / polygon.normal.y, rise = feet.y - projected.y; if (rise >= -0.12D && rise <= 0.12D + width * Math.sqrt(2.0D) * 0.5D * slope) result.set(id); } return result; }
    /**
     * Breadth-first flood over portals, comparing heights of the two polygons at both portal ends
     * in the travel direction. The portal is skipped only if both ends rise above step + 0.03 or
     * both fall below −drop − 0.03. With step 0.6, rises of 0.5 and 0.8 pass because the lower one
     * fits.
     */
    private BitSet reachableAreas(TopologyKey key) { BitSet reached = new BitSet(polygons.size()); ArrayDeque<Integer> todo = new ArrayDeque<>(); for (int seed : key.starts) { reached.set(seed); todo.add(seed); } while (!todo.isEmpty()) { int id = todo.remove(); Polygon from = polygon(id); for (Portal portal : portals(id)) { int other = portal.a == id ? portal.b : portal.a; if (reached.get(other)) continue; Polygon to = polygon(other); double left = to.height(portal.left.x, portal.left.z) - from.height(portal.left.x, portal.left.z), right = to.height(portal.right.x, portal.right.z) - from.height(portal.right.x, portal.right.z); if (Math.min(left, right) > key.step + 0.03D || Math.max(left, right) < -key.drop - 0.03D) continue; reached.set(other); todo.add(other); } } return reached; }

    /**
     * Prefers cached, then prebaked samples; otherwise tests the midpoint and two points kept a
     * half-width plus 0.03 from the ends. Width 0.6 on a 2-block portal gives t = 0.5, 0.165 and
     * 0.835. A sample survives only if its height gap to polygon b is at most max(step, drop) +
     * 0.03, and an empty list is cached like any other.
     */
    public synchronized List<PortalSample> portalSamples(Portal portal, double width, double step, double drop) { PortalProfile key = new PortalProfile(portal, width, step, drop); List<PortalSample> samples = portalSamples.get(key); var perf = NavyPathPerf.current(); NavyPathPerf.count(perf, samples == null ? "portalSamplesMiss" : "portalSamplesHit", 1L); if (samples != null) return samples; samples = prebaked.samples(portal, width, step, drop); if (samples != null) { portalSamples.put(key, samples); return samples; } Vec3 edge = portal.right().subtract(portal.left()); double length = Math.sqrt(edge.horizontalDistanceSqr()), margin = Math.min(0.25D, (width * 0.5D + 0.03D) / length); List<PortalSample> built = new ArrayList<>(); for (double t : new LinkedHashSet<>(List.of(0.5D, margin, 1.0D - margin))) { Vec3 a = portal.left().lerp(portal.right(), t); Vec3 b = new Vec3(a.x, polygon(portal.b()).height(a.x, a.z), a.z); if (Math.abs(b.y - a.y) <= Math.max(step, drop) + 0.03D) built.add(new PortalSample(t, a, b)); } samples = List.copyOf(built); portalSamples.put(key, samples); return samples; }
    /**
     * Caches the surface query per exact point and parameters, passing contact for both
     * tolerances. A non-finite result is cached as well, and callers check it with
     * Double.isFinite.
     */
    synchronized double standingHeight(Vec3 point, double footprint, double height, double contact) { Standing key = new Standing(point, footprint, height, contact); Double result = standingHeights.get(key); var perf = NavyPathPerf.current(); NavyPathPerf.count(perf, result == null ? "standingHeightMiss" : "standingHeightHit", 1L); if (result == null) { result = NavySurfaceQuery.standingY(solid, point, footprint, height, contact, contact); standingHeights.put(key, result); } return result; }

    /** 只读取已知结果，不调度任何几何步进。 */
    public synchronized Boolean crossingCached(Vec3 from, Vec3 to, double width, double height, double step, double drop) {
        // Checks the same sources as crossing in the same order but never creates or advances a
        // check, so pending crossings read as null.
        Boolean baked = prebaked.crossing(from, to, width, height, step, drop);
        if (baked != null) return baked;
        // Certification is asked with zero tilt, the strictest case.
        if (certifiedSegment(from, to, width, height, 0.0D)) return true;
        return completedCrossings.get(new Crossing(from, to, width, height, step, drop));
    }

    /**
     * Repeated calls with identical arguments resume one stored check, so a caller polling until
     * non-null finishes it in bounded steps.
     */
    public synchronized Boolean crossing(Vec3 from, Vec3 to, double width, double height, double step, double drop) {
        // 依次查离线图、认证直线段、已完成结果，否则分步推进局部几何检查；未完成时返回 null。
        Boolean baked = prebaked.crossing(from, to, width, height, step, drop);
        if (baked != null) { NavyPathPerf.count(NavyPathPerf.current(), "offlineTraversalHit", 1L); return baked; }
        if (certifiedSegment(from, to, width, height, 0.0D)) { NavyPathPerf.count(NavyPathPerf.current(), "certifiedSegmentHit", 1L); return true; }
        // Built only after the cheap sources miss; equality is exact on every coordinate and
        // parameter.
        Crossing key = new Crossing(from, to, width, height, step, drop);
        var perf = NavyPathPerf.current();
        Boolean completed = completedCrossings.get(key);
        if (completed != null) { NavyPathPerf.count(perf, "geometryCacheHit", 1L); NavyPathPerf.count(perf, "geometryResultHit", 1L); return completed; }
        DeckTraversal.Geometry check = crossings.get(key); NavyPathPerf.count(perf, check == null ? "geometryCacheMiss" : "geometryCacheHit", 1L);
        // A new check starts from this mesh and is stored before advancing so the next call can
        // resume it.
        if (check == null) { check = DeckTraversal.localGeometry(this, from, to, width, height, step, drop); crossings.put(key, check); }
        else NavyPathPerf.count(perf, "geometryPendingHit", 1L);
        // Each call spends at most four geometry steps; null means the check needs more calls.
        Boolean result = check.advance(4);
        if (result == null) NavyPathPerf.count(perf, "geometryPending", 1L);
        else { crossings.remove(key); completedCrossings.put(key, result); }
        return result;
    }

    /**
     * Puts x in the high 32 bits and masks z so a negative z does not sign-extend over x; (1, −1)
     * packs to 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }
    /**
     * Math.floor keeps negative coordinates in the lower cell instead of truncating toward zero.
     */
    private static int bucket(double x) { return (int) Math.floor(x / BUCKET); }
    /**
     * Horizontal 2D cross product; its sign tells which side of a is b.
     */
    private static double cross(Vec3 a, Vec3 b) { return a.x * b.z - a.z * b.x; }
    private static double horizontalDot(Vec3 a, Vec3 b) { return a.x * b.x + a.z * b.z; }

    /**
     * Collects ids from every cell touched by the square around the point, then keeps polygons
     * whose closest point is within radius horizontally. Order follows the first cell that listed
     * each id.
     */
    public List<Integer> near(Vec3 point, double radius) {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        for (int x = bucket(point.x - radius); x <= bucket(point.x + radius); x++) for (int z = bucket(point.z - radius); z <= bucket(point.z + radius); z++) result.addAll(buckets.getOrDefault(key(x, z), List.of()));
        result.removeIf(id -> polygon(id).closest(point).subtract(point).horizontalDistanceSqr() > radius * radius + 1.0E-6D);
        return List.copyOf(result);
    }

    /**
     * True when a polygon under the point has its surface within heightTolerance of the point's y.
     */
    public boolean containsPoint(Vec3 point, double heightTolerance) { for (int id : near(point, 0.025D)) { Polygon polygon = polygon(id); if (polygon.contains(point) && Math.abs(polygon.height(point.x, point.z) - point.y) <= heightTolerance) return true; } return false; }

    /**
     * Throws IllegalArgumentException for a degenerate, too-steep or nonplanar region, which fails
     * the prepare future.
     */
    private static DeckNavMesh bake(ShipCollisionProfile profile) {
        List<Polygon> polygons = new ArrayList<>(); Map<Long, List<Integer>> buckets = new HashMap<>();
        for (List<Vec3> vertices : profile.navigationRegions()) {
            Vec3 sum = Vec3.ZERO; AABB bounds = new AABB(vertices.get(0), vertices.get(0));
            for (Vec3 point : vertices) { sum = sum.add(point); bounds = bounds.minmax(new AABB(point, point)); }
            Vec3 normal = Vec3.ZERO; Vec3 center = sum.scale(1.0D / vertices.size());
            // Summing cross products of consecutive vertex offsets from the center gives a vector
            // normal to a planar polygon; only its direction is used.
            for (int v = 0; v < vertices.size(); v++) normal = normal.add(vertices.get(v).subtract(center).cross(vertices.get((v + 1) % vertices.size()).subtract(center)));
            if (normal.lengthSqr() < 1.0E-20D) throw new IllegalArgumentException("Degenerate navigation region");
            // Flipping to positive y makes height() divide by a positive value and lets one slope
            // test cover either winding.
            normal = normal.scale(1.0D / normal.length()); if (normal.y < 0.0D) normal = normal.scale(-1.0D);
            // normal.y below 0.45 means a surface steeper than about 63 degrees.
            if (normal.y < 0.45D) throw new IllegalArgumentException("Invalid navigation slope");
            int id = polygons.size(); Polygon polygon = new Polygon(id, sum.scale(1.0D / vertices.size()), vertices, normal, bounds);
            // Every vertex must lie within 1e-4 of the fitted plane, otherwise height() would
            // misplace points.
            for (Vec3 v : vertices) if (Math.abs(polygon.height(v.x, v.z) - v.y) > 1.0E-4D) throw new IllegalArgumentException("Nonplanar navigation region");
            polygons.add(polygon);
            // Registers the id in every cell its bounding box spans, so near finds it from any of
            // them.
            for (int x = bucket(bounds.minX); x <= bucket(bounds.maxX); x++) for (int z = bucket(bounds.minZ); z <= bucket(bounds.maxZ); z++) buckets.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(id);
        }
        List<Portal> portals = new ArrayList<>();
        for (Polygon a : polygons) for (Polygon b : polygons) {
            // Each unordered pair is visited once with b the lower id. a's bounds are inflated 4
            // vertically, so polygons on different levels can still pair.
            if (b.id >= a.id || !a.bounds.inflate(0.001D, 4.0D, 0.001D).intersects(b.bounds.inflate(0.001D))) continue;
            for (int i = 0; i < a.vertices.size(); i++) for (int j = 0; j < b.vertices.size(); j++) {
                Vec3 p = a.vertices.get(i), q = a.vertices.get((i + 1) % a.vertices.size()), r = b.vertices.get(j), s = b.vertices.get((j + 1) % b.vertices.size());
                Vec3 d = q.subtract(p), e = s.subtract(r); double length = Math.sqrt(d.horizontalDistanceSqr());
                // Requires the two edges to be parallel and collinear in horizontal projection,
                // within a tolerance scaled by edge length.
                if (length < 1.0E-6D || Math.abs(cross(d, e)) > 1.0E-5D * length || Math.abs(cross(d, r.subtract(p))) > 1.0E-5D * length) continue;
                // Projects b's edge endpoints onto a's edge as parameters; clamping to [0, 1]
                // gives the shared interval.
                double first = horizontalDot(r.subtract(p), d) / (length * length), last = horizontalDot(s.subtract(p), d) / (length * length);
                double lo = Math.max(0.0D, Math.min(first, last)), hi = Math.min(1.0D, Math.max(first, last));
                // Overlaps shorter than 0.04 blocks are discarded.
                if ((hi - lo) * length < 0.04D) continue;
                Vec3 left = p.lerp(q, lo), right = p.lerp(q, hi);
                // At least one end of the overlap must lie within 4 of b's plane.
                if (Math.min(Math.abs(left.y - b.height(left.x, left.z)), Math.abs(right.y - b.height(right.x, right.z))) > 4.0D) continue;
                portals.add(new Portal(a.id, b.id, left, right));
            }
        }
        // The union starts from a zero box at the origin, so the solid bounds always include the
        // origin.
        AABB bounds = new AABB(Vec3.ZERO, Vec3.ZERO); for (ShipPart part : profile.parts()) bounds = bounds.minmax(part.envelope());
        // Freezes each bucket list before the constructor copies the map.
        buckets.replaceAll((key, value) -> List.copyOf(value));
        return new DeckNavMesh(polygons, portals, buckets, new NavyBounds(bounds, profile.parts()), profile.navigationClearance(), profile.navigationTraversal());
    }
}
