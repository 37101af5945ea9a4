/*
 * Finds boarding points on a ship's hull: tops of thin rail parts along outer deck edges that face
 * along local ±x, each paired with a reachable landing spot on the deck inside. perimeter runs the
 * geometric search once per collision profile and stores the rail tops in ENDPOINTS and the
 * rail-to-landing map in LANDINGS. Every entry point goes through ENDPOINTS.computeIfAbsent, so
 * the search has run before LANDINGS is read. endpoints then picks a bounded subset nearest a
 * world point, converted into the ship's local frame, spread over deck levels and sectors.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** Derives safe boarding endpoints from static collision geometry. */
public final class ShipDeckGeometry {
    /**
     * Keyed by profile identity, not equality, and filled lazily by perimeter with an immutable
     * list in discovery order.
     */
    private static final Map<ShipCollisionProfile, List<Vec3>> ENDPOINTS = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Filled only as a side effect of perimeter, so a profile has an entry here exactly when it
     * has one in ENDPOINTS; keys are the exact rail-top vectors stored there.
     */
    private static final Map<ShipCollisionProfile, Map<Vec3, Vec3>> LANDINGS = Collections.synchronizedMap(new IdentityHashMap<>());

    private ShipDeckGeometry() {
    }

    public static Vec3 landing(AbstractGalleyEntity ship, Vec3 quarterLocal) {
        return landing(ShipCollisionProfile.get(ship), quarterLocal);
    }

    static Vec3 landing(ShipCollisionProfile profile, Vec3 quarterLocal) {
        // Calls perimeter if needed only for its side effect on LANDINGS. The lookup uses exact
        // Vec3 equality, so only a point taken unchanged from the endpoints finds its landing; any
        // other point, or a profile with no deck parts, comes back as given.
        ENDPOINTS.computeIfAbsent(profile, ShipDeckGeometry::perimeter);
        return LANDINGS.getOrDefault(profile, Map.of()).getOrDefault(quarterLocal, quarterLocal);
    }

    static List<Vec3> endpoints(ShipCollisionProfile profile) {
        return ENDPOINTS.computeIfAbsent(profile, ShipDeckGeometry::perimeter);
    }

    public static boolean isEndpoint(AbstractGalleyEntity ship, Vec3 quarterLocal) {
        // Unlike landing, this matches with a tolerance: squared distance below 1e-6, i.e. within
        // 0.001 blocks of a stored endpoint.
        return ENDPOINTS.computeIfAbsent(ShipCollisionProfile.get(ship), ShipDeckGeometry::perimeter)
                .stream().anyMatch(point -> point.distanceToSqr(quarterLocal) < 1.0e-6D);
    }

    /** Returns a bounded set of endpoints spread over deck levels and sectors around the hull. */
    public static java.util.List<Vec3> endpoints(AbstractGalleyEntity ship, Vec3 auxiliaryWorld, int limit) {
        return endpoints(ship, ship.getNavyFrame(), auxiliaryWorld, limit);
    }

    static java.util.List<Vec3> endpoints(AbstractGalleyEntity ship, NavyFrame frame, Vec3 auxiliaryWorld, int limit) {
        // A zero or negative limit returns an empty list before the cache is touched.
        if (limit <= 0) {
            return java.util.List.of();
        }
        ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
        List<Vec3> all = ENDPOINTS.computeIfAbsent(profile, ShipDeckGeometry::perimeter);
        Vec3 target = frame.local(auxiliaryWorld);
        // Sort key is squared horizontal distance plus a fifth of the height gap, so height counts
        // far less than plan distance; a point 1 block away and 2 above scores 1 + 0.4 = 1.4.
        java.util.List<Vec3> ordered = all.stream()
                .sorted(Comparator.comparingDouble(point ->
                        point.subtract(target).horizontalDistanceSqr() + Math.abs(point.y - target.y) * 0.2D))
                .toList();
        // Buckets by half-block level, round(y*2), so y 1.3 and y 1.6 both map to 3; the
        // LinkedHashMap keeps each bucket nearest-first.
        java.util.Map<Long, java.util.List<Vec3>> levels = new java.util.LinkedHashMap<>();
        for (Vec3 point : ordered) {
            levels.computeIfAbsent(Math.round(point.y * 2.0D), ignored -> new java.util.ArrayList<>()).add(point);
        }
        java.util.List<java.util.List<Vec3>> orderedLevels = new java.util.ArrayList<>(levels.values());
        // Fuller levels come first, and the stable sort keeps nearer-first order among levels of
        // equal size.
        orderedLevels.sort(Comparator.comparingInt(level -> -level.size()));
        java.util.List<Vec3> result = new java.util.ArrayList<>();
        // Never more than 128 points, whatever limit is asked.
        int safeLimit = Math.min(128, limit);
        // First pass takes the nearest point of each level, so every deck height is represented
        // before any level gets a second point.
        for (java.util.List<Vec3> level : orderedLevels) {
            if (result.size() == safeLimit) {
                break;
            }
            result.add(level.get(0));
        }
        java.util.Set<String> sectors = new java.util.HashSet<>();
        for (Vec3 point : result) {
            sectors.add(sector(point));
        }
        // Second pass adds the nearest point of each level-and-octant sector not yet covered; the
        // last pass fills any remaining slots with the nearest unused points.
        for (Vec3 point : ordered) {
            if (result.size() == safeLimit) {
                break;
            }
            if (sectors.add(sector(point)) && !result.contains(point)) {
                result.add(point);
            }
        }
        for (Vec3 point : ordered) {
            if (result.size() == safeLimit) {
                break;
            }
            if (!result.contains(point)) {
                result.add(point);
            }
        }
        return java.util.List.copyOf(result);
    }

    private static String sector(Vec3 point) {
        // Key is the level plus an octant of the angle around the local origin in the x-z plane;
        // (atan2 + π)·4/π gives 0 to 7, and 8 only when atan2 is exactly π. A point on the +x axis
        // gives floor(4) = 4.
        return Math.round(point.y * 2.0D) + ":" + (int) Math.floor((Math.atan2(point.z, point.x)
                + Math.PI) * 4.0D / Math.PI);
    }

    /**
     * Walks the upward faces of each deck part and samples their edges. A sample is kept only if
     * it lies on an outer side edge with a rail above it and a reachable landing inside. Rail tops
     * are then deduplicated. LANDINGS is written before returning, also for a profile with no deck
     * parts.
     */
    static List<Vec3> perimeter(ShipCollisionProfile profile) {
        List<Vec3> result = new ArrayList<>();
        Map<Vec3, Vec3> landings = new HashMap<>();
        if (profile.deckParts().isEmpty()) {
            LANDINGS.put(profile, Map.of());
            return List.of();
        }
        AABB decksEnvelope = profile.deckParts().get(0).envelope();
        for (ShipPart part : profile.deckParts()) {
            decksEnvelope = decksEnvelope.minmax(part.envelope());
        }
        NavyBounds decks = new NavyBounds(decksEnvelope, profile.deckParts());
        NavyBounds hull = NavyBounds.ofParts(profile.parts());
        for (ShipPart part : profile.deckParts()) {
            Vec3[] axes = {part.x(), part.y(), part.z()};
            double[] halves = {part.half().x, part.half().y, part.half().z};
            for (int face = 0; face < 3; face++) {
                for (int direction : new int[]{-1, 1}) {
                    // Only faces whose outward normal has a vertical component of at least 0.65
                    // are walked; u and v are the two box axes that span the face.
                    if (axes[face].y * direction < 0.65D) {
                        continue;
                    }
                    int u = (face + 1) % 3;
                    int v = (face + 2) % 3;
                    Vec3 base = part.center().add(axes[face].scale(direction * halves[face]));
                    Vec3 uAxis = axes[u].scale(halves[u]);
                    Vec3 vAxis = axes[v].scale(halves[v]);
                    List<Vec3> corners = List.of(
                            base.subtract(uAxis).subtract(vAxis),
                            base.add(uAxis).subtract(vAxis),
                            base.add(uAxis).add(vAxis),
                            base.subtract(uAxis).add(vAxis)
                    );
                    for (int edge = 0; edge < 4; edge++) {
                        Vec3 from = corners.get(edge);
                        Vec3 to = corners.get((edge + 1) % 4);
                        // One sample per 1.25 blocks, at least one, placed at (i+0.5)/(samples+1)
                        // so none sit on a corner; a 5-block edge gives samples 4 and points at t
                        // = 0.1, 0.3, 0.5, 0.7 and 0.9.
                        int samples = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 1.25D));
                        for (int i = 0; i <= samples; i++) {
                            Vec3 candidate = from.lerp(to, (i + 0.5D) / (samples + 1));
                            Vec3 edgeVector = to.subtract(from);
                            // Horizontal perpendicular of the edge, flipped where needed so it
                            // points toward the face centre.
                            Vec3 inward = new Vec3(-edgeVector.z, 0.0D, edgeVector.x);
                            if (inward.dot(base.subtract(candidate)) < 0.0D) {
                                inward = inward.scale(-1.0D);
                            }
                            // Skips edges that are nearly vertical in plan, whose horizontal
                            // perpendicular is too short to give a direction.
                            if (inward.horizontalDistanceSqr() < 0.02D) {
                                continue;
                            }
                            inward = inward.normalize();
                            Vec3 outside = candidate.subtract(inward.scale(0.55D));
                            // Rejects a sample when deck surface is found 0.55 outside it (an edge
                            // shared with another part), when its |x| is within 45% of the
                            // envelope's largest |x|, or when the inward direction is not mostly
                            // along x.
                            if (Double.isFinite(NavySurfaceQuery.standingY(decks, outside, 0.15D, 0.2D, 0.1D, 0.1D))
                                    || Math.abs(candidate.x) < Math.max(Math.abs(decksEnvelope.minX), Math.abs(decksEnvelope.maxX)) * 0.45D
                                    || Math.abs(inward.x) < 0.6D) {
                                continue;
                            }
                            double surfaceY = NavySurfaceQuery.standingY(decks, candidate, 0.55D, 1.9D, 0.15D, 0.15D);
                            if (!Double.isFinite(surfaceY)) {
                                continue;
                            }
                            candidate = new Vec3(candidate.x, surfaceY - 0.00002D, candidate.z);
                            // Support is tested a hair inward of the edge so the point lies on the
                            // deck rather than on its rim.
                            if (!supportedPoint(decks, candidate.add(inward.scale(0.02D)), 0.55D)) {
                                continue;
                            }
                            Vec3 railTop = railTop(profile, candidate, inward);
                            Vec3 landing = null;
                            // The landing search distance grows with rail height as max(0.85,
                            // rise/1.6 + 0.2): a rail 1.0 above gives 0.825, raised to 0.85; a
                            // rail 2.0 above gives 1.45.
                            double standingOffset = Math.max(0.85D, (railTop.y - candidate.y) / 1.6D + 0.2D);
                            for (double extra : new double[]{0.0D, 0.3D, 0.6D}) {
                                Vec3 probe = candidate.add(inward.scale(standingOffset + extra));
                                double probeY = NavySurfaceQuery.standingY(decks, probe, 0.9D, 1.95D, 0.35D, 0.35D);
                                if (!Double.isFinite(probeY)) {
                                    continue;
                                }
                                probe = new Vec3(probe.x, probeY - 0.00002D, probe.z);
                                // A landing must be supported and have a clear column above it on
                                // a navigation region. Its slope from the rail top may be at most
                                // 1.6 vertical per horizontal block, and the hull passage to the
                                // rail top must be clear. The first of the three probe distances
                                // that passes wins.
                                if (supportedPoint(decks, probe, 0.9D)
                                        && exposedLanding(profile, hull, probe)
                                        && !(Math.abs(railTop.y - probe.y) > railTop.subtract(probe).horizontalDistance() * 1.6D)
                                        && NavyConnections.clearHullPassage(hull, probe, railTop)) {
                                    landing = probe;
                                    break;
                                }
                            }
                            if (landing == null) {
                                continue;
                            }
                            // Rail tops within 0.5 blocks (squared 0.25) of one already kept are
                            // dropped, so the first sample found at a spot keeps its landing.
                            boolean duplicate = false;
                            for (Vec3 existing : result) {
                                if (existing.distanceToSqr(railTop) < 0.25D) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (!duplicate) {
                                result.add(railTop);
                                landings.put(railTop, landing);
                            }
                        }
                    }
                }
            }
        }
        LANDINGS.put(profile, Map.copyOf(landings));
        return List.copyOf(result);
    }

    static boolean exposedLanding(ShipCollisionProfile profile, NavyBounds hull, Vec3 point) {
        // Column 0.9 blocks square centred on the point, running from 0.08 above it up to at least
        // 2 above and at least one block above the profile's top.
        AABB column = new AABB(point.x - 0.45D, point.y + 0.08D, point.z - 0.45D,
                point.x + 0.45D, Math.max(point.y + 2.0D, profile.maxY() + 1.0D), point.z + 0.45D);
        return !hull.intersects(column) && onNavigation(profile, point);
    }

    static boolean supportedPoint(NavyBounds decks, Vec3 point, double footWidth) {
        // Clips straight down from 0.03 above the point to footWidth below it.
        NavySurfaceQuery.Contact contact = NavySurfaceQuery.clip(decks,
                point.add(0.0D, 0.03D, 0.0D), point.add(0.0D, -footWidth, 0.0D));
        if (contact == null || contact.normal().y < 0.65D) {
            return false;
        }
        Vec3 normal = contact.normal();
        // The allowed gap is the rise across half the foot width on the contact slope,
        // footWidth/2·(|nx|+|nz|)/ny. A flat normal (0,1,0) gives 0, so the point must then be
        // within 0.025 of the surface.
        double allowedSlope = footWidth * 0.5D * (Math.abs(normal.x) + Math.abs(normal.z)) / normal.y;
        double separation = point.y - contact.point().y;
        return separation >= -0.025D && separation <= allowedSlope + 0.025D;
    }

    /**
     * Treats each region as a convex polygon; the point counts if it is within 0.12 vertically of
     * the region's plane and inside its x-z outline.
     */
    private static boolean onNavigation(ShipCollisionProfile profile, Vec3 point) {
        for (List<Vec3> region : profile.navigationRegions()) {
            Vec3 origin = region.get(0);
            Vec3 normal = Vec3.ZERO;
            for (int i = 1; i + 1 < region.size(); i++) {
                // Sums fan cross products from the first vertex; the result is a normal twice the
                // polygon's area long, and it stays zero for fewer than three vertices, so such
                // regions are skipped.
                normal = normal.add(region.get(i).subtract(origin).cross(region.get(i + 1).subtract(origin)));
            }
            // normal·(point−origin)/normal.y is the vertical offset from the plane; near-vertical
            // regions are skipped before that division.
            if (Math.abs(normal.y) < 1.0e-8D || Math.abs(normal.dot(point.subtract(origin)) / normal.y) > 0.12D) {
                continue;
            }
            double side = 0.0D;
            boolean inside = true;
            for (int i = 0; i < region.size(); i++) {
                Vec3 a = region.get(i);
                Vec3 b = region.get((i + 1) % region.size());
                // Inside a convex outline, every non-zero edge cross has the same sign. Crosses
                // below 1e-6 (point on an edge's line) are ignored, so boundary points count as
                // inside.
                double cross = (b.x - a.x) * (point.z - a.z) - (b.z - a.z) * (point.x - a.x);
                if (Math.abs(cross) < 1.0e-6D) {
                    continue;
                }
                if (side != 0.0D && side * cross < 0.0D) {
                    inside = false;
                    break;
                }
                side = cross;
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the highest upward-facing top of a thin part above the foot, probing at offsets along
     * the inward direction (negative values step outward); if nothing is hit, the foot itself is
     * returned.
     */
    private static Vec3 railTop(ShipCollisionProfile profile, Vec3 likelyFoot, Vec3 inward) {
        Vec3 result = likelyFoot;
        double bestScore = Double.POSITIVE_INFINITY;
        for (double lateralOffset : new double[]{0.0D, -0.25D, -0.5D, 0.25D, -0.75D}) {
            Vec3 probe = likelyFoot.add(inward.multiply(1.0D, 0.0D, 1.0D).normalize().scale(lateralOffset));
            for (ShipPart part : profile.parts()) {
                // Full extent of the part along the inward direction; parts thicker than 0.9 are
                // not taken as rails.
                double thickness = 2.0D * (Math.abs(part.x().dot(inward)) * part.half().x
                        + Math.abs(part.y().dot(inward)) * part.half().y
                        + Math.abs(part.z().dot(inward)) * part.half().z);
                if (thickness > 0.9D) {
                    continue;
                }
                // Vertical ray from 2.25 down to 0.08 above the probe; a hit counts only if it
                // faces upward and is at least 0.12 above the foot.
                Vec3 clipped = part.clipRay(probe.add(0.0D, 2.25D, 0.0D), probe.add(0.0D, 0.08D, 0.0D));
                if (clipped == null || part.surfaceNormal(clipped).y < 0.65D
                        || clipped.y - likelyFoot.y < 0.12D) {
                    continue;
                }
                // Lowest score wins. Height counts fully and offset costs 0.1 per block, so a 1.0
                // hit at offset −0.5 (−0.95) beats a 0.9 hit at offset 0 (−0.9); the chosen hit is
                // lifted 0.025.
                double score = Math.abs(lateralOffset) * 0.1D - (clipped.y - likelyFoot.y);
                if (score < bestScore) {
                    result = clipped.add(0.0D, 0.025D, 0.0D);
                    bestScore = score;
                }
            }
        }
        return result;
    }
}
