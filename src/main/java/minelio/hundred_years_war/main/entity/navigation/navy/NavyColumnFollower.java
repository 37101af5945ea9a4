/*
 * Keeps one ship's place behind its predecessor on a shared trail. It tracks a slot far enough
 * back to keep clearance and a cursor marking how far along the trail the ship has accepted. bind
 * attaches a trail and predecessor; plan picks the slot and, at most once per follow interval, the
 * next sample to steer at; accept records the sample the caller commits to. Any change of
 * predecessor, trail instance or trail generation restarts the cursor.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Tracks one ship's progress along its predecessor's column trail. */
public final class NavyColumnFollower {
    private UUID predecessor;
    private NavyColumnTrail trail;
    private long generation;
    private long nextFollow;
    /**
     * Trail distance of the last accepted sample. It is NaN until accept, and because NaN compares
     * false, the resets in plan leave it alone.
     */
    private double cursor = Double.NaN;

    public record Plan(NavyColumnTrail.Sample slot, NavyColumnTrail.Sample next, boolean atSlot,
            boolean refresh) {}

    public boolean bind(UUID predecessor, NavyColumnTrail trail) {
        Objects.requireNonNull(trail, "trail");
        if (Objects.equals(this.predecessor, predecessor)
                && this.trail == trail && generation == trail.generation()) {
            return false;
        }
        this.predecessor = predecessor;
        this.trail = trail;
        generation = trail.generation();
        cursor = Double.NaN;
        nextFollow = 0L;
        return true;
    }

    public void reset() {
        predecessor = null;
        trail = null;
        nextFollow = 0L;
        generation = 0L;
        cursor = Double.NaN;
    }

    /**
     * @param currentGoalTarget active ship goal, or null when none is installed
     * @param goalCompleted whether the current goal has been completed
     * @param waitingForSlot whether the ship is still waiting to reach its slot
     */
    public Plan plan(Vec3 follower, Vec3 predecessorPosition, double gap, long now,
            Vec3 currentGoalTarget, boolean goalCompleted, boolean waitingForSlot) {
        if (trail == null) {
            return new Plan(null, null, false, false);
        }
        NavyColumnTrail.Sample slot = safeSlot(trail, predecessorPosition, gap);
        if (slot == null) {
            return new Plan(null, null, false, false);
        }
        // A cursor behind the trail's first distance, or past the slot, is dropped. Dropping one
        // past the slot also clears the timer, so a new next sample is chosen right away.
        if (trail.firstDistance() > 0.0 && cursor < trail.firstDistance()) {
            cursor = Double.NaN;
        }
        if (cursor > slot.distance() + 0.01) {
            cursor = Double.NaN;
            nextFollow = 0L;
        }
        boolean atSlot = atSlot(follower, slot) && !waitingForSlot;
        if (now < nextFollow) {
            return new Plan(slot, null, atSlot, false);
        }
        // Re-plans every 20 time units while an unfinished goal is more than 8 blocks away,
        // otherwise every 5.
        nextFollow = now + (currentGoalTarget != null && !goalCompleted
                && !(horizontalSquared(follower, currentGoalTarget) <= 64.0) ? 20 : 5);
        NavyColumnTrail.Sample next = trail.advance(follower, cursor, slot.distance(), 24.0);
        if (next == null) {
            return new Plan(slot, null, false, true);
        }
        double clearance = gap - 8.0;
        // A next sample that falls inside the predecessor's clearance radius is replaced by the
        // slot itself.
        if (horizontalSquared(next.position(), predecessorPosition) < clearance * clearance) {
            next = slot;
        }
        return new Plan(slot, next, atSlot, true);
    }

    public void accept(NavyColumnTrail.Sample next) {
        cursor = Objects.requireNonNull(next, "next").distance();
    }

    public double cursor() {
        return cursor;
    }

    public boolean atSlot(Vec3 follower, NavyColumnTrail.Sample slot) {
        // The ship is at its slot only once accept has reached the slot's distance and the ship is
        // within 3 blocks of it.
        return slot != null && Double.isFinite(cursor) && cursor >= slot.distance() - 0.01
                && horizontalSquared(follower, slot.position()) <= 9.0;
    }

    /**
     * Walks back from the predecessor at gap, gap + 8, gap + 16 and so on, up to 64 steps. It
     * returns the first sample at least gap - 8 away horizontally, or null if the trail ends
     * first. With gap 20 it tries 20, 28, 36... and needs 12 blocks of clearance.
     */
    private static NavyColumnTrail.Sample safeSlot(NavyColumnTrail trail, Vec3 predecessorPosition,
            double gap) {
        double clearance = gap - 8.0;
        for (int step = 0; step <= 64; step++) {
            NavyColumnTrail.Sample sample = trail.behind(gap + step * 8.0);
            if (sample == null) {
                return null;
            }
            if (horizontalSquared(sample.position(), predecessorPosition) >= clearance * clearance) {
                return sample;
            }
        }
        return null;
    }

    private static double horizontalSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }
}
