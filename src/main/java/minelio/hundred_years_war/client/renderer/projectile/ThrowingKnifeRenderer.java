/*
 * Draws a thrown knife as its item (the entity supplies the stack), turned along its flight
 * direction and spinning end over end while it moves; a knife at rest (stuck in a block) stops spinning.
 */
package minelio.hundred_years_war.client.renderer.projectile;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.projectile.ThrowingKnifeEntity;

/**
 * Draws the entity's item stack through the item renderer rather than a model: yaw and pitch are
 * blended between ticks, a tumble about z is added only while the entity still moves, a fixed -45
 * degree turn follows, and the item is drawn in the ground display context. super.render runs
 * after the pose is popped.
 */
public class ThrowingKnifeRenderer extends EntityRenderer<ThrowingKnifeEntity> {
    private final ItemRenderer itemRenderer;

    public ThrowingKnifeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(ThrowingKnifeEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        poseStack.pushPose();
        // The 90 degrees subtracted from the blended yaw turn the item's x axis onto the flight
        // line, so the pitch below can be applied about z.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTicks, entity.yRotO, entity.getYRot()) - 90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTicks, entity.xRotO, entity.getXRot())));
        // Squared speed above 1.0E-4 means more than 0.01 blocks per tick; slower knives skip the
        // tumble and keep a fixed pose.
        if (entity.getDeltaMovement().lengthSqr() > 1.0E-4D) {
            // 40 degrees per tick is a full turn every 9 ticks.
            poseStack.mulPose(Axis.ZP.rotationDegrees(-(entity.tickCount + partialTicks) * 40.0F));
        }
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        // The entity id is passed as the seed, so the same knife is drawn the same way each frame.
        this.itemRenderer.renderStatic(entity.getItem(), ItemDisplayContext.GROUND, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                entity.level(), entity.getId());
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(ThrowingKnifeEntity entity) {
        // Item textures sit on the block atlas, so that is the texture this renderer reports.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
