/*
 * Checks used by formation members: whether a target is a known enemy, whether the unit can attack
 * it right now, and whether the unit currently fights at range.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.RangedAttackMob;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;

/**
 * 编队成员的敌人判定、交战判定与远程判定。
 */
public final class FormationCombatTactics {

    private FormationCombatTactics() {
    }

    public static boolean isKnownEnemy(BaseCombatEntity unit, @Nullable LivingEntity target) {
        // Non-combat units never have enemies. The cheap liveness, level and spectator checks run
        // before isKnownCombatTarget.
        return unit != null && unit.isAlive() && !unit.isRemoved() && !(unit instanceof NonCombatUnit)
                && target != null && target != unit && target.isAlive() && !target.isRemoved()
                && target.level() == unit.level() && !target.isSpectator()
                && unit.isKnownCombatTarget(target);
    }

    public static boolean canFight(BaseCombatEntity unit, @Nullable LivingEntity target) {
        // A unit set to move only never fights, even a known enemy.
        return isKnownEnemy(unit, target) && !unit.shouldMoveOnly()
                && unit.isValidOrForcedAttackTarget(target)
                && CombatTargetAccess.canAttackNow(unit, target);
    }

    /** 能远程攻击且（若也能近战）当前使用远程方式的单位视为远程单位。 */
    public static boolean isRanged(BaseCombatEntity unit) {
        // Pure ranged attackers always count as ranged. Units that can also melee count as ranged
        // only while they are using their ranged attack.
        return unit instanceof RangedAttackMob
                && (!(unit instanceof MeleeCapableRangedAttacker meleeCapable) || meleeCapable.isUsingRanged());
    }
}
