/*
 * Registers falling blocks tagged hyw_siege_debris with SiegeCollapseManager.track at the start of
 * every server-side tick, so the manager sees the debris on each tick it exists. Untagged blocks
 * and client-side copies are not touched.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.item.FallingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.siege.SiegeCollapseManager;

@Mixin(FallingBlockEntity.class)
public class SiegeDebrisMixin {
    @Inject(method = "tick()V", at = @At("HEAD"))
    private void hyw$trackSiegeDebris(CallbackInfo ci) {
        FallingBlockEntity debris = (FallingBlockEntity) (Object) this;
        if (!debris.level().isClientSide && debris.getTags().contains("hyw_siege_debris")) {
            SiegeCollapseManager.track(debris);
        }
    }
}
