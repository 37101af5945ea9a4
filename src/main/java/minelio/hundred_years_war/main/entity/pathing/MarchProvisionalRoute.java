/*
 * When a march's target changes, cuts the old route before a drop deeper than stepHeight, unless
 * that drop heads toward the new target or transitionCraft allows it.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Cuts a route before the first drop deeper than a step that cannot be returned from. */
final class MarchProvisionalRoute {
    private static final double EPSILON = 1.0E-4;

    private MarchProvisionalRoute() {}

    static @Nullable MarchRoute protect(@Nullable MarchRoute oldRoute, Vec3 start, Vec3 oldTarget,
                                        @Nullable Vec3 newTarget, double stepHeight, boolean reachedOldTarget,
                                        BiPredicate<Vec3, Vec3> transitionCraft) {
        if (oldRoute == null || newTarget == null) return oldRoute;
        // Nothing to protect without both routes, or once the old target is reached and the new
        // one is within a step vertically.
        if (reachedOldTarget && Math.abs(newTarget.y - oldTarget.y) <= stepHeight + EPSILON) return oldRoute;

        // Drops are allowed while descending to a lower new target and the point stays no more
        // than a step below it: stepHeight 1, start 70, target 64 keeps a drop from 70 to 66,
        // since 66 is at least 63.
        boolean descendsToNewTarget = start.y - newTarget.y > stepHeight + EPSILON;
        Vec3 previous = start;
        for (int index = 0; index < oldRoute.size(); index++) {
            Vec3 current = oldRoute.point(index);
            boolean continuesTowardNewTarget = descendsToNewTarget
                    && current.y >= newTarget.y - stepHeight - EPSILON;
            if (previous.y - current.y > stepHeight + EPSILON && !continuesTowardNewTarget
                    && !transitionCraft.test(previous, current)) {
                // A refused drop at the first point leaves no usable route; otherwise splice gets
                // the index of the last point before the drop and an empty list.
                if (index == 0) return null;
                return oldRoute.splice(index - 1, List.of());
            }
            previous = current;
        }
        return oldRoute;
    }
}
