/*
 * Keeps, per player, a rectangle of chunk columns that may be shown, and grows it toward the
 * discovered horizon while keeping clear of obstacles and unknown areas. Callers pass either a
 * bare horizon (calculate) or a horizon plus still-unknown areas (calculateDiscovered). The result
 * is cached in visible and reused as the starting rectangle next time, so each call widens the
 * previous rectangle rather than rebuilding it. recenterIfOutside drops both cached values when
 * the player leaves the rectangle and should run before the next calculation. Side bitmasks report
 * which edges of the rectangle sit against the horizon or unknown areas.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.world.level.ChunkPos;

/**
 * Tracks the rectangle of chunk columns visible around a player, widened within the discovered
 * horizon bounds while avoiding obstacles.
 */
public final class PlayerVisibilityClipPlanner {
    /**
     * Last computed rectangle; null until the first calculation or after recentering.
     */
    private ChunkVisibilityBounds visible;
    /**
     * Last discovery passed in; its bounds serve as the horizon, and its unknown list limits
     * growth.
     */
    private ChunkVisibilityDiscovery discovery;

    /**
     * Clears both fields when the chunk lies outside the cached rectangle, so the next calculation
     * restarts from a single center chunk; does nothing while visible is null.
     */
    public void recenterIfOutside(ChunkPos center) {
        if (visible != null && !visible.containsCenter(center.x, center.z)) {
            visible = null;
            discovery = null;
        }
    }

    public ChunkVisibilityDiscovery discovery() {
        return discovery;
    }

    public ChunkVisibilityBounds discoveryBounds() {
        return discovery == null ? null : discovery.bounds();
    }

    /**
     * True only once a discovery has been stored and it lists no unknown areas.
     */
    public boolean discoveryComplete() {
        return discovery != null && discovery.unknown().isEmpty();
    }

    public ChunkVisibilityBounds visibleBounds() {
        return visible;
    }

    public ChunkVisibilityBounds calculate(
            ChunkPos center, ChunkVisibilityBounds horizon, Collection<ChunkVisibilityObstacle> obstacles) {
        // Wraps a plain horizon as a discovery with no unknown areas; a null horizon passes
        // through as null.
        return calculateDiscovered(
                center, horizon == null ? null : new ChunkVisibilityDiscovery(horizon, List.of()), obstacles);
    }

    public ChunkVisibilityBounds calculateDiscovered(
            ChunkPos center, ChunkVisibilityDiscovery nextDiscovery, Collection<ChunkVisibilityObstacle> obstacles) {
        // Without a discovery, the cached rectangle is kept, or on the first call a single column
        // [x, x+1) by [z, z+1) is made; the stored discovery is left untouched.
        if (nextDiscovery == null) {
            if (visible == null) {
                visible = new ChunkVisibilityBounds(center.x, center.x + 1, center.z, center.z + 1);
            }
            return visible;
        }
        discovery = nextDiscovery;
        ChunkVisibilityBounds horizon = discovery.bounds();
        // A horizon with no boundary at all is taken whole as the visible area.
        if (!horizon.hasAnyBoundary()) {
            visible = horizon;
            return visible;
        }
        // With the player outside the horizon nothing is recomputed and visible is not updated;
        // the horizon is returned only when no rectangle exists yet.
        if (!horizon.containsCenter(center.x, center.z)) {
            return visible == null ? horizon : visible;
        }
        // Growth starts from the previous bounded rectangle, or else from the single center chunk.
        ChunkVisibilityBounds opened = visible != null && visible.hasAnyBoundary()
                ? visible
                : new ChunkVisibilityBounds(
                        center.x, center.x + 1, center.z, center.z + 1);
        // If the horizon does not cover the starting rectangle, that rectangle is kept as is
        // rather than clipped.
        if (!horizon.isVisibleSupersetOf(opened)) {
            visible = opened;
            return opened;
        }

        List<ChunkVisibilityObstacle> constraints = new ArrayList<>();
        // An unknown area overlapping the start stops growth for this round; the others become
        // obstacles the rectangle must avoid.
        for (ChunkVisibilityObstacle unknown : discovery.unknown()) {
            if (intersects(unknown, opened)) {
                visible = opened;
                return opened;
            }
            constraints.add(unknown);
        }
        for (ChunkVisibilityObstacle obstacle : obstacles) {
            // Obstacles already overlapping the start are skipped, since the start never shrinks;
            // obstacles outside the horizon cannot matter.
            if (intersects(obstacle, horizon) && !intersects(obstacle, opened)) {
                constraints.add(obstacle);
            }
        }
        visible = maximumRectangle(opened, horizon, constraints);
        return visible;
    }

    /**
     * Finds the largest obstacle-free rectangle inside the horizon that still contains the opened bounds.
     */
    static ChunkVisibilityBounds maximumRectangle(
            ChunkVisibilityBounds opened, ChunkVisibilityBounds horizon, Collection<ChunkVisibilityObstacle> obstacles) {
        // First pass: obstacles beside the start within its Z band cap how far X may reach, and
        // those within its X band cap Z. For start [0,1) by [0,1) and an obstacle at x 2..3, z
        // -1..1, maxX drops to 2.
        int minX = horizon.westInclusive() == null ? Integer.MIN_VALUE : horizon.westInclusive();
        int maxX = horizon.eastExclusive() == null ? Integer.MAX_VALUE : horizon.eastExclusive();
        int minZ = horizon.northInclusive() == null ? Integer.MIN_VALUE : horizon.northInclusive();
        int maxZ = horizon.southExclusive() == null ? Integer.MAX_VALUE : horizon.southExclusive();
        for (ChunkVisibilityObstacle obstacle : obstacles) {
            if (obstacle.maxChunkZ() >= opened.northInclusive() && obstacle.minChunkZ() < opened.southExclusive()) {
                if (obstacle.maxChunkX() < opened.westInclusive()) {
                    minX = Math.max(minX, obstacle.maxChunkX() + 1);
                } else if (obstacle.minChunkX() >= opened.eastExclusive()) {
                    maxX = Math.min(maxX, obstacle.minChunkX());
                }
            }
            if (obstacle.maxChunkX() >= opened.westInclusive() && obstacle.minChunkX() < opened.eastExclusive()) {
                if (obstacle.maxChunkZ() < opened.northInclusive()) {
                    minZ = Math.max(minZ, obstacle.maxChunkZ() + 1);
                } else if (obstacle.minChunkZ() >= opened.southExclusive()) {
                    maxZ = Math.min(maxZ, obstacle.minChunkZ());
                }
            }
        }
        horizon = new ChunkVisibilityBounds(minX, maxX, minZ, maxZ);
        // Candidate west edges are the reduced horizon edge plus the column just east of each
        // obstacle lying west of the start; east candidates mirror this, so every candidate still
        // holds the start in X.
        TreeSet<Integer> westEdges = new TreeSet<>();
        TreeSet<Integer> eastEdges = new TreeSet<>();
        westEdges.add(minX);
        eastEdges.add(maxX);
        List<ChunkVisibilityObstacle> sorted = new ArrayList<>();
        // The HashSet drops duplicate obstacles; sorting by minChunkX lets the sweep below take in
        // obstacles as the east edge moves right.
        for (ChunkVisibilityObstacle obstacle : new HashSet<>(obstacles)) {
            if (intersects(obstacle, horizon)) {
                sorted.add(obstacle);
            }
        }
        sorted.sort(Comparator.comparingInt(ChunkVisibilityObstacle::minChunkX));
        for (ChunkVisibilityObstacle obstacle : sorted) {
            if (obstacle.maxChunkX() < opened.westInclusive()) {
                westEdges.add(Math.max(horizon.westInclusive(), obstacle.maxChunkX() + 1));
            }
            if (obstacle.minChunkX() >= opened.eastExclusive()) {
                eastEdges.add(Math.min(horizon.eastExclusive(), obstacle.minChunkX()));
            }
        }
        ChunkVisibilityBounds best = opened;
        // -1 lets the first candidate win even at zero area; if every candidate is blocked, the
        // start is returned.
        long bestArea = -1;
        for (int west : westEdges) {
            int north = horizon.northInclusive();
            int south = horizon.southExclusive();
            // index is not reset per east edge because the edges ascend: each wider rectangle
            // contains every obstacle already counted, so north and south carry over.
            int index = 0;
            for (int east : eastEdges) {
                boolean blocked = false;
                while (index < sorted.size() && sorted.get(index).minChunkX() < east) {
                    ChunkVisibilityObstacle obstacle = sorted.get(index++);
                    if (obstacle.maxChunkX() < west) {
                        continue;
                    }
                    // An obstacle north of the start moves the north edge to the row after it; one
                    // overlapping the start's Z band cannot be trimmed away, so this and every
                    // wider east edge are blocked; any other lies south and cuts the south edge.
                    if (obstacle.maxChunkZ() < opened.northInclusive()) {
                        north = Math.max(north, obstacle.maxChunkZ() + 1);
                    } else if (obstacle.minChunkZ() < opened.southExclusive()) {
                        blocked = true;
                        break;
                    } else {
                        south = Math.min(south, obstacle.minChunkZ());
                    }
                }
                if (blocked) {
                    break;
                }
                // Area is computed in long to avoid int overflow, e.g. [-4,2) by [-4,5) gives 6 *
                // 9 = 54; strict > keeps the first of equal areas, which has the smallest west
                // edge.
                long area = ((long) east - west) * ((long) south - north);
                if (area > bestArea) {
                    bestArea = area;
                    best = new ChunkVisibilityBounds(west, east, north, south);
                }
            }
        }
        return best;
    }

    private static boolean intersects(ChunkVisibilityObstacle obstacle, ChunkVisibilityBounds bounds) {
        return obstacle.intersectsVisibleRange(
                bounds.westInclusive(), bounds.eastExclusive(), bounds.northInclusive(), bounds.southExclusive());
    }

    /** Side bits: 1 west, 2 east, 4 north, 8 south. */
    public static int touchingSides(ChunkVisibilityObstacle obstacle, ChunkVisibilityBounds bounds) {
        int sides = 0;
        // A null edge counts as unbounded. A side bit is set only when the obstacle sits just
        // outside that edge and overlaps the other axis, e.g. west 0 and maxChunkX -1 set bit 1;
        // adding 1L does the sum in long, so it cannot wrap.
        boolean overlapsZ = (bounds.northInclusive() == null || obstacle.maxChunkZ() >= bounds.northInclusive())
                && (bounds.southExclusive() == null || obstacle.minChunkZ() < bounds.southExclusive());
        boolean overlapsX = (bounds.westInclusive() == null || obstacle.maxChunkX() >= bounds.westInclusive())
                && (bounds.eastExclusive() == null || obstacle.minChunkX() < bounds.eastExclusive());
        if (overlapsZ && bounds.westInclusive() != null && obstacle.maxChunkX() + 1L == bounds.westInclusive()) {
            sides |= 1;
        }
        if (overlapsZ && bounds.eastExclusive() != null && obstacle.minChunkX() == bounds.eastExclusive()) {
            sides |= 2;
        }
        if (overlapsX && bounds.northInclusive() != null && obstacle.maxChunkZ() + 1L == bounds.northInclusive()) {
            sides |= 4;
        }
        if (overlapsX && bounds.southExclusive() != null && obstacle.minChunkZ() == bounds.southExclusive()) {
            sides |= 8;
        }
        return sides;
    }

    /**
     * True when the obstacle touches any side of the bounds.
     */
    public boolean supportsWall(ChunkVisibilityObstacle obstacle, ChunkVisibilityBounds bounds) {
        return touchingSides(obstacle, bounds) != 0;
    }

    /** Side bits: 1 west, 2 east, 4 north, 8 south; 15 means all sides. */
    public int discoveryWallSides() {
        // A missing or unbounded rectangle has no walls; a bounded rectangle with no discovery
        // counts as walled on every side.
        if (visible == null || !visible.hasAnyBoundary()) {
            return 0;
        }
        if (discovery == null) {
            return 15;
        }
        ChunkVisibilityBounds horizon = discovery.bounds();
        int sides = 0;
        // An edge is a wall where it matches the horizon edge; Objects.equals also matches two
        // null edges.
        if (Objects.equals(visible.westInclusive(), horizon.westInclusive())) {
            sides |= 1;
        }
        if (Objects.equals(visible.eastExclusive(), horizon.eastExclusive())) {
            sides |= 2;
        }
        if (Objects.equals(visible.northInclusive(), horizon.northInclusive())) {
            sides |= 4;
        }
        if (Objects.equals(visible.southExclusive(), horizon.southExclusive())) {
            sides |= 8;
        }
        // An unknown area overlapping the rectangle walls every side; one that only touches it
        // adds the sides it touches.
        for (ChunkVisibilityObstacle unknown : discovery.unknown()) {
            if (intersects(unknown, visible)) {
                return 15;
            }
            sides |= touchingSides(unknown, visible);
        }
        return sides;
    }

}
