/*
 * Stops TaCZ bullets from hitting protected or friendly entities by making EntityUtil.getHitResult
 * return null before TaCZ computes the hit. Any owner and target that ServerRelationHelper marks
 * as a blacklist-protected pair are rejected, whatever the shooter type. For bullets owned by a
 * BaseCombatEntity, shouldIgnoreFriendlyHit also spares tamed animals, horses with a friendly
 * rider, and players or combat units that are neither enemy nor neutral to the owner.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Pseudo
@Mixin(targets = "com.tacz.guns.util.EntityUtil", remap = false)
public class TaczEntityUtilFriendlyFireMixin {

    @Inject(
            method = "getHitResult(Lnet/minecraft/world/entity/projectile/Projectile;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)Lcom/tacz/guns/entity/EntityKineticBullet$EntityResult;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void hyw$ignoreFriendlyTargets(Projectile bulletEntity, Entity entity, Vec3 startVec, Vec3 endVec, CallbackInfoReturnable<Object> cir) {
        Entity owner = bulletEntity.getOwner();
        // A bullet without an owner skips both checks and is handled by TaCZ as usual.
        if (owner != null && ServerRelationHelper.isTargetBlacklistProtectedPair(owner, entity)) {
            cir.setReturnValue(null);
            return;
        }

        // The friendly-fire rules apply only to mod combat units; bullets from players and other
        // shooters stop here.
        if (!(owner instanceof BaseCombatEntity)) {
            return;
        }

        if (hyw$shouldIgnoreFriendlyHit(owner, entity)) {
            cir.setReturnValue(null);
        }
    }

    /**
     * Friendly means neither enemy nor neutral. For example, an allied player is ignored, while a
     * neutral or enemy player is still hit.
     */
    private static boolean hyw$shouldIgnoreFriendlyHit(Entity owner, Entity entity) {
        if (entity == null) {
            return false;
        }

        // Untamed tamables skip this branch and later return false at the type check, so they can
        // always be hit.
        if (entity instanceof TamableAnimal tamable && tamable.isTame()) {
            return !ServerRelationHelper.isEnemyRelation(owner, tamable)
                    && !ServerRelationHelper.isNeutralRelation(owner, tamable);
        }

        // One friendly player or combat-unit rider spares the horse even if other riders are
        // enemies. A horse with no such rider falls through and returns false.
        if (entity instanceof AbstractHorse horse) {
            for (Entity passenger : horse.getPassengers()) {
                if ((passenger instanceof BaseCombatEntity || passenger instanceof Player)
                        && !ServerRelationHelper.isEnemyRelation(owner, passenger)
                        && !ServerRelationHelper.isNeutralRelation(owner, passenger)) {
                    return true;
                }
            }
        }

        if (!(entity instanceof BaseCombatEntity) && !(entity instanceof Player)) {
            return false;
        }

        return !ServerRelationHelper.isEnemyRelation(owner, entity)
                && !ServerRelationHelper.isNeutralRelation(owner, entity);
    }
}
