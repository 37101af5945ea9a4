// Stand-in for net.minecraft.world.entity.ai.targeting.TargetingConditions: whether one entity may target another (range, line of sight, combat rules, a selector).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();
    private final boolean isCombat;
    private double range = -1.0D;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }
    public static TargetingConditions forNonCombat() { return new TargetingConditions(false); }

    public TargetingConditions copy() {
        TargetingConditions copy = isCombat ? forCombat() : forNonCombat();
        copy.range = range;
        copy.checkLineOfSight = checkLineOfSight;
        copy.testInvisible = testInvisible;
        copy.selector = selector;
        return copy;
    }

    public TargetingConditions range(double range) { this.range = range; return this; }
    public TargetingConditions ignoreLineOfSight() { this.checkLineOfSight = false; return this; }
    public TargetingConditions ignoreInvisibilityTesting() { this.testInvisible = false; return this; }
    public TargetingConditions selector(Predicate<LivingEntity> selector) { this.selector = selector; return this; }

    public boolean test(LivingEntity source, LivingEntity target) {
        if (source == target) return false;
        if (!target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (source == null) {
            return !isCombat || target.canBeSeenAsEnemy();
        }
        if (isCombat && (!source.canAttack(target) || source.isAlliedTo(target))) return false;
        if (range > 0.0D) {
            // An invisible target always scales the range by 0.07 here, whatever it wears. The
            // game's class uses the target's visibility percent instead, which also counts worn
            // armor and mob heads.
            double visibility = testInvisible && target.isInvisible() ? 0.07D : 1.0D;
            double max = Math.max(range * visibility, 2.0D);
            if (source.distanceToSqr(target.getX(), target.getY(), target.getZ()) > max * max) return false;
        }
        if (checkLineOfSight && source instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        return true;
    }
}
