/*
 * Exposes LivingEntityRenderer's scale step as hyw$applyScale, so other code can apply a
 * renderer's per-entity pose scaling to a PoseStack for a given partial tick.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererScaleInvoker {
    @Invoker("scale")
    void hyw$applyScale(LivingEntity entity, PoseStack poseStack, float partialTick);
}
