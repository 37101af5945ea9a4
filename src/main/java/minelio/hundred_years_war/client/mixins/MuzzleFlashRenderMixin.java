/*
 * After the MuzzleFlashRender.doRender overload that takes no buffer source finishes, this passes
 * its light, overlay, muzzle flash and time to the compat helper's matching overload to draw the
 * mirrored NPC flash. The sibling mixin covers the buffered overload, so both entry points are
 * handled. remap=false keeps the descriptor as written.
 */
package minelio.hundred_years_war.client.mixins;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;
import com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.utils.HywTaczNpcNativeEffectsCompat;

@Mixin(MuzzleFlashRender.class)
public class MuzzleFlashRenderMixin {
    @Inject(
            method = "doRender(IILcom/tacz/guns/client/resource/pojo/display/gun/MuzzleFlash;J)V",
            at = @At("TAIL"),
            remap = false
    )
    private static void hyw$renderMirroredNpcMuzzleFlash(
            int light,
            int overlay,
            MuzzleFlash muzzleFlash,
            long time,
            CallbackInfo ci
    ) {
        HywTaczNpcNativeEffectsCompat.renderMirroredNpcMuzzleFlash(
                light,
                overlay,
                muzzleFlash,
                time
        );
    }
}
