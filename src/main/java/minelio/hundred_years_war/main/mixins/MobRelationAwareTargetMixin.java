/*
 * Keeps a mob from holding a target that CombatTargetingHelper marks as disabled, and gives
 * eligible mobs a relation-aware targeting goal when they are built. The check runs after
 * setTarget stores a value and again before getTarget reads one. A target that becomes disallowed
 * after it was set is therefore dropped on the next read, not only when it is assigned. Both paths
 * write the shadowed target field directly rather than calling setTarget, so neither injection
 * triggers the other.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.goals.RelationAwareTargetGoal;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Mixin(Mob.class)
public abstract class MobRelationAwareTargetMixin {
    @Shadow
    private LivingEntity target;

    /**
     * Runs at RETURN so the check sees the value setTarget actually stored; requestedTarget itself
     * is not consulted.
     */
    @Inject(method = "setTarget(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("RETURN"))
    private void hyw$rejectDisallowedTarget(LivingEntity requestedTarget, CallbackInfo ci) {
        if (this.target != null && CombatTargetingHelper.isCombatTargetingDisabled((Mob) (Object) this, this.target)) {
            this.target = null;
        }
    }

    @Inject(method = "getTarget()Lnet/minecraft/world/entity/LivingEntity;", at = @At("HEAD"), cancellable = true)
    private void hyw$clearDisallowedTarget(CallbackInfoReturnable<LivingEntity> cir) {
        if (this.target != null && CombatTargetingHelper.isCombatTargetingDisabled((Mob) (Object) this, this.target)) {
            this.target = null;
            // Cancelling with null means no caller ever receives the disallowed entity, even on
            // the read that clears it.
            cir.setReturnValue(null);
        }
    }

    /**
     * Runs at the end of the constructor, after Mob's own setup, so the goal is added to a fully
     * built target selector at a priority chosen per mob by the helper.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/level/Level;)V", at = @At("RETURN"))
    private void hyw$addRelationAwareTargetGoal(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        boolean shouldAdd = CombatTargetingHelper.shouldAddRelationAwareTargetGoal(mob);
        // Logging comes before the early return so mobs that are skipped are reported too.
        if (HywLogger.ENABLE_RELATION_TARGET_DEBUG) {
            HywLogger.relationTargetInfo(
                    HywLogger.LOGGER,
                    "[RelationTargetDebug] relation_goal_init mob={} should_add={}",
                    ServerRelationHelper.describeEntity(mob),
                    shouldAdd
            );
        }

        if (!shouldAdd) {
            return;
        }
        ((MobAccessor) mob).getTargetSelector()
                .addGoal(CombatTargetingHelper.getRelationAwareTargetGoalPriority(mob), new RelationAwareTargetGoal(mob));
    }
}
