/*
 * Draws the fixed ballista bolt with FixedBallistaBoltModel in place of the arrow drawing, turned along its flight direction. The model lies along z, so it is turned by the interpolated yaw and then pitched
 * by the interpolated pitch, as arrows are.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.projectile.FixedBallistaBoltModel;
import minelio.hundred_years_war.main.entity.entities.projectile.FixedBallistaBoltEntity;

/**
 * Takes the arrow renderer's type but replaces its render completely: the pose is turned by the
 * interpolated yaw, then by the interpolated pitch, and the baked bolt model is drawn in a cutout
 * pass before the pose is popped. Since super.render is not called, neither the arrow's own
 * drawing nor a name tag appears; getTextureLocation only feeds the texture to the render type.
 */
public class FixedBallistaBoltRenderer extends ArrowRenderer<FixedBallistaBoltEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/fixed_ballista_bolt.png");
    /**
     * Baked once from the bolt model's layer and shared by every bolt this renderer draws.
     */
    private final FixedBallistaBoltModel<FixedBallistaBoltEntity> model;

    public FixedBallistaBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new FixedBallistaBoltModel<>(context.bakeLayer(FixedBallistaBoltModel.LAYER_LOCATION));
    }

    @Override
    public void render(FixedBallistaBoltEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // The yaw is blended from the previous tick's value by partialTicks and negated; yRotO 90,
        // yRot 100 at partialTicks 0.25 give 92.5, applied as -92.5 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTicks, entity.yRotO, entity.getYRot())));
        // Pitch comes after yaw so it turns about the x axis of the already-yawed pose, aiming the
        // bolt up or down along its course.
        poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTicks, entity.xRotO, entity.getXRot())));
        // An all-white colour and NO_OVERLAY draw the texture as it is.
        this.model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity))), packedLight,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(FixedBallistaBoltEntity entity) {
        return TEXTURE;
    }
}
