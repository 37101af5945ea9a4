/*
 * After MuzzleFlashRender.doRender finishes, this forwards the same light, overlay, muzzle flash
 * and time to HywTaczNpcNativeEffectsCompat, together with the caller's MultiBufferSource. This
 * makes the mirrored NPC flash draw into the same buffers. It targets the overload that takes a
 * buffer source; the sibling mixin covers the one without. remap=false keeps the method descriptor
 * from being remapped.
 */
package minelio.hundred_years_war.client.mixins;

import com.tacz.guns.client.model.functional.MuzzleFlashRender;
import com.tacz.guns.client.resource.pojo.display.gun.MuzzleFlash;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.utils.HywTaczNpcNativeEffectsCompat;

@Mixin(MuzzleFlashRender.class)
public class MuzzleFlashRenderBufferedMixin {
    /**
     * TAIL injection runs only when doRender completes normally, after its own drawing.
     */
    @Inject(
            method = "doRender(IILcom/tacz/guns/client/resource/pojo/display/gun/MuzzleFlash;JLnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("TAIL"),
            remap = false
    )
    private static void hyw$renderMirroredNpcMuzzleFlash(
            int light,
            int overlay,
            MuzzleFlash muzzleFlash,
            long time,
            MultiBufferSource bufferSource,
            CallbackInfo ci
    ) {
        HywTaczNpcNativeEffectsCompat.renderMirroredNpcMuzzleFlash(
                light,
                overlay,
                muzzleFlash,
                time,
                bufferSource
        );
    }
}
