// Stand-in for net.minecraft.world.entity.ai.goal.FollowParentGoal: a baby animal follows a nearby adult of its kind.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

public class FollowParentGoal extends Goal {
    private final Animal animal;
    private Animal parent;
    private final double speedModifier;
    private int timeToRecalcPath;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        if (animal.getAge() >= 0) return false;
        parent = null;
        double best = Double.MAX_VALUE;
        for (Animal other : animal.level().getEntitiesOfClass(animal.getClass(), animal.getBoundingBox().inflate(8.0D, 4.0D, 8.0D), a -> a.getAge() >= 0)) {
            double d = animal.distanceToSqr(other);
            if (d < best) { best = d; parent = other; }
        }
        // The game stores the adult only when returning true; this stub keeps it even when the
        // adult is under 3 blocks away.
        return parent != null && best >= 9.0D;
    }

    @Override
    public boolean canContinueToUse() {
        if (animal.getAge() >= 0 || !parent.isAlive()) return false;
        double d = animal.distanceToSqr(parent);
        return d >= 9.0D && d <= 256.0D;
    }

    @Override
    public void start() { timeToRecalcPath = 0; }

    @Override
    public void stop() { parent = null; }

    @Override
    public void tick() {
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = adjustedTickDelay(10);
            animal.getNavigation().moveTo(parent, speedModifier);
        }
    }
}
