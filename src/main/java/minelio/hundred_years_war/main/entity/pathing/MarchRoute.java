/*
 * Keeps an ordered polyline of waypoints, each with a corridor width, a cumulative arc length and
 * a horizontal side vector, so that "progress" (distance walked along the route) is the shared
 * coordinate. indexAt, sample and project convert between progress and positions, while splice,
 * prepend, reversal and trimming build new immutable routes. navigationPath turns a progress range
 * into a PrecisePath that stores exact positions and their arc lengths. Static helpers then
 * advance such a path against the mob's position, and consumedProgress and matchesRemaining read
 * that path back as route progress.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** An immutable waypoint list used for group paths, formation samples, and splicing. */
public final class MarchRoute {
    private final List<Vec3> points;
    /**
     * distances[i] is the 3D length from point 0 to point i, so distances[0] is 0 and the values
     * never decrease.
     */
    private final double[] distances;
    /**
     * Each width is at least 1, one per point.
     */
    private final List<Integer> widths;
    /**
     * One horizontal vector per point, a quarter turn of the travel direction in the XZ plane, or
     * zero where no direction exists.
     */
    private final List<Vec3> sideVectors;

    public MarchRoute(List<Vec3> points) {
        this(points, Collections.nCopies(points.size(), 1));
    }

    public MarchRoute(List<Vec3> points, List<Integer> widths) {
        this(points, widths, null);
    }

    private MarchRoute(List<Vec3> points, List<Integer> widths, List<Vec3> sides) {
        // With empty points and empty widths this check passes, and the empty-route check below
        // rejects them instead.
        if (points.size() != widths.size() || widths.stream().anyMatch(width -> width < 1)) {
            throw new IllegalArgumentException("Invalid march corridor widths");
        }
        this.widths = List.copyOf(widths);
        if (points.isEmpty()) throw new IllegalArgumentException("Empty march route");
        this.points = List.copyOf(points);
        // Sides passed in by splice, trimBefore and reversedKeepingSides are kept as given;
        // otherwise they are recomputed from the points.
        this.sideVectors = List.copyOf(sides != null
                ? sides : computeSides(points));
        this.distances = new double[points.size()];
        // Example: points (0,0,0), (3,0,4), (3,0,10) give distances 0, 5, 11.
        for (int i = 1; i < points.size(); i++) {
            distances[i] = distances[i - 1] + points.get(i).distanceTo(points.get(i - 1));
        }
    }

    public double length() { return distances[distances.length - 1]; }
    public int size() { return points.size(); }
    public Vec3 point(int index) { return points.get(index); }
    public int width(int index) { return widths.get(index); }
    public double distance(int index) { return distances[index]; }
    /**
     * Uses the side of the point at or before the given progress, with no interpolation.
     */
    public Vec3 side(double progress) { return sideVectors.get(indexAt(progress)); }
    private static List<Vec3> computeSides(List<Vec3> source) {
        var sides = new ArrayList<Vec3>(source.size());
        for (int i = 0; i < source.size(); i++) {
            if (source.size() < 2) { sides.add(Vec3.ZERO); continue; }
            // The last point reuses the final segment, so it gets the same side as the point
            // before it.
            int segment = Math.min(i, source.size() - 2);
            var tangent = source.get(segment + 1).subtract(source.get(segment)).multiply(1, 0, 1);
            if (segment > 0) {
                var previous = source.get(segment).subtract(source.get(segment - 1)).multiply(1, 0, 1);
                if (previous.lengthSqr() > 1.0e-6 && tangent.lengthSqr() > 1.0e-6) {
                    // Interior points use the sum of the unit incoming and outgoing directions,
                    // which bisects the corner.
                    tangent = previous.normalize().add(tangent.normalize());
                }
            }
            // A full U-turn makes the two unit directions cancel, so that point gets a zero side.
            if (tangent.lengthSqr() < 1.0e-6) sides.add(Vec3.ZERO);
            else {
                tangent = tangent.normalize();
                sides.add(new Vec3(-tangent.z, 0, tangent.x));
            }
        }
        return sides;
    }

    /**
     * Binary search for the largest index whose distance is at most progress; progress below 0
     * gives 0. The rounded-up mid keeps low moving, which avoids an endless loop. With distances
     * 0, 5, 11, progress 7 gives 1 and progress 11 gives 2; repeated points give the last equal
     * index.
     */
    public int indexAt(double progress) {
        int low = 0;
        int high = distances.length - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (distances[mid] <= progress) low = mid;
            else high = mid - 1;
        }
        return low;
    }

    /**
     * Example with distances 0, 5, 11: progress 8 gives i = 1 and t = 3/6 = 0.5, which is halfway
     * from (3,0,4) to (3,0,10), so (3,0,7).
     */
    public Vec3 sample(double progress) {
        if (progress <= 0) return points.get(0);
        int i = indexAt(progress);
        if (i >= points.size() - 1) return points.get(points.size() - 1);
        double span = distances[i + 1] - distances[i];
        double t = span < 1.0e-6 ? 0 : (progress - distances[i]) / span;
        return points.get(i).lerp(points.get(i + 1), t);
    }

    /**
     * Clamps the window to [0, length()], then scans every segment that starts inside it. Each
     * segment is projected horizontally, the result is clamped into the window, and the nearest
     * one wins. If no segment qualifies, for example a single-point route, minProgress is
     * returned.
     */
    public double project(Vec3 pos, double minProgress, double maxProgress) {
        minProgress = Math.min(length(), Math.max(0, minProgress));
        maxProgress = Math.min(length(), Math.max(minProgress, maxProgress));
        double best = minProgress, bestDistance = Double.POSITIVE_INFINITY;
        for (int i = indexAt(minProgress); i < points.size() - 1 && distances[i] <= maxProgress; i++) {
            var a = points.get(i);
            var b = points.get(i + 1);
            double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
            double sq = dx * dx + dy * dy + dz * dz;
            // Skipping zero-length segments also keeps span non-zero for the division below.
            if (sq < 1.0e-8) continue;
            double span = distances[i + 1] - distances[i];
            double t = projectFraction(pos, a, b);
            double progress = Math.max(minProgress, Math.min(maxProgress, distances[i] + t * span));
            // The fraction is recomputed after window clamping, so the distance is measured at the
            // clamped point.
            double localT = (progress - distances[i]) / span;
            double distance = projectionDistanceSquared(pos, a, b, localT);
            if (distance < bestDistance) {
                best = progress;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Projects onto the segment in the XZ plane. A purely vertical segment is projected by height
     * instead, and the result is clamped to [0,1].
     */
    static double projectFraction(Vec3 position, Vec3 start, Vec3 end) {
        double dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        double horizontal = dx * dx + dz * dz;
        double fraction = horizontal > 1.0e-8
                ? ((position.x - start.x) * dx + (position.z - start.z) * dz) / horizontal
                : Math.abs(dy) > 1.0e-8 ? (position.y - start.y) / dy : 0;
        return Math.max(0, Math.min(1, fraction));
    }

    static double projectionDistanceSquared(Vec3 position, Vec3 start, Vec3 end, double fraction) {
        double dx = end.x - start.x, dz = end.z - start.z;
        double horizontalDx = start.x + dx * fraction - position.x;
        double horizontalDz = start.z + dz * fraction - position.z;
        // On a segment with horizontal extent, the mob's own y is clamped into the segment's
        // height range, so only height outside that range counts. For a segment from y 64 to 66
        // and a mob at 65.5 the vertical error is zero.
        double vertical = dx * dx + dz * dz < 1.0e-8
                ? start.y + (end.y - start.y) * fraction
                : Math.max(Math.min(start.y, end.y), Math.min(Math.max(start.y, end.y), position.y));
        double verticalDy = vertical - position.y;
        return horizontalDx * horizontalDx + verticalDy * verticalDy + horizontalDz * horizontalDz;
    }

    static boolean isCloserEndpoint(Vec3 current, Vec3 candidate, Vec3 target) {
        // The candidate must be strictly closer by a small margin, so ties keep the current
        // endpoint.
        return candidate.distanceToSqr(target) + 1.0e-8 < current.distanceToSqr(target);
    }

    /**
     * Finds the first point at or beyond current progress plus at least one block of overlap. With
     * distances 0, 5, 11, progress 3 and overlap 0.5, the boundary is 4, indexAt gives 0, and
     * because 0 < 4 the result is 1.
     */
    int forwardSpliceIndex(double currentProgress, double overlap) {
        double boundary = Math.min(length(), Math.max(0, currentProgress)
                + Math.max(1, overlap));
        int index = indexAt(boundary);
        if (distance(index) < boundary && index + 1 < size()) index++;
        return index;
    }

    public MarchRoute splice(int sourceIndex, List<Vec3> replacement) {
        // An empty replacement truncates the route after sourceIndex and keeps the old sides.
        // sourceIndex must be below size().
        if (replacement.isEmpty()) return new MarchRoute(points.subList(0, sourceIndex + 1),
                widths.subList(0, sourceIndex + 1), sideVectors.subList(0, sourceIndex + 1));
        return splice(sourceIndex, new MarchRoute(replacement));
    }

    public MarchRoute splice(int sourceIndex, MarchRoute replacement) {
        var result = new ArrayList<>(points.subList(0, sourceIndex + 1));
        var resultWidths = new ArrayList<>(widths.subList(0, sourceIndex + 1));
        for (int i = 0; i < replacement.size(); i++) {
            var point = replacement.point(i);
            // Replacement points within 0.001 blocks of the last kept point are dropped together
            // with their widths, so a replacement that starts at the join point does not duplicate
            // it.
            if (point.distanceToSqr(result.get(result.size() - 1)) > 1.0e-6) {
                result.add(point);
                resultWidths.add(replacement.width(i));
            }
        }
        var resultSides = computeSides(result);
        // Sides before sourceIndex keep their old values, while the point at sourceIndex gets a
        // recomputed side because its outgoing segment has changed.
        for (int i = 0; i < Math.min(sourceIndex, sideVectors.size()); i++) resultSides.set(i, sideVectors.get(i));
        return new MarchRoute(result, resultWidths, resultSides);
    }

    public MarchRoute prepend(List<Vec3> prefix) {
        var result = new ArrayList<>(prefix);
        // The prefix is reversed, so callers list it starting next to the route start. Its element
        // nearest the start is dropped if it coincides with points[0]. Every prefix point takes
        // the first point's width.
        Collections.reverse(result);
        if (!result.isEmpty() && result.get(result.size() - 1)
                .distanceToSqr(points.get(0)) < 1.0e-6)
            result.remove(result.size() - 1);
        var resultWidths = new ArrayList<>(Collections.nCopies(result.size(), width(0)));
        result.addAll(points);
        resultWidths.addAll(widths);
        return new MarchRoute(result, resultWidths);
    }

    public MarchRoute reversed() {
        var result = new ArrayList<>(points);
        var resultWidths = new ArrayList<>(widths);
        Collections.reverse(result);
        Collections.reverse(resultWidths);
        // Sides are recomputed for the new travel direction.
        return new MarchRoute(result, resultWidths);
    }
    /**
     * Reverses the stored sides and negates them instead of recomputing them, so sides restored by
     * splice survive while still facing the new direction.
     */
    public MarchRoute reversedKeepingSides() { var result = new ArrayList<>(points); var resultWidths = new ArrayList<>(widths); var resultSides = new ArrayList<>(sideVectors); Collections.reverse(result); Collections.reverse(resultWidths); Collections.reverse(resultSides); resultSides.replaceAll(side -> side.scale(-1)); return new MarchRoute(result, resultWidths, resultSides); }

    public MarchRoute trimBefore(int firstIndex) {
        // Distances are rebuilt from the new first point, so progress restarts at 0 while the
        // stored sides stay unchanged.
        return new MarchRoute(points.subList(firstIndex, points.size()),
                widths.subList(firstIndex, widths.size()),
                sideVectors.subList(firstIndex, sideVectors.size()));
    }

    public GroupPath navigationPath(double currentProgress, double targetProgress) {
        return navigationPath(currentProgress, targetProgress, (_progress, point) -> point);
    }

    /**
     * Clamps both progresses, then emits the sampled current position, every route point strictly
     * between the two progresses in travel order, and the sampled target position. mapPoint can
     * transform each position given its progress. Example with distances 0, 5, 11 going from 3 to
     * 11: sample(3), point 1, sample(11). Going from 8 to 2: sample(8), point 1, sample(2).
     */
    public GroupPath navigationPath(double currentProgress, double targetProgress,
            BiFunction<Double, Vec3, Vec3> mapPoint) {
        currentProgress = Math.max(0, Math.min(length(), currentProgress));
        targetProgress = Math.max(0, Math.min(length(), targetProgress));
        var segmentPoints = new ArrayList<Vec3>();
        var arcLengths = new ArrayList<Double>();
        segmentPoints.add(mapPoint.apply(currentProgress, sample(currentProgress)));
        arcLengths.add(currentProgress);
        if (targetProgress >= currentProgress) {
            for (int i = indexAt(currentProgress) + 1;
                    i < size() && distances[i] < targetProgress; i++) {
                segmentPoints.add(mapPoint.apply(distances[i], points.get(i)));
                arcLengths.add(distances[i]);
            }
        } else {
            for (int i = indexAt(currentProgress);
                    i >= 0 && distances[i] > targetProgress; i--) {
                // The point at indexAt(currentProgress) is skipped when it lies exactly at
                // currentProgress, because the sampled start already covers it.
                if (distances[i] < currentProgress) {
                    segmentPoints.add(mapPoint.apply(distances[i], points.get(i)));
                    arcLengths.add(distances[i]);
                }
            }
        }
        segmentPoints.add(mapPoint.apply(targetProgress, sample(targetProgress)));
        arcLengths.add(targetProgress);
        // The PrecisePath starts at node index 1, since node 0 is where the mob already stands.
        return new PrecisePath(segmentPoints, arcLengths);
    }

    public static boolean isPrecisePath(Path path) { return path instanceof PrecisePath; }

    public static boolean preparePreciseDeparture(Path path, Vec3 current,
            Predicate<Vec3> canEnter) {
        // Returns false only when neither the next waypoint nor the path start can be entered.
        // Waypoints already reached within 0.45 blocks are skipped first.
        if (!(path instanceof PrecisePath precise) || path.isDone()) return true;
        advancePrecisePath(path, current, 0.45, false, canEnter);
        if (path.isDone()) return true;
        Vec3 next = precise.positions.get(path.getNextNodeIndex());
        if (current.distanceToSqr(next) < 1.0e-8 || canEnter.test(next)) return true;
        Vec3 start = precise.positions.get(0);
        // If the next waypoint is blocked, the path falls back to node 0, unless node 0 is that
        // same position or is both away from the mob and blocked.
        if (next.equals(start) || current.distanceToSqr(start) >= 1.0e-8 && !canEnter.test(start)) return false;
        path.setNextNodeIndex(0);
        return true;
    }

    public static void advancePrecisePath(Path path, Vec3 current, double radius) {
        advancePrecisePath(path, current, radius, false);
    }

    public static void advancePrecisePath(Path path, Vec3 current, double radius,
            boolean swimming) {
        advancePrecisePath(path, current, radius, swimming, _point -> true);
    }

    /**
     * Advances through every waypoint already reached. An interior waypoint counts when the mob is
     * within the radius clamped to [0.25, 0.45] horizontally (radius 0.6 gives 0.45) and within 1
     * block vertically, or when passedTread holds. The last waypoint needs 0.25 horizontally and
     * under 0.5 vertically unless swimming.
     */
    public static void advancePrecisePath(Path path, Vec3 current, double radius,
            boolean swimming, Predicate<Vec3> canEnter) {
        if (!(path instanceof PrecisePath precise) || path.isDone()) return;
        while (!path.isDone()) {
            Vec3 waypoint = precise.positions.get(path.getNextNodeIndex());
            boolean lastPoint = path.getNextNodeIndex()
                    == path.getNodeCount() - 1;
            double tolerance = lastPoint
                    ? 0.25 : Math.min(0.45, Math.max(0.25, radius));
            Vec3 offset = current.subtract(waypoint);
            boolean precise_arrival = offset.horizontalDistanceSqr()
                    <= tolerance * tolerance && Math.abs(offset.y)
                    < (lastPoint && !swimming ? 0.5 : 1);
            if (!precise_arrival && (lastPoint || !passedTread(current,
                    waypoint, precise.positions.get(path.getNextNodeIndex() + 1),
                    tolerance))) break;
            // Stops without advancing when the next distinct waypoint cannot be entered, so the
            // mob holds at the current one.
            if (!lastPoint && !waypoint.equals(precise.positions.get(
                    path.getNextNodeIndex() + 1))
                    && !canEnter.test(precise.positions.get(
                    path.getNextNodeIndex() + 1))) return;
            path.advance();
        }
    }

    /**
     * Counts a waypoint as passed on a step up or down. The mob must differ in height from it by
     * at least 0.5, be within 1.5 blocks horizontally, stay within about one block of the edge's
     * height range, and lie within the radius of the edge line in XZ. Before the waypoint the
     * check uses its distance to the waypoint; beyond the next point it fails.
     */
    private static boolean passedTread(Vec3 current, Vec3 waypoint,
            Vec3 next, double radius) {
        Vec3 edge = next.subtract(waypoint);
        Vec3 offset = current.subtract(waypoint);
        double horizontal = edge.horizontalDistanceSqr();
        if (horizontal < 1.0e-8 || Math.abs(offset.y) < 0.5
                || offset.horizontalDistanceSqr() > 2.25
                || current.y < Math.min(waypoint.y, next.y) - 1.0001
                || current.y > Math.max(waypoint.y, next.y) + 1.0001) return false;
        double progress = (offset.x * edge.x + offset.z * edge.z) / horizontal;
        if (progress > 1) return false;
        if (progress < 0) return offset.horizontalDistanceSqr() <= radius * radius;
        Vec3 tread = waypoint.lerp(next, progress);
        return current.subtract(tread).horizontalDistanceSqr() <= radius * radius;
    }

    /**
     * Checks whether the combat unit (the mob itself or its first passenger) can physically
     * travel between the two points; mobs without such a unit are always allowed.
     */
    public static boolean canFollowShortcut(Mob mob, Vec3 current, Vec3 target) {
        // The mob itself takes precedence over its first passenger.
        BaseCombatEntity unit = mob instanceof BaseCombatEntity direct ? direct
                : mob.getFirstPassenger() instanceof BaseCombatEntity passenger
                ? passenger : null;
        // Outside a ServerLevel no check is made and the shortcut is allowed.
        if (unit == null || !(mob.level() instanceof ServerLevel level)) return true;
        var units = List.of(unit);
        var search = MarchPathSearch.traversalProfile(units);
        return new MarchPhysicalAccess(level, units, search).connects(current, target);
    }

    /**
     * True only when the path is on its final node and the mob is within 0.75 blocks of the final
     * position, by the swimming-aware measure below.
     */
    static boolean readyForNextChunk(Path path, Vec3 current, boolean swimming) {
        if (!(path instanceof PrecisePath precise) || path.isDone()
                || path.getNextNodeIndex() != path.getNodeCount() - 1) return false;
        return arrivalDistanceSquared(current,
                precise.positions.get(precise.positions.size() - 1), swimming)
                <= 0.5625;
    }

    static double arrivalDistanceSquared(Vec3 current, Vec3 target, boolean swimming) {
        Vec3 offset = current.subtract(target);
        // While swimming with less than one block of height difference, only horizontal distance
        // counts.
        return swimming && Math.abs(offset.y) < 1
                ? offset.horizontalDistanceSqr() : offset.lengthSqr();
    }

    /**
     * Returns the arc length of the last node already passed. A fresh path, with next index 1,
     * gives arcs[0], its start progress.
     */
    static double consumedProgress(Path path) {
        if (!(path instanceof PrecisePath precise)) return 0;
        int index = Math.max(0, Math.min(path.getNextNodeIndex() - 1,
                precise.arcs.size() - 1));
        return precise.arcs.get(index);
    }

    /**
     * Checks that every node from the last passed one onward still equals the mapped route sample
     * at its arc, within 0.0001 blocks, and lies no further than targetProgress or the route
     * length, so an existing path can be kept while it still agrees with the route.
     */
    boolean matchesRemaining(Path path, double targetProgress,
            BiFunction<Double, Vec3, Vec3> mapPoint) {
        if (!(path instanceof PrecisePath precise)) return false;
        for (int i = Math.max(0, path.getNextNodeIndex() - 1);
                i < path.getNodeCount(); i++) {
            double arc = precise.arcs.get(i);
            if (arc > targetProgress + 1.0e-6 || arc > length() + 1.0e-6
                    || precise.positions.get(i).distanceToSqr(
                            mapPoint.apply(arc, sample(arc))) > 1.0e-8) return false;
        }
        return true;
    }

    /**
     * Keeps exact positions and their route arc lengths beside the block-aligned nodes that the
     * base Path works with.
     */
    private static final class PrecisePath extends GroupPath {
        private final List<Vec3> positions;
        private final List<Double> arcs;

        private PrecisePath(List<Vec3> positions, List<Double> arcs) {
            // The target block is the block that contains the final exact position.
            super(nodes(positions), BlockPos.containing(
                    positions.get(positions.size() - 1)), true);
            this.positions = List.copyOf(positions);
            this.arcs = List.copyOf(arcs);
            setNextNodeIndex(1);
        }

        private static List<Node> nodes(List<Vec3> source) {
            var result = new ArrayList<Node>();
            for (var point : source) {
                var block = BlockPos.containing(point);
                var node = new Node(block.getX(), block.getY(), block.getZ());
                node.type = PathType.WALKABLE_DOOR;
                result.add(node);
            }
            return result;
        }

        @Override
        public boolean sameAs(Path other) {
            if (other == this) return true;
            // Matches an unfinished PrecisePath with the same positions and arcs, except that a
            // path still at node 0 only matches another path at node 0.
            return other instanceof PrecisePath path && !path.isDone()
                    && (getNextNodeIndex() != 0 || path.getNextNodeIndex() == 0)
                    && positions.equals(path.positions) && arcs.equals(path.arcs);
        }

        @Override
        public Vec3 getEntityPosAtNode(Entity entity, int index) {
            // Returns the exact stored position instead of one derived from the node's block.
            return positions.get(index);
        }

        @Override
        public GroupPath copyWithProgress() {
            var copy = new PrecisePath(positions, arcs);
            // The copy keeps the current node index, so progress carries over.
            copy.setNextNodeIndex(getNextNodeIndex());
            return copy;
        }
    }
}
