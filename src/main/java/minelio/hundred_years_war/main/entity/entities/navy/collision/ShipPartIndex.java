/*
 * Builds a bounding-volume tree over ship parts so box queries reach only parts near the query
 * box. The constructor sorts parts by center along the longest side of their combined envelope and
 * splits at the median, recursing until at most eight remain. intersects runs exact part tests at
 * the leaves, while query gathers envelope-level candidates.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.AABB;

/** Bounding-volume tree over ship parts, split along the longest axis. */
final class ShipPartIndex {
    private final AABB bounds;
    private final ShipPart[] leaf;
    private final ShipPartIndex left, right;

    /**
     * The list must hold at least one part, since the first envelope seeds the bounds. The array
     * copy is what gets sorted, so the list's order is unchanged.
     */
    ShipPartIndex(List<ShipPart> parts) { this(parts.toArray(ShipPart[]::new), 0, parts.size()); }

    private ShipPartIndex(ShipPart[] parts, int from, int to) {
        AABB bounds = parts[from].envelope();
        for (int i = from + 1; i < to; i++) bounds = bounds.minmax(parts[i].envelope());
        this.bounds = bounds;
        if (to - from <= 8) {
            leaf = Arrays.copyOfRange(parts, from, to); left = right = null; return;
        }
        leaf = null;
        double sx = bounds.maxX - bounds.minX;
        double sy = bounds.maxY - bounds.minY;
        double sz = bounds.maxZ - bounds.minZ;
        int axis = sx >= sy && sx >= sz ? 0 : sy >= sz ? 1 : 2;
        Arrays.sort(parts, from, to, Comparator.comparingDouble(part ->
                axis == 0 ? part.center().x : axis == 1 ? part.center().y : part.center().z));
        int mid = (from + to) >>> 1;
        left = new ShipPartIndex(parts, from, mid);
        right = new ShipPartIndex(parts, mid, to);
    }

    boolean intersects(AABB entity) {
        if (!bounds.intersects(entity)) return false;
        if (leaf == null) return left.intersects(entity) || right.intersects(entity);
        // Exact SAT tests at the leaves, stopping at the first hit.
        for (ShipPart part : leaf) if (part.intersects(entity)) return true;
        return false;
    }

    List<ShipPart> query(AABB entity) { List<ShipPart> out = new ArrayList<>(); collect(entity, out); return out; }

    private void collect(AABB entity, List<ShipPart> out) {
        if (!bounds.intersects(entity)) return;
        if (leaf == null) { left.collect(entity, out); right.collect(entity, out); return; }
        // Only envelopes are tested, so the returned parts are candidates that may not truly touch
        // the box.
        for (ShipPart part : leaf) if (part.envelope().intersects(entity)) out.add(part);
    }
}
