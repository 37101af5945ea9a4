/*
 * Exposes GameRenderer's getFov, so the freecam selection code can build the same projection
 * matrix the game renders with when it projects world points and entity boxes onto the screen.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    /**
     * Callers pass partial tick 1.0 and true, so the player's FOV setting is applied.
     */
    @Invoker("getFov")
    double invokeGetFov(Camera camera, float partialTicks, boolean useFovSetting);
}
