/*
 * Scans the route once. When a position repeats, it drops everything after that position's first
 * visit and removes the dropped positions from the index map, so later repeats still resolve.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Removes loops from a route by cutting back to the earlier visit of a repeated position. */
final class GroundRouteJoin {
    private GroundRouteJoin() {}

    static List<BlockPos> withoutLoops(List<BlockPos> route) {
        List<BlockPos> result = new ArrayList<>(route.size());
        Map<BlockPos, Integer> firstIndex = new HashMap<>();
        for (BlockPos pos : route) {
            Integer old = firstIndex.get(pos);
            // For example, A, B, C, B, D becomes A, B, D.
            if (old != null) {
                while (result.size() > old + 1) firstIndex.remove(result.remove(result.size() - 1));
            } else {
                firstIndex.put(pos, result.size());
                result.add(pos);
            }
        }
        return result;
    }
}
