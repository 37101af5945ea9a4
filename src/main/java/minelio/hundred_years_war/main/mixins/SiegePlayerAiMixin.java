/*
 * Skips the entire server AI step of any mob that is a PlayerOperatedVehicle reporting
 * suppressesAutomaticMovement.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.utils.PlayerOperatedVehicle;

@Mixin(Mob.class)
public abstract class SiegePlayerAiMixin {
    @Inject(method = "serverAiStep()V", at = @At("HEAD"), cancellable = true)
    private void hyw$pausePlayerOperatedSiegeAi(CallbackInfo ci) {
        // The flag is read on every step, so automatic AI resumes as soon as it turns false.
        if (this instanceof PlayerOperatedVehicle siege && siege.suppressesAutomaticMovement()) {
            ci.cancel();
        }
    }
}
