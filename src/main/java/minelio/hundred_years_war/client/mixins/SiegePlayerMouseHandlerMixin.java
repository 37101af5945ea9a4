/*
 * Captures a left-button press in the game window when the siege control accepts it as a primary
 * action. Normal mouse handling never sees that press, and it never sees the release that goes
 * with it either. Both events are still reported to the input router so it can follow the physical
 * button state.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.freecam.config.keys.HywInputRouter;
import minelio.hundred_years_war.client.siege.SiegePlayerControlClient;

@Mixin(value = MouseHandler.class, priority = 1100)
public class SiegePlayerMouseHandlerMixin {
    @Shadow @Final private Minecraft minecraft;
    /**
     * True between a captured press and its release. This keeps the release from reaching normal
     * handling even if the siege state changed in between.
     */
    @Unique private boolean hyw$siegeLeftCaptured;

    @Inject(method = "onPress(JIII)V", at = @At("HEAD"), cancellable = true)
    private void hyw$handleSiegePrimary(long window, int button, int action, int mods, CallbackInfo ci) {
        // Other windows and other buttons pass through untouched.
        if (window != minecraft.getWindow().getWindow() || button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return;

        // A release is consumed only when the matching press was captured, without re-checking the siege state.
        if (action == 0 && hyw$siegeLeftCaptured) {
            hyw$siegeLeftCaptured = false;
            HywInputRouter.trackPhysicalEvent(InputConstants.Type.MOUSE.getOrCreate(button), action);
            ci.cancel();
            return;
        }
        // Action 1 is a GLFW press. triggerPrimary both decides whether the press is captured and
        // performs the action.
        if (action == 1 && SiegePlayerControlClient.triggerPrimary(minecraft)) {
            hyw$siegeLeftCaptured = true;
            HywInputRouter.trackPhysicalEvent(InputConstants.Type.MOUSE.getOrCreate(button), action);
            ci.cancel();
        }
    }
}
