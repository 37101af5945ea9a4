/*
 * Records reserved points with optional clearance radii and answers whether a new point falls too
 * close to any of them. Entries go into a flat list and into 2-block grid buckets on x and z, so
 * overlaps usually scans only nearby cells. Height is ignored for bucketing but counts in the
 * distance test.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** Spatial index for slot reservations. */
final class NavySlotReservations {
    /**
     * Grid cells are 2 blocks wide on x and z.
     */
    private static final double CELL = 2.0;

    private record Entry(Vec3 point, double spacing) {}

    private final Map<Long, List<Entry>> buckets = new HashMap<>();
    private final List<Entry> all = new ArrayList<>();
    /**
     * The largest clearance ever added widens every search, because a far entry may carry a large
     * radius.
     */
    private double maxSpacing;

    void add(Vec3 point) { add(point, 0.0); }

    void add(Vec3 point, double spacing) {
        // Non-finite, zero or negative spacing is stored as 0, so that entry then only blocks
        // points that ask for their own clearance.
        double gap = Double.isFinite(spacing) && spacing > 0 ? spacing : 0.0;
        Entry entry = new Entry(point, gap); all.add(entry); maxSpacing = Math.max(maxSpacing, gap);
        buckets.computeIfAbsent(key(cell(point.x), cell(point.z)), ignored -> new ArrayList<>()).add(entry);
    }

    boolean overlaps(Vec3 point, double spacing) {
        if (all.isEmpty()) return false;
        double range = Math.max(spacing, maxSpacing);
        int minX = cell(point.x - range), maxX = cell(point.x + range);
        int minZ = cell(point.z - range), maxZ = cell(point.z + range);
        double cells = (double) maxX - minX + 1.0;
        cells *= (double) maxZ - minZ + 1.0;
        // Falls back to a linear scan when the search window has more cells than max(16, twice the
        // entry count). For example, a point at x = z = 5 with range 3 covers cells 1 to 4 on each
        // axis, which is 16 cells, so the buckets are still scanned.
        if (cells > Math.max(16L, (long) all.size() * 2L)) return overlaps(all, point, spacing);
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            List<Entry> nearby = buckets.get(key(x, z));
            if (nearby != null && overlaps(nearby, point, spacing)) return true;
        }
        return false;
    }

    private static boolean overlaps(List<Entry> points, Vec3 point, double spacing) {
        for (Entry reserved : points) {
            // The larger of the two clearances applies, and the comparison is strict, so a point
            // exactly at the gap distance does not overlap.
            double gap = Math.max(spacing, reserved.spacing);
            if (reserved.point.distanceToSqr(point) < gap * gap) return true;
        }
        return false;
    }
    private static int cell(double coordinate) { return (int) Math.floor(coordinate / CELL); }
    /**
     * Packs x into the high 32 bits and z into the low 32 bits; the mask stops a negative z from
     * sign-extending over x.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
