/*
 * Decides each tick whether a follower waits for the column head. A connected route measurement
 * sets the gap bound; between measurements the bound only grows by how far both ends moved, so it
 * never underestimates. Waiting begins above 32 and ends at 16 or less.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.world.phys.Vec3;

final class MarchFollowWait {
    static final double WAIT_DISTANCE = 32;
    static final double RESUME_DISTANCE = WAIT_DISTANCE / 2;

    private Vec3 previousPosition;
    private Vec3 previousHead;
    private double gapBound;
    private boolean verified;
    private boolean waiting;

    /**
     * Gap 10 measured, then unmeasured with target moving 3 and head 4 gives bound 17: not waiting
     * if moving, still waiting if already waiting.
     */
    boolean update(Vec3 position, Vec3 head, double routeGap, boolean routeConnected) {
        // Without a fresh route measurement the gap bound grows by how far both ends have moved.
        if (verified && previousPosition != null) {
            gapBound += previousPosition.distanceTo(position);
        }
        if (verified && previousHead != null && head != null) {
            gapBound += previousHead.distanceTo(head);
        }
        previousPosition = position;
        previousHead = head;
        if (head == null) {
            // A missing head makes the gap unknown, so the follower waits until a new measurement
            // arrives.
            verified = false;
        }
        if (head != null && routeConnected && Double.isFinite(routeGap) && routeGap >= 0) {
            verified = true;
            gapBound = routeGap;
        }
        // Hysteresis: once waiting, the gap must shrink below the resume distance to move again.
        waiting = !verified || !Double.isFinite(gapBound)
                || gapBound > (waiting ? RESUME_DISTANCE : WAIT_DISTANCE);
        return waiting;
    }

    void reset() {
        previousPosition = null;
        previousHead = null;
        gapBound = 0;
        verified = false;
        waiting = false;
    }
}
