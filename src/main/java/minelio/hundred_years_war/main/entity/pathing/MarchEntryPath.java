/*
 * Adjusts march routes at both ends. depart replaces the first point with the actual origin when
 * the origin links straight to the second point. align nudges route points toward an entry
 * position along the forward axis, then undoes any nudges that break links. Both methods drop
 * consecutive points that nearly coincide.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

final class MarchEntryPath {
    private MarchEntryPath() {}

    static MarchRoute depart(MarchRoute route, Vec3 origin, BiPredicate<Vec3, Vec3> connects) {
        // Without at least two points or a direct link from the origin to point 1, the route is
        // returned as is. Otherwise point 0 is replaced by origin and keeps the old first width.
        if (route.size() < 2 || !connects.test(origin, route.point(1))) return route;
        List<Vec3> points = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        points.add(origin); widths.add(route.width(0));
        for (int i = 1; i < route.size(); i++) {
            // A squared distance below 1e-8 means the points are within 1e-4 blocks, so a
            // duplicate is skipped along with its width.
            if (points.get(points.size() - 1).distanceToSqr(route.point(i)) < 1.0E-8D) continue;
            points.add(route.point(i)); widths.add(route.width(i));
        }
        return new MarchRoute(points, widths);
    }

    static MarchRoute align(MarchRoute source, Vec3 entry, Vec3 forward, UnaryOperator<Vec3> floor,
            Predicate<Vec3> immediateBody, BiPredicate<Vec3, Vec3> connects) {
        if (source.size() < 2 || forward.horizontalDistanceSqr() < 1.0E-8D) return source;
        // right is the unit horizontal direction of forward, so each shift moves a point along
        // forward, not across it.
        Vec3 right = new Vec3(forward.x, 0.0D, forward.z).normalize();
        List<Vec3> points = new ArrayList<>(); List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            Vec3 point = source.point(i);
            // The shift is the projection of the offset to entry, clamped to half of
            // source.distance(i) and never more than 2. For example, distance 3 caps it at 1.5, so
            // a projection of 4 becomes 1.5.
            double maxShift = Math.min(2.0D, source.distance(i) * 0.5D);
            double shift = Math.max(-maxShift, Math.min(maxShift, entry.subtract(point).dot(right)));
            Vec3 corrected = floor.apply(point.add(right.scale(shift)));
            // Point 0 always keeps its place, and a shifted point is used only if immediateBody
            // accepts it.
            points.add(i == 0 || !immediateBody.test(corrected) ? point : corrected);
            widths.add(source.width(i));
        }
        // Revert shifted pairs that no longer connect, stepping back to recheck the previous link.
        for (int i = 1; i < points.size(); ) {
            boolean changed = !points.get(i - 1).equals(source.point(i - 1)) || !points.get(i).equals(source.point(i));
            if (changed && !connects.test(points.get(i - 1), points.get(i))) {
                points.set(i - 1, source.point(i - 1)); points.set(i, source.point(i));
                i = Math.max(1, i - 1);
            } else i++;
        }
        // If the adjusted route cannot reach entry, all adjustments are dropped and the source
        // route is returned.
        if (!connects.test(points.get(points.size() - 1), entry)) return source;
        List<Vec3> clean = new ArrayList<>(); List<Integer> cleanWidths = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (clean.isEmpty() || !(clean.get(clean.size() - 1).distanceToSqr(points.get(i)) < 1.0E-8D)) {
                clean.add(points.get(i)); cleanWidths.add(widths.get(i));
            }
        }
        return new MarchRoute(clean, cleanWidths);
    }
}
