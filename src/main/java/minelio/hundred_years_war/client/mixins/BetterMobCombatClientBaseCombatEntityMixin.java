/*
 * Stops another combat mod's client network handler from applying its attack animations and combo
 * counts to this mod's BaseCombatEntity units, while leaving every other entity alone. Because the
 * target class is @Pseudo and each injection has require = 0, nothing fails when that mod or these
 * methods are absent.
 */
package minelio.hundred_years_war.client.mixins;

import net.bettercombat.logic.AnimatedHand;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Pseudo
@Mixin(targets = "me/Thelnfamous1/bettermobcombat/network/BMCClientNetworkHandler", remap = false)
public abstract class BetterMobCombatClientBaseCombatEntityMixin {
    @Inject(method = "handleAttackAnimation", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void hyw$ignoreExternalAttackAnimation(int entityID, String selectedAttack, float attackLength, AnimatedHand hand, float offhandOffset, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole handler, so none of its animation state is touched
        // for this unit.
        if (hyw$isBaseCombatEntity(entityID)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleComboSync", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void hyw$ignoreExternalComboSync(int entityId, int comboCount, CallbackInfo ci) {
        if (hyw$isBaseCombatEntity(entityId)) {
            ci.cancel();
        }
    }

    /**
     * Returns false when no client level is loaded, so the handler runs normally. An id with no
     * loaded entity gives null, which fails the instanceof test.
     */
    private static boolean hyw$isBaseCombatEntity(int entityId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return false;
        }
        Entity entity = minecraft.level.getEntity(entityId);
        return entity instanceof BaseCombatEntity;
    }
}
