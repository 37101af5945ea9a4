/*
 * Puts tamed animals from the vanilla and littlemaidrebirth namespaces under the mod's relation
 * system. Both canAttack and wantsToAttack are intercepted at HEAD. A CombatTargetingHelper veto
 * always blocks the attack. Beyond that, attacks on players, owned combat units and other checked
 * tamed animals are allowed only when ServerRelationHelper reports the two owners as enemies.
 * Other target kinds, and tamables from other namespaces, are left to vanilla. The constructor
 * exists only so the class compiles as a Mob subclass.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Mixin(TamableAnimal.class)
public abstract class TamableAnimalMixin extends Mob {
    /**
     * Only entity types registered under these namespaces get relation checks; tamables from any
     * other mod keep vanilla targeting after the veto.
     */
    private static final String VANILLA_NAMESPACE = "minecraft";
    private static final String LITTLE_MAID_NAMESPACE = "littlemaidrebirth";

    protected TamableAnimalMixin() {
        super(null, null);
    }

    @Inject(method = "canAttack(Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void checkCanAttackModEntities(LivingEntity target, CallbackInfoReturnable<Boolean> cir) {
        TamableAnimal tamable = (TamableAnimal) (Object) this;

        // This veto runs before the namespace test, so it applies to tamables from every mod.
        if (CombatTargetingHelper.isCombatTargetingDisabled(tamable, target)) {
            cir.setReturnValue(false);
            return;
        }

        if (!hyw$shouldCheckRelations(tamable)) {
            return;
        }

        // An animal without an owner has no side to compare, so vanilla decides.
        UUID ownerUUID = tamable.getOwnerUUID();
        if (ownerUUID == null) {
            return;
        }

        if (target instanceof Player targetPlayer) {
            UUID targetUUID = targetPlayer.getUUID();
            // Only enemy players pass; allied, neutral or unrelated players are refused. Passing
            // does not force true, because vanilla's canAttack still runs.
            if (!ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID)) {
                cir.setReturnValue(false);
            }
        } else if (target instanceof BaseCombatEntity combatEntity) {
            UUID targetUUID = combatEntity.getOwnerUUID();
            // Combat units without an owner, and those flagged as aggressive hostiles, are always
            // refused here.
            if (targetUUID == null || CombatTargetingHelper.isAggressiveHostileUnit(combatEntity)) {
                cir.setReturnValue(false);
                return;
            }
            if (!ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID)) {
                cir.setReturnValue(false);
            }
        } else if ((Object) target instanceof TamableAnimal targetTamable) {
            if (!hyw$shouldCheckRelations(targetTamable)) {
                return;
            }
            // Wild animals in a checked namespace are left to vanilla, while a tamed one with no
            // recorded owner is refused.
            if (!targetTamable.isTame()) {
                return;
            }
            UUID targetUUID = targetTamable.getOwnerUUID();
            if (targetUUID == null) {
                cir.setReturnValue(false);
            } else if (!ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID)) {
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "wantsToAttack(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void checkWantsToAttackModEntities(LivingEntity target, LivingEntity owner, CallbackInfoReturnable<Boolean> cir) {
        TamableAnimal tamable = (TamableAnimal) (Object) this;

        if (CombatTargetingHelper.isCombatTargetingDisabled(tamable, target)) {
            cir.setReturnValue(false);
            return;
        }

        if (!hyw$shouldCheckRelations(tamable)) {
            return;
        }

        // Unlike canAttack, the owner UUID comes from the owner argument, and player and
        // combat-unit targets get an explicit return value. That skips vanilla's own
        // wantsToAttack, so an enemy target yields true outright.
        UUID ownerUUID = null;
        // Only player owners are handled. For any other owner the method falls through and vanilla
        // decides.
        if (owner instanceof Player) {
            ownerUUID = ((Player) owner).getUUID();
            if (target instanceof Player) {
                UUID targetUUID = ((Player) target).getUUID();
                boolean isEnemy = ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID);
                cir.setReturnValue(isEnemy);
            } else if (target instanceof BaseCombatEntity) {
                BaseCombatEntity combatEntity = (BaseCombatEntity) target;
                UUID targetUUID = combatEntity.getOwnerUUID();
                // Mirrors canAttack: an unowned or aggressive-hostile unit is refused, and any
                // other unit is wanted only if its owner is an enemy.
                if (targetUUID != null && !CombatTargetingHelper.isAggressiveHostileUnit(combatEntity)) {
                    boolean isEnemy = ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID);
                    cir.setReturnValue(isEnemy);
                } else {
                    cir.setReturnValue(false);
                }
            } else if ((Object) target instanceof TamableAnimal) {
                TamableAnimal targetTamable = (TamableAnimal) (Object) target;
                // Wild or foreign-namespace tamable targets return to vanilla. Tamed ones without
                // an owner are refused, and the rest follow the owner comparison.
                if (!hyw$shouldCheckRelations(targetTamable)) {
                    return;
                }
                if (!targetTamable.isTame()) {
                    return;
                }
                UUID targetUUID = targetTamable.getOwnerUUID();
                if (targetUUID == null) {
                    cir.setReturnValue(false);
                } else {
                    boolean isEnemy = ServerRelationHelper.isEnemyRelationByUUID(ownerUUID, targetUUID);
                    cir.setReturnValue(isEnemy);
                }
            }
        }
    }

    /**
     * For example, an entity type registered as minecraft:wolf passes, while one registered under
     * any unlisted namespace fails.
     */
    private static boolean hyw$shouldCheckRelations(TamableAnimal tamable) {
        return hyw$hasNamespace(tamable, VANILLA_NAMESPACE) || hyw$hasNamespace(tamable, LITTLE_MAID_NAMESPACE);
    }

    private static boolean hyw$hasNamespace(TamableAnimal tamable, String namespace) {
        var entityId = BuiltInRegistries.ENTITY_TYPE.getKey(tamable.getType());
        // A null key counts as no match, so such types are never checked.
        return entityId != null && namespace.equals(entityId.getNamespace());
    }

}
