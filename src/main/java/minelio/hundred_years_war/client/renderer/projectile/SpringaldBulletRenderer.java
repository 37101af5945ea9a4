/*
 * Draws the springald bolt with SpringaldBulletModel in place of the arrow drawing, turned along its flight direction. The model lies along z, so it is turned by the interpolated yaw and then pitched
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

import minelio.hundred_years_war.client.models.projectile.SpringaldBulletModel;
import minelio.hundred_years_war.main.entity.entities.projectile.SpringaldBulletEntity;

/**
 * Overrides the arrow renderer's drawing with the springald bolt's own baked model: yaw then
 * pitch, both blended between ticks, orient the pose, and the model is drawn once in a cutout pass
 * before popping. super.render is not called, so the arrow shape and any name tag are left out;
 * getTextureLocation supplies the texture for the render type.
 */
public class SpringaldBulletRenderer extends ArrowRenderer<SpringaldBulletEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/springald_bullet.png");
    /**
     * Baked from the springald bolt layer in the constructor and reused for every frame.
     */
    private final SpringaldBulletModel<SpringaldBulletEntity> model;

    public SpringaldBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SpringaldBulletModel<>(context.bakeLayer(SpringaldBulletModel.LAYER_LOCATION));
    }

    @Override
    public void render(SpringaldBulletEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Yaw is the blend of yRotO and getYRot by partialTicks, negated: yRotO 0, yRot 40 at
        // partialTicks 0.5 give a -20 degree turn about y.
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTicks, entity.yRotO, entity.getYRot())));
        // Applied after the yaw, so the pitch tilts about the turned x axis and keeps the model
        // along its flight direction.
        poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTicks, entity.xRotO, entity.getXRot())));
        // White colour and no overlay leave the texture unchanged.
        this.model.renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityCutout(this.getTextureLocation(entity))), packedLight,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(SpringaldBulletEntity entity) {
        return TEXTURE;
    }
}
