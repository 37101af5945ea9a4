/*
 * Answers whether a mover of a given width, height and tilt can travel a straight
 * three-dimensional segment entirely on deck. The constructor turns each clearance profile into
 * polygon regions, each with a plane height and a winding sign, and files them in a coarse XZ
 * grid. covers() tries every profile whose limits admit the mover. It gathers the regions in the
 * grid cells under the segment and keeps those whose plane lies within a tilt-based height
 * tolerance of both endpoints. It then clips the segment against each region and succeeds when the
 * clipped pieces on a single plane join up to span it from start to end.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;

final class DeckClearance {
    /**
     * Grid cell size in blocks, so a region whose x runs from -1 to 3 is filed under cells -1
     * through 1.
     */
    private static final double BUCKET = 2.0;
    /**
     * The plane height is taken from the first vertex. The orientation is the sign of the shoelace
     * sum, or 0 for a zero-area polygon.
     */
    private record Region(List<Vec3> vertices, double y, double orientation) {}
    /**
     * Bounds are segment parameters, where 0 is the start point and 1 is the end point.
     */
    private record Interval(double from, double to) {}
    /**
     * buckets maps a packed cell key to the indices of the regions whose bounding box touches that
     * cell.
     */
    private record Profile(double width, double height, double tilt, List<Region> regions, Map<Long, List<Integer>> buckets) {}

    private final List<Profile> profiles;

    /**
     * Each region must have at least one vertex, because its height is read from vertices.get(0).
     */
    DeckClearance(List<ShipCollisionProfile.NavigationClearance> input) {
        List<Profile> built = new ArrayList<>();
        for (ShipCollisionProfile.NavigationClearance source : input) {
            List<Region> regions = new ArrayList<>();
            Map<Long, List<Integer>> buckets = new HashMap<>();
            for (List<Vec3> vertices : source.regions()) {
                double area = 0;
                double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY, z0 = Double.POSITIVE_INFINITY, z1 = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < vertices.size(); i++) {
                    Vec3 a = vertices.get(i), b = vertices.get((i + 1) % vertices.size());
                    // The shoelace term: the sign of the summed value tells the winding direction
                    // in the XZ plane.
                    area += a.x * b.z - b.x * a.z;
                    x0 = Math.min(x0, a.x);
                    x1 = Math.max(x1, a.x);
                    z0 = Math.min(z0, a.z);
                    z1 = Math.max(z1, a.z);
                }
                int id = regions.size();
                regions.add(new Region(vertices, vertices.get(0).y, Math.signum(area)));
                // Registers the region in every cell its bounding box overlaps, not only the cells
                // its outline crosses.
                for (int x = bucket(x0); x <= bucket(x1); x++) {
                    for (int z = bucket(z0); z <= bucket(z1); z++) {
                        buckets.computeIfAbsent(key(x, z), ignored -> new ArrayList<>()).add(id);
                    }
                }
            }
            buckets.replaceAll((key, values) -> List.copyOf(values));
            built.add(new Profile(source.maxWidth(), source.maxHeight(), source.maxTiltRadians(), List.copyOf(regions), Map.copyOf(buckets)));
        }
        profiles = List.copyOf(built);
    }

    boolean covers(Vec3 from, Vec3 to, double width, double height, double tilt) {
        // Rejects non-positive or non-finite sizes, negative tilt, and endpoints that are null,
        // non-finite or beyond ±512 on any axis.
        if (width <= 0 || height <= 0 || !Double.isFinite(width) || !Double.isFinite(height) || tilt < 0 || !Double.isFinite(tilt) || !finite(from) || !finite(to)) return false;
        for (Profile profile : profiles) if (!(width > profile.width) && !(height > profile.height) && !(tilt > profile.tilt)
                && covers(profile, from, to, width, tilt)) return true;
        return false;
    }

    private boolean covers(Profile profile, Vec3 from, Vec3 to, double width, double tilt) {
        // A region filed in several cells is set once here, so it is clipped only once.
        BitSet candidates = new BitSet(profile.regions.size());
        int x0 = bucket(Math.min(from.x, to.x)), x1 = bucket(Math.max(from.x, to.x));
        int z0 = bucket(Math.min(from.z, to.z)), z1 = bucket(Math.max(from.z, to.z));
        // Gives up when the scan would exceed 65536 cells. For example, a segment spanning 600
        // blocks on both axes covers 301×301 cells and is reported as not covered.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 65536) return false;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int id : profile.buckets.getOrDefault(key(x, z), List.of())) candidates.set(id);
            }
        }
        // The walker path is deliberately three-dimensional: an incline or bridge
        // ramp must not be covered by any flat deck that merely occupies the same
        // plan rectangle. Horizontal mismatch is caught by polygon clipping.
        double contact = width / Math.sqrt(2.0) * Math.tan(tilt) + 2.0e-4;
        // Pieces are grouped by exact plane height, so a segment only counts as covered by regions
        // on one common plane.
        Map<Double, List<Interval>> planes = new HashMap<>();
        for (int id = candidates.nextSetBit(0); id >= 0; id = candidates.nextSetBit(id + 1)) {
            Region region = profile.regions.get(id);
            if (Math.abs(from.y - region.y) > contact || Math.abs(to.y - region.y) > contact) continue;
            Interval interval = clip(region, from, to);
            if (interval != null) planes.computeIfAbsent(region.y, ignored -> new ArrayList<>()).add(interval);
        }
        for (List<Interval> intervals : planes.values()) {
            // Sweeps the pieces in order of start and extends the covered prefix from 0. For
            // example, [0,0.4] then [0.4,1] reaches 1 and succeeds, while [0,0.4] then [0.5,1]
            // stops at the gap.
            intervals.sort(Comparator.comparingDouble(Interval::from));
            double covered = 0;
            for (Interval interval : intervals) {
                if (interval.from > covered + 1.0e-9) break;
                covered = Math.max(covered, interval.to);
                if (covered >= 1.0 - 1.0e-9) return true;
            }
        }
        return false;
    }

    /**
     * Clips the segment in XZ against each edge's half-plane in turn. The result is the
     * intersection of those half-planes, or null if it is empty.
     */
    private static Interval clip(Region region, Vec3 from, Vec3 to) {
        double lo = 0.0, hi = 1.0;
        for (int i = 0; i < region.vertices.size(); i++) {
            Vec3 a = region.vertices.get(i), b = region.vertices.get((i + 1) % region.vertices.size());
            double ex = b.x - a.x, ez = b.z - a.z;
            // Multiplying by the orientation makes points inside the region score non-negative
            // whatever the winding.
            double start = region.orientation * (ex * (from.z - a.z) - ez * (from.x - a.x));
            double change = region.orientation * (ex * (to.z - from.z) - ez * (to.x - from.x));
            // When the segment runs parallel to this edge, it is wholly inside or wholly outside
            // that edge.
            if (Math.abs(change) < 1.0e-14) {
                if (start < -1.0e-10) return null;
            } else if (change > 0.0) lo = Math.max(lo, -start / change);
            else hi = Math.min(hi, -start / change);
            if (lo > hi + 1.0e-12) return null;
        }
        return new Interval(Math.max(0.0, lo), Math.min(1.0, hi));
    }

    private static boolean finite(Vec3 point) {
        return point != null && Double.isFinite(point.x) && Double.isFinite(point.y)
                && Double.isFinite(point.z) && Math.abs(point.x) <= 512 && Math.abs(point.y) <= 512
                && Math.abs(point.z) <= 512;
    }

    /**
     * floor sends negatives to the lower cell, so -0.5 maps to cell -1, not 0.
     */
    private static int bucket(double value) { return (int) Math.floor(value / BUCKET); }
    /**
     * Masking z keeps a negative z from sign-extending over the x half of the key.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL); }
}
