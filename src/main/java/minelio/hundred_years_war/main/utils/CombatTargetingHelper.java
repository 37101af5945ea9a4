/*
 * Decides which entities may pick which combat targets. It combines hull, submersion and relation
 * checks with hostile-unit config switches and target lists. isCombatTargetingDisabled is the
 * shared veto that both canRelationAwareMobTarget and shouldIgnoreHurtByTargetRetaliation run
 * first. shouldAddRelationAwareTargetGoal and getRelationAwareTargetGoalPriority decide whether a
 * mob gets the relation-aware goal and at what priority. Hostile status builds in layers:
 * isHostileUnit, then isHostileEnemyMode, which adds the friendly-to-enemy switch, then
 * isAggressiveHostileUnit, which adds the aggressive switch. The only shared state is a
 * thread-safe per-class cache for the magic-summon check.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywCamelEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.ShipAttacker;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyCombatTargets;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;

public final class CombatTargetingHelper {

    /**
     * Combat units see invisible targets only within this many blocks; the squared form lets
     * distanceToSqr be compared without a square root.
     */
    private static final double BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE = 10.0D;
    private static final double BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE_SQR = BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE * BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE;
    /**
     * Matched by class name rather than by type, so the check needs no compile-time link to that
     * interface.
     */
    private static final String IRONS_MAGIC_SUMMON_INTERFACE = "io.redspace.ironsspellbooks.entity.mobs.IMagicSummon";
    /**
     * Remembers the result of resolveMagicSummonClass for each concrete class; it is a concurrent
     * map so several threads can look it up, and entries are never removed.
     */
    private static final Map<Class<?>, Boolean> MAGIC_SUMMON_CLASS_CACHE = new ConcurrentHashMap<>();

    private CombatTargetingHelper() {
    }

    /**
     * Returns true only when the whole bounding box is under water, not when the entity merely
     * touches it.
     */
    public static boolean fullySubmerged(LivingEntity entity) {
        if (!entity.isInWater()) {
            return false;
        }

        AABB box = entity.getBoundingBox();
        // Quick reject first: the water height at the entity must reach the box height, with 0.002
        // of slack, so a 1.8-tall box needs at least 1.798.
        if (entity.getFluidHeight(FluidTags.WATER) + 0.002D < box.getYsize()) {
            return false;
        }

        // The 1e-5 nudges stop a box edge that lies exactly on a block boundary from pulling in
        // the neighbouring block: minX 3.0 gives 3 and maxX 4.0 gives floor(3.99999) = 3, so only
        // one column is scanned.
        int minX = Mth.floor(box.minX + 1.0e-5D);
        int maxX = Mth.floor(box.maxX - 1.0e-5D);
        int minY = Mth.floor(box.minY + 1.0e-5D);
        int maxY = Mth.floor(box.maxY - 1.0e-5D);
        int minZ = Mth.floor(box.minZ + 1.0e-5D);
        int maxZ = Mth.floor(box.maxZ - 1.0e-5D);
        var pos = new BlockPos.MutableBlockPos();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // An unloaded chunk counts as not submerged rather than being read as empty.
                if (!entity.level().hasChunkAt(pos.set(x, minY, z))) {
                    return false;
                }

                // Scans each column from the top down. Every block must be water whose surface
                // reaches the block top or the box top, whichever is lower, so a partly filled top
                // block passes when the box ends below its surface.
                for (int y = maxY; y >= minY; y--) {
                    pos.set(x, y, z);
                    FluidState fluid = entity.level().getFluidState(pos);
                    if (!fluid.is(FluidTags.WATER) || y + fluid.getHeight(entity.level(), pos) < Math.min(y + 1.0D, box.maxY) - 1.0e-5D) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Shared veto where true means the attacker must not target. The checks run in order and the
     * first match wins; if none matches, the server relation rules decide.
     */
    public static boolean isCombatTargetingDisabled(Entity attacker, Entity target) {
        // Combat units never chase a fully submerged living target.
        if (attacker instanceof BaseCombatEntity && target instanceof LivingEntity livingTarget
                && fullySubmerged(livingTarget)) {
            return true;
        }
        // Ships leave their own collective alone, except that an armed ship facing an enemy hull
        // may still target it even when sameCollective holds.
        if (attacker instanceof AbstractGalleyEntity ship
                && !isArmedEnemyHullTarget(ship, target)
                && NavyCombatTargets.sameCollective(ship, target)) {
            return true;
        }
        // Only an armed ship or a mob tagged ShipAttacker may go after a ship; an unarmed galley
        // or any other mob is vetoed.
        if (attacker instanceof Mob && target instanceof AbstractGalleyEntity) {
            boolean canAttackShip = attacker instanceof AbstractGalleyEntity ship
                    ? ship.hasShipWeapons()
                    : attacker instanceof ShipAttacker;
            if (!canAttackShip) {
                return true;
            }
        }
        return ServerRelationHelper.isTargetingDisabled(attacker, target);
    }

    /**
     * True when an armed ship faces another galley that is alive, not removed, in the same level
     * and in an enemy relation; a ship never counts itself.
     */
    public static boolean isArmedEnemyHullTarget(Entity attacker, Entity target) {
        return attacker instanceof AbstractGalleyEntity ship
                && ship.hasShipWeapons()
                && target instanceof AbstractGalleyEntity
                && target != ship
                && target.isAlive()
                && !target.isRemoved()
                && target.level() == ship.level()
                && ServerRelationHelper.isEnemyRelation(ship, target);
    }

    /**
     * A unit is hostile when its owner is the hostile special subject, except for unowned siege
     * units; null gives false.
     */
    public static boolean isHostileUnit(BaseCombatEntity entity) {
        return entity != null
                && SpecialRelationSubjects.isHostile(entity.getOwnerUUID())
                && !ServerRelationHelper.isUnownedSiege(entity);
    }

    public static boolean isHostileEnemyMode(BaseCombatEntity entity) {
        return isHostileUnit(entity) && ServerModConfig.INSTANCE.isHostileUnitsFriendlyToEnemy();
    }

    public static boolean isAggressiveHostileUnit(BaseCombatEntity entity) {
        return isHostileEnemyMode(entity) && ServerModConfig.INSTANCE.isHostileUnitsAggressive();
    }

    public static boolean isListedTarget(BaseCombatEntity attacker, LivingEntity target) {
        return TargetListManager.isInTargetList(target, shouldUseHostileTargetLists(attacker));
    }

    public static boolean isBlacklistedTarget(BaseCombatEntity attacker, LivingEntity target) {
        return TargetListManager.isInTargetBlacklist(target, shouldUseHostileTargetLists(attacker));
    }

    /**
     * Hostile lists apply exactly when the attacker is in hostile-enemy mode. isListedTarget and
     * isBlacklistedTarget both go through here, so the two lists always agree on which set
     * applies.
     */
    public static boolean shouldUseHostileTargetLists(BaseCombatEntity attacker) {
        return isHostileEnemyMode(attacker);
    }

    /**
     * Example: an invisible target 12 blocks away gives 144 > 100 and is rejected, while one at 9
     * blocks gives 81 and stays valid. Visible targets and nulls are never rejected.
     */
    public static boolean shouldRejectInvisibleBaseCombatTarget(BaseCombatEntity attacker, LivingEntity target) {
        return attacker != null
                && target != null
                && target.isInvisible()
                && attacker.distanceToSqr(target) > BASE_COMBAT_INVISIBLE_TARGET_DETECTION_DISTANCE_SQR;
    }

    /**
     * Sharing a root vehicle, such as rider and mount, always counts as allied. Otherwise a
     * hostile unit treats any target whose relation UUID is hostile as an ally.
     */
    public static boolean isHostileAllyTarget(BaseCombatEntity attacker, LivingEntity target) {
        return attacker != null
                && target != null
                && (attacker.getRootVehicle() == target.getRootVehicle()
                || (isHostileUnit(attacker)
                && SpecialRelationSubjects.isHostile(ServerRelationHelper.getRelationUUID(target))));
    }

    public static boolean isPassiveNaturalCreature(LivingEntity target) {
        return target instanceof Animal
                || target instanceof WaterAnimal
                || target instanceof AmbientCreature;
    }

    /**
     * Aggressive hostile units attack anything except their allies, passive natural creatures and
     * Enemy monsters.
     */
    public static boolean shouldAggressiveHostileUnitAttack(BaseCombatEntity attacker, LivingEntity target) {
        return isAggressiveHostileUnit(attacker)
                && !isHostileAllyTarget(attacker, target)
                && !isPassiveNaturalCreature(target)
                && !(target instanceof Enemy);
    }

    /**
     * Combat units, creepers, endermen and neutral mobs never get the goal. Tamable animals get it
     * only if they can fight, and other passive creatures never do. The rest qualify by taking
     * part in relations, by being an Enemy, or by being able to fight.
     */
    public static boolean shouldAddRelationAwareTargetGoal(Mob mob) {
        if (mob instanceof BaseCombatEntity
                || mob instanceof Creeper
                || mob instanceof EnderMan
                || mob instanceof NeutralMob) {
            return false;
        }
        if (mob instanceof TamableAnimal) {
            return hasCombatTargetingCapability(mob);
        }
        if (isPassiveNaturalCreature(mob)) {
            return false;
        }
        return ServerRelationHelper.canParticipateInRelation(mob)
                || mob instanceof Enemy
                || hasCombatTargetingCapability(mob);
    }

    private static boolean hasCombatTargetingCapability(Mob mob) {
        // A mob counts as able to fight when it is a ranged attacker or has any attack-damage
        // attribute at all, whatever its value.
        return mob instanceof RangedAttackMob
                || mob.getAttribute(Attributes.ATTACK_DAMAGE) != null;
    }

    public static int getRelationAwareTargetGoalPriority(Mob mob) {
        // Lower numbers run first in the goal selector, so monsters rank this goal above other
        // mobs.
        return mob instanceof Enemy ? 3 : 4;
    }

    /**
     * Filters in order: basic validity, ignored mounts, then the shared veto and relation
     * protection. A relation participant attacks only participants it has an enemy relation with.
     * Unowned mobs fall through to the combat-unit or participant rules, and anything else is
     * refused.
     */
    public static boolean canRelationAwareMobTarget(Mob attacker, LivingEntity target) {
        if (attacker == null || target == null || target == attacker || !target.isAlive()) {
            return false;
        }
        if (shouldIgnoreAsIndependentCombatTarget(target)) {
            return false;
        }
        if (isCombatTargetingDisabled(attacker, target) || ServerRelationHelper.isRelationProtected(attacker, target)) {
            return false;
        }

        if (ServerRelationHelper.canParticipateInRelation(attacker)) {
            return ServerRelationHelper.canParticipateInRelation(target)
                    && ServerRelationHelper.isEnemyRelation(attacker, target);
        }
        if (target instanceof BaseCombatEntity combatTarget) {
            return canUnownedMobTargetBaseCombatUnit(attacker, combatTarget);
        }
        if (ServerRelationHelper.canParticipateInRelation(target)) {
            return canUnownedMobTargetRelationParticipant(attacker, target);
        }

        return false;
    }

    /**
     * Support horses and camels are not targeted on their own; once a combat unit controls one, it
     * becomes targetable.
     */
    public static boolean shouldIgnoreAsIndependentCombatTarget(LivingEntity target) {
        return target instanceof BaseCombatSupport
                && (target instanceof HywHorseEntity || target instanceof HywCamelEntity)
                && !(target.getControllingPassenger() instanceof BaseCombatEntity);
    }

    private static boolean canUnownedMobTargetBaseCombatUnit(Mob attacker, BaseCombatEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }

        // Monsters attack combat units unless the unit is in hostile-enemy mode; other unowned
        // mobs attack only aggressive hostile units.
        return attacker instanceof Enemy
                ? !isHostileEnemyMode(target)
                : isAggressiveHostileUnit(target);
    }

    private static boolean canUnownedMobTargetRelationParticipant(Mob attacker, LivingEntity target) {
        var targetIdentity = ServerRelationHelper.getRelationIdentity(target);
        if (!targetIdentity.isKnown()) {
            return false;
        }

        // Monsters attack known participants unless the participant is hostile-owned while the
        // friendly-to-enemy switch is on; non-monsters never do.
        if (attacker instanceof Enemy) {
            return !SpecialRelationSubjects.isHostile(targetIdentity.ownerUUID())
                    || !ServerModConfig.INSTANCE.isHostileUnitsFriendlyToEnemy();
        }

        return false;
    }

    /**
     * Revenge is skipped when the pair is vetoed, when the retaliator is a non-combat unit, or
     * when a monster was hit by a combat unit in hostile-enemy mode, which keeps the two sides at
     * peace.
     */
    public static boolean shouldIgnoreHurtByTargetRetaliation(Mob retaliator, LivingEntity attacker) {
        return isCombatTargetingDisabled(retaliator, attacker)
                || retaliator instanceof NonCombatUnit
                || (retaliator instanceof Enemy
                && attacker instanceof BaseCombatEntity combatTarget
                && isHostileEnemyMode(combatTarget));
    }

    public static boolean isMagicSummonEntity(Entity entity) {
        return entity != null && isMagicSummonClass(entity.getClass());
    }

    private static boolean isMagicSummonClass(Class<?> entityClass) {
        if (entityClass == null) {
            return false;
        }

        // Two threads may compute the same answer at once; putIfAbsent keeps the first, and both
        // results are equal anyway.
        Boolean cached = MAGIC_SUMMON_CLASS_CACHE.get(entityClass);
        if (cached != null) {
            return cached;
        }

        boolean result = resolveMagicSummonClass(entityClass);
        MAGIC_SUMMON_CLASS_CACHE.putIfAbsent(entityClass, result);
        return result;
    }

    /**
     * Walks the type tree depth-first: the class itself, then each interface recursively (which
     * covers super-interfaces), then the superclass. An interface's superclass is null, which ends
     * that branch.
     */
    private static boolean resolveMagicSummonClass(Class<?> entityClass) {
        if (entityClass == null || entityClass == Object.class) {
            return false;
        }

        if (IRONS_MAGIC_SUMMON_INTERFACE.equals(entityClass.getName())) {
            return true;
        }

        for (Class<?> interfaceClass : entityClass.getInterfaces()) {
            if (resolveMagicSummonClass(interfaceClass)) {
                return true;
            }
        }

        return resolveMagicSummonClass(entityClass.getSuperclass());
    }
}
