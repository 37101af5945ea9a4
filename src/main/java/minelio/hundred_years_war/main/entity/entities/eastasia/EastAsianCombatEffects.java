/*
 * Static checks shared by East-Asian units: canShoot decides whether a shooter may fire right now,
 * canDamage whether an owner may hurt a target, and hasClearSplashPath whether the line from a
 * point to a target's centre is unobstructed. canShoot calls canDamage, so both sets of rules must
 * pass.
 */
package minelio.hundred_years_war.main.entity.entities.eastasia;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.utils.PuppetUtils;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

final class EastAsianCombatEffects {
    private EastAsianCombatEffects() {
    }

    static boolean canShoot(BaseCombatEntity shooter, LivingEntity target) {
        // Shooter state is checked first. A null target is rejected before any call on it, and the
        // target must be the shooter's current target, not merely a valid one.
        return !shooter.level().isClientSide
                && shooter.isAlive()
                && !shooter.isRemoved()
                && !shooter.isArmyRecallFrozen()
                && !shooter.isNoAi()
                && !shooter.shouldMoveOnly()
                && shooter.getAttackStrategy() != AttackStrategy.CEASE_FIRE
                && shooter.canExecuteCombatLogic()
                && PuppetUtils.mayAttack(shooter)
                && target != null
                && target.isAlive()
                && !target.isRemoved()
                && target.level() == shooter.level()
                && target == shooter.getHywTarget()
                && shooter.isValidOrForcedAttackTarget(target)
                && canDamage(shooter, target)
                && shooter.isTargetWithinAttackRange(target)
                && shooter.canFireAtTarget(target);
    }

    static boolean canDamage(Entity owner, LivingEntity target) {
        // Self-damage, dead or removed entities, spectators, different levels, a shared vehicle
        // and friendly fire all fail here, and a null owner returns false.
        if (owner == null || owner == target
                || !owner.isAlive() || owner.isRemoved()
                || !target.isAlive() || target.isRemoved()
                || target.isSpectator()
                || owner.level() != target.level()
                || owner.isPassengerOfSameVehicle(target)
                || ServerRelationHelper.shouldCancelFriendlyDamage(owner, target)) {
            return false;
        }
        // Owners that are not combat units pass. A combat unit also needs no recall freeze, a
        // target that is not its owner, and a forced or known combat target; && binds tighter than
        // ||, so failing the instanceof test alone is enough to pass.
        return !(owner instanceof BaseCombatEntity unit)
                || !unit.isArmyRecallFrozen()
                && !target.getUUID().equals(unit.getOwnerUUID())
                && (unit.isCurrentForcedAttackTarget(target) || unit.isKnownCombatTarget(target));
    }

    static boolean hasClearSplashPath(Entity source, Vec3 from, LivingEntity target) {
        Vec3 to = target.getBoundingBox().getCenter();
        // Both the gate sight check and a block-collider ray that ignores fluids must come back
        // clear.
        return !GateIndex.blocksSight(source.level(), from, to)
                && source.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, source)).getType() == HitResult.Type.MISS;
    }
}
