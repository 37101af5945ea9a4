/*
 * Lets chosen living shooters skip TaCZ reserve-ammo checks. needCheckAmmo is forced to false
 * whenever TaczIntegration.shouldBypassReserveAmmoChecks accepts the shadowed shooter. Otherwise
 * TaCZ's own answer stands. @Pseudo lets the mixin target the class by name.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.utils.TaczIntegration;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityAmmoCheck", remap = false)
public class TaczLivingEntityAmmoCheckMixin {
    @Shadow @Final
    private LivingEntity shooter;

    @Inject(method = "needCheckAmmo()Z", at = @At("HEAD"), cancellable = true)
    private void hyw$bypassReserveAmmoChecks(CallbackInfoReturnable<Boolean> cir) {
        if (TaczIntegration.shouldBypassReserveAmmoChecks(shooter)) {
            cir.setReturnValue(false);
        }
    }
}
