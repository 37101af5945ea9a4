/*
 * Keeps at most one retained target per mob in a weak map, so entries go away with the mob. retain
 * replaces any earlier entry. blocked drops the entry lazily once its watch is no longer valid,
 * and clear drops it on demand.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

/**
 * Entity-local pause state for an exhausted search.
 *
 * <p>While the watched result stays valid, a request for the retained target
 * (same X/Z, Y within one block) is reported as blocked.</p>
 */
public final class PathSearchPause {
    private record Entry(BlockPos target, ExhaustedPathResult watch) {
    }

    private static final Map<Mob, Entry> ORDERS = new WeakHashMap<>();

    private PathSearchPause() {
    }

    public static void retain(Mob mob, BlockPos requested, ExhaustedPathResult watch) {
        watch.watchGroundShips();
        // The immutable copy keeps a caller's mutable position from moving the stored target
        // later.
        ORDERS.put(mob, new Entry(requested.immutable(), watch));
    }

    public static boolean blocked(Mob mob, BlockPos current) {
        Entry entry = ORDERS.get(mob);
        if (entry == null) {
            return false;
        }
        if (!entry.watch.valid()) {
            ORDERS.remove(mob);
            return false;
        }
        // A null position is never blocked. Example: with target (10, 64, 5), (10, 65, 5) is
        // blocked and (10, 66, 5) is not.
        return current != null
                && current.getX() == entry.target.getX()
                && current.getZ() == entry.target.getZ()
                && Math.abs(current.getY() - entry.target.getY()) <= 1;
    }

    public static void clear(Mob mob) {
        ORDERS.remove(mob);
    }
}
