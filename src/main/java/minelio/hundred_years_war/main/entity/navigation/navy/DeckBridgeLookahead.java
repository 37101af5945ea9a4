/*
 * Lets a unit standing on a bridge surface skip ahead along its DeckPath to a later waypoint on
 * the same bridge. candidate picks the farthest of up to 8 upcoming nodes that stay on the current
 * bridge surface and within 4 blocks horizontally. advance then moves the path's next-node index
 * there, but only if DeckTraversal accepts the move.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.function.IntFunction;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;

final class DeckBridgeLookahead {
    private static final int MAX_NODES = 8;
    private static final double MAX_DISTANCE_SQR = 16.0D;

    private DeckBridgeLookahead() {
    }

    /**
     * Returns true when there is nothing to skip or the skip was applied, and false when a skip
     * exists but the traversal checks refuse it; an anchor with no world position counts as
     * infinitely far.
     */
    static boolean advance(Mob mob, DeckPath path, @Nullable NavyAnchor current) {
        Vec3 position = DeckTraversal.body(mob).position();
        int first = path.getNextNodeIndex();
        int candidate = candidate(first, path.getNodeCount(), current, path::anchor, anchor -> {
            Vec3 point = anchor.world(mob.level());
            return point == null ? Double.POSITIVE_INFINITY : point.subtract(position).horizontalDistanceSqr();
        });
        // candidate never returns less than first, so this means there is nothing to skip.
        if (candidate <= first)
            return true;
        NavyAnchor target = path.anchor(candidate);
        if (DeckTraversal.planningBridge(mob, current, target, path.returnable())
                && DeckTraversal.between(mob, current, target, path.returnable())) {
            path.setNextNodeIndex(candidate);
            return true;
        }
        return false;
    }

    static int candidate(int first, int count, @Nullable NavyAnchor current,
                         IntFunction<NavyAnchor> anchors, ToDoubleFunction<NavyAnchor> distanceSqr) {
        // Only look ahead along the bridge surface the unit currently stands on.
        if (current == null || current.isWorld() || current.ship().equals(current.surface()))
            return first;
        int result = first;
        // Stops at the first node that is off the current surface or too far; for example, first 5
        // with nodes 5 to 7 on the bridge and node 8 on a deck gives 7.
        for (int i = first; i < count && i < first + MAX_NODES; i++) {
            NavyAnchor next = anchors.apply(i);
            if (!next.ship().equals(current.ship()) || !next.surface().equals(current.surface()))
                break;
            double distance = distanceSqr.applyAsDouble(next);
            if (!Double.isFinite(distance) || distance > MAX_DISTANCE_SQR)
                break;
            result = i;
        }
        return result;
    }
}
