/*
 * Throttles how often a following lead publishes a new target. A pending search, or a usable route
 * ending more than 8 blocks away, keeps the current goal. Otherwise changes pass at most every 5
 * ticks near the goal, or every 20 ticks.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class MarchNavalRetarget {
    private long nextPublication;

    void reset() {
        nextPublication = 0L;
    }

    BlockPos select(BlockPos requested, BlockPos current, Vec3 position, boolean completed,
                    boolean following, boolean searchPending, boolean usableRoute, long now) {
        if (!following) {
            reset();
            return requested;
        }
        if (current != null && !completed && (searchPending || usableRoute
                && position.distanceToSqr(Vec3.atBottomCenterOf(current)) > 64.0)) {
            return current;
        }
        if (current != null && !completed && now < nextPublication) return current;
        boolean urgent = current == null || completed
                || position.distanceToSqr(Vec3.atBottomCenterOf(current)) <= 64.0;
        nextPublication = now + (urgent ? 5L : 20L);
        return requested;
    }
}
