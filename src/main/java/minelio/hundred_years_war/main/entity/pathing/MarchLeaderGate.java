/*
 * A gate only ever lowers its limit, so one instance covers a single pass: include every unit,
 * then query. An empty gate has an infinite limit, reports everyone entered, and makes no one
 * wait.
 */
package minelio.hundred_years_war.main.entity.pathing;

/**
 * Tracks the lowest progress of joined units; any unit that has not joined lowers the limit to
 * negative infinity. Joined non-leaders wait once they get within the required lead of the limit.
 */
final class MarchLeaderGate {
    private static final double REQUIRED_LEAD = 1.0;
    private double progressLimit = Double.POSITIVE_INFINITY;

    void include(boolean joined, double progress) {
        progressLimit = Math.min(progressLimit, joined ? progress : Double.NEGATIVE_INFINITY);
    }

    double progressLimit() { return progressLimit; }

    boolean allEntered() { return progressLimit != Double.NEGATIVE_INFINITY; }

    boolean allowsEntry(boolean general) { return general || allEntered(); }

    boolean mustWait(boolean leader, double progress) { return mustWait(leader, true, progress); }

    boolean mustWait(boolean leader, boolean joined, double progress) {
        // With a limit of 10, a joined non-leader at 9.5 waits and one at 9 does not. While any
        // unit is unjoined the limit is negative infinity, so every joined non-leader with finite
        // progress waits.
        return joined && !leader && progress > progressLimit - REQUIRED_LEAD;
    }
}
