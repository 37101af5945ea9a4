/*
 * Runs the usual water-avoiding random stroll but sets a deadline when a stroll starts and ends
 * the stroll once the game time reaches it. The time budget scales with the longer of the straight
 * and path distances.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Random stroll that gives up once a time budget, derived from the remaining
 * path length and the mob's movement speed, has run out.
 */
public class TimedWaterAvoidingRandomStrollGoal extends WaterAvoidingRandomStrollGoal {
    private long arrivalDeadline;

    public TimedWaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    public TimedWaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        super(mob, speedModifier, probability);
    }

    @Override
    public void start() {
        super.start();

        Vec3 destination = new Vec3(this.wantedX, this.wantedY, this.wantedZ);
        double distance = this.mob.position().distanceTo(destination);
        Path path = this.mob.getNavigation().getPath();
        if (path != null) {
            Vec3 previous = this.mob.position();
            double pathDistance = 0.0D;
            for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
                Vec3 next = Vec3.atBottomCenterOf(path.getNode(i).asBlockPos());
                pathDistance += previous.distanceTo(next);
                previous = next;
            }
            // Uses the longer of the straight-line distance and the remaining path length plus the
            // final stretch from the last node, so a winding path gets more time.
            distance = Math.max(distance, pathDistance + previous.distanceTo(destination));
        }

        double speedPerTick = Math.max(
                0.025D,
                this.mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * this.speedModifier
        );
        // Twice the estimated travel ticks plus 40, clamped to 40–600. A distance of 20 at 0.25
        // per tick gives 80 ticks, so 160 + 40 = 200.
        long budget = (long) Math.ceil(Math.min(600.0D, Math.max(40.0D, distance / speedPerTick * 2.0D + 40.0D)));
        this.arrivalDeadline = this.mob.level().getGameTime() + budget;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.mob.level().getGameTime() >= this.arrivalDeadline) {
            // trigger asks the stroll goal to pick a new destination on its next canUse rather
            // than waiting for the random interval.
            this.trigger();
            return false;
        }
        return super.canContinueToUse();
    }
}
