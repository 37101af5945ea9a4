/*
 * Holds small stateless rules for spacing marching members: when two members ignore each other's
 * collision, when one may be released onto the route, when to wait, slow down or catch up, and how
 * large gaps are. Several checks add 0.40 when the caller is already waiting or catching up, so a
 * member stops at one distance and only resumes past a larger one, which keeps it from flickering
 * between states.
 */
package minelio.hundred_years_war.main.entity.pathing;

final class MarchSpacing {
    private MarchSpacing() {
    }

    static boolean ignoresEntryCollision(
            boolean firstEntered,
            boolean secondEntered
    ) {
        // True only when exactly one of the two has entered.
        return firstEntered != secondEntered;
    }

    static boolean canRelease(
            double routeLength,
            double rowDepth
    ) {
        // The 0.000001 tolerance lets a route equal to the row depth pass despite rounding.
        return routeLength + 0.000001 >= rowDepth;
    }

    static boolean nearPredecessor(
            double distanceSquared,
            double gap,
            boolean alreadyWaiting
    ) {
        // Example: gap 1.0 triggers below a distance of 1.0, but a waiting member keeps waiting
        // until it is 1.40 away.
        double threshold = gap
                + (alreadyWaiting ? 0.40 : 0.0);
        return distanceSquared
                < threshold * threshold;
    }

    static boolean hasStartedPulling(
            double initialX,
            double initialZ,
            double currentX,
            double currentZ
    ) {
        double dx = currentX - initialX;
        double dz = currentZ - initialZ;
        // True after a horizontal move of at least 4 blocks, since 16 is 4 squared.
        return dx * dx + dz * dz >= 16.0;
    }

    static boolean reachedConnection(
            double remainingArc,
            double distanceSquared
    ) {
        // Needs both at most 0.35 of arc left and a straight-line distance of at most 0.25.
        return remainingArc <= 0.35
                && distanceSquared <= 0.25 * 0.25;
    }

    static boolean isAhead(
            double backProgress,
            double frontProgress
    ) {
        // The 0.05 margin keeps nearly equal progress from counting as ahead.
        return frontProgress
                > backProgress + 0.05;
    }

    static double followingSpeed(
            double cruiseSpeed,
            boolean closeToFront
    ) {
        // Halves the speed when close behind the front member.
        return cruiseSpeed
                * (closeToFront ? 0.5 : 1.0);
    }

    static boolean shouldCatchUp(
            double arcGap,
            double horizontalDistanceSquared,
            double spacing,
            boolean alreadyCatching,
            double effectiveRange
    ) {
        // Spacing is never below 0.5. Example: spacing 1 and not yet catching up gives a threshold
        // of max(2, 2) = 2; once catching up it drops to max(1.3, 1.3) = 1.3.
        spacing = Math.max(0.5, spacing);
        if (arcGap <= 0.0
                || arcGap > effectiveRange
                || horizontalDistanceSquared
                > effectiveRange * effectiveRange) {
            return false;
        }
        // Already close enough in horizontal distance.
        if (horizontalDistanceSquared
                <= (spacing + 0.40)
                * (spacing + 0.40)) {
            return false;
        }
        // Once catching up, a lower arc-gap threshold keeps the chase going.
        double threshold = alreadyCatching
                ? Math.max(spacing * 1.3,
                spacing + 0.30)
                : Math.max(spacing * 2.0,
                spacing + 1.0);
        return arcGap > threshold;
    }

    static double paceScale(
            boolean slowed,
            boolean catching,
            double catchMultiplier
    ) {
        // Slowing down takes priority over catching up.
        return slowed
                ? 0.5
                : catching
                ? catchMultiplier
                : 1.0;
    }

    // Non-finite or negative gaps fall back to 1.0; the larger gap wins.
    static double desiredGap(
            double first,
            double second
    ) {
        double a = Double.isFinite(first)
                && first >= 0.0
                ? first
                : 1.0;
        double b = Double.isFinite(second)
                && second >= 0.0
                ? second
                : 1.0;
        // Example: first NaN and second 0.6 give max(1.0, 0.6) = 1.0.
        return Math.max(a, b);
    }

    // Judge overlap from horizontal centers.
    static boolean nearBodies(
            double dx,
            double dz,
            double firstDesired,
            double secondDesired,
            boolean alreadyWaiting
    ) {
        double clearance = desiredGap(
                firstDesired,
                secondDesired
        ) + (alreadyWaiting ? 0.40 : 0.0);
        // Example: gaps 1.0 and 1.2 while waiting give a clearance of 1.6, so a distance of 1.5
        // still counts as near.
        return dx * dx + dz * dz
                <= clearance * clearance;
    }

    // Diagonal of the combined half widths and depths plus the desired gap and a margin.
    static double parkingReach(
            double firstWidth,
            double firstDepth,
            double secondWidth,
            double secondDepth,
            double firstDesired,
            double secondDesired
    ) {
        // Example: widths 1 and 1, depths 2 and 2, gaps 1: hypot(1, 2) is about 2.24, plus 1 and
        // 0.40, about 3.64.
        return Math.hypot(
                (firstWidth + secondWidth) * 0.5,
                (firstDepth + secondDepth) * 0.5
        ) + desiredGap(
                firstDesired,
                secondDesired
        ) + 0.40;
    }

    static double gap(
            double frontWidth,
            double backWidth
    ) {
        // Example: widths 1 and 2 give 1.5 + 0.75 = 2.25.
        return (frontWidth + backWidth) * 0.5
                + 0.75;
    }
}
