/*
 * Pure arithmetic used when admitting units into a marching column: lane offsets across a
 * corridor, arrival radii, how many searches run at once and how a search budget is split, when
 * lanes are reviewed, queue priority, and overlap rules between bodies. No state is kept; every
 * result depends only on the arguments.
 */
package minelio.hundred_years_war.main.entity.pathing;

final class MarchAdmission {
    private MarchAdmission() {
    }

    static double[] lanes(double corridorWidth, double pathingWidth) {
        double width = Math.max(1.0D, pathingWidth);
        int count = Math.max(1, (int) Math.floor(corridorWidth / width));
        double[] lanes = new double[count];
        for (int i = 0; i < count; i++) {
            // Lanes are spaced by pathingWidth (at least 1) and centred on 0; a 7-wide corridor
            // with width 2 gives 3 lanes at -2, 0 and 2.
            lanes[i] = (i - (count - 1) * 0.5D) * width;
        }
        return lanes;
    }

    static double arrivalRadius(double pathingWidth) {
        // Half the width, with the width floored at 1 block, plus a tiny margin; width 3 gives
        // 1.5001.
        return Math.max(0.45D, Math.max(1.0D, pathingWidth) * 0.5D) + 0.0001D;
    }

    static boolean followsAtHalfSpeed(boolean inside, boolean stalledInside) {
        return inside && stalledInside;
    }

    static int parallelSearches(double corridorWidth, double pathingWidth, int budget, int pending) {
        int lanes = Math.max(1, (int) Math.floor(corridorWidth / Math.max(1.0D, pathingWidth)));
        // Limited by the lane count, the budget and the pending count, and never negative.
        return Math.max(0, Math.min(Math.min(lanes, budget), pending));
    }

    static int searchSlice(int budget, int participants, int index) {
        if (participants <= 0 || index < 0 || index >= participants) {
            return 0;
        }
        // The remainder goes one each to the lowest indices; budget 10 over 3 participants gives
        // 4, 3 and 3.
        return budget / participants + (index < budget % participants ? 1 : 0);
    }

    static boolean laneReviewDue(long revision, long ready, int offset) {
        // Due every 20 revisions once ready is reached, with offset spreading units across
        // revisions; offset 3 makes it due at 17, 37 and so on.
        return revision >= ready && Math.floorMod(revision + offset, 20) == 0L;
    }

    static double priority(double destinationDistance, long waitingTicks) {
        // Each 40 ticks of waiting offsets one block of distance: 10 blocks after 80 ticks gives
        // 8.
        return destinationDistance - Math.max(0L, waitingTicks) / 40.0D;
    }

    static boolean overlaps(double runningX, double runningZ, double widthA, double lengthA,
                            double widthB, double lengthB) {
        // Centres are offset by (runningX, runningZ); the margin makes bodies that only touch
        // count as clear.
        return Math.abs(runningX) < (widthA + widthB) * 0.5D - 0.0001D &&
                Math.abs(runningZ) < (lengthA + lengthB) * 0.5D - 0.0001D;
    }

    static boolean crossesBody(double fromRunning, double fromCross, double toRunning, double toCross,
                               double runningFootprint, double crossFootprint,
                               double otherRunningFootprint, double otherCrossFootprint) {
        double runningLimit = (runningFootprint + otherRunningFootprint) * 0.5D - 0.0001D;
        double crossLimit = (crossFootprint + otherCrossFootprint) * 0.5D - 0.0001D;
        // Compares the range the move covers on each axis with the combined half-extents, so a
        // step that passes through the other body counts even when both ends are clear.
        return Math.min(fromRunning, toRunning) < runningLimit && Math.max(fromRunning, toRunning) > -runningLimit
                && Math.min(fromCross, toCross) < crossLimit && Math.max(fromCross, toCross) > -crossLimit;
    }

    static boolean sameEntryColumn(int widthA, int laneA, int widthB, int laneB) {
        // A negative lane means unassigned and matches every column.
        return laneA < 0 || laneB < 0 || (widthA == widthB && laneA == laneB);
    }

    static boolean ignoresCollision(boolean orderA, boolean arrivedA,
                                    boolean orderB, boolean arrivedB) {
        return ignoresCollision(orderA, arrivedA, orderB, arrivedB, true);
    }

    static boolean ignoresCollision(boolean orderA, boolean arrivedA,
                                    boolean orderB, boolean arrivedB, boolean sameColumn) {
        // Two arrived units always collide.
        if (arrivedA && arrivedB) {
            return false;
        }
        // Otherwise collision is ignored when the order flags differ, when neither has an order
        // and they use different columns, or when only one has arrived and that one has no order.
        return orderA != orderB || (!orderA && !orderB && !sameColumn) ||
                (!orderA && arrivedA && !arrivedB) || (!orderB && arrivedB && !arrivedA);
    }

    static boolean ahead(double runningA, double runningB) {
        // B counts as ahead only by more than 0.05 along the running axis.
        return runningB > runningA + 0.05D;
    }
}
