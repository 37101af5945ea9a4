/*
 * Cancels the ShotsFired mod's weaponShootEvent handler for TaCZ fire events whose shooter is a
 * BaseTaczCombatEntity, so that handler reacts only to other shooters. Because the target is
 * @Pseudo with require = 0, the mixin is skipped without error when that mod is absent.
 */
package minelio.hundred_years_war.main.mixins;

import com.tacz.guns.api.event.common.GunFireEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseTaczCombatEntity;

@Pseudo
@Mixin(targets = "net/marblednull/shotsfired/ModEvents", remap = false)
public class ShotsFiredTaczNpcFireBypassMixin {
    @Inject(
            method = "weaponShootEvent(Lcom/tacz/guns/api/event/common/GunFireEvent;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void hyw$ignoreHywTaczNpcFire(GunFireEvent gunEvent, CallbackInfo ci) {
        // Null events fall through to the original handler unchanged.
        if (gunEvent != null && gunEvent.getShooter() instanceof BaseTaczCombatEntity) {
            ci.cancel();
        }
    }
}
