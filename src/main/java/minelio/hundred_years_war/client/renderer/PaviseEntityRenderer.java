/*
 * Draws a placed pavise entity: its stored shield standing upright on the ground, turned to the
 * placement yaw, the same way PaviseRenderer draws the shield of a pavise block. Nothing is drawn
 * once the shield is gone.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.render.PaviseItemRenderer;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseEntity;

public class PaviseEntityRenderer extends EntityRenderer<PaviseEntity> {
    public PaviseEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3F;
    }

    @Override
    public void render(PaviseEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        ItemStack shield = entity.getShield();
        if (!shield.isEmpty()) {
            poseStack.pushPose();
            // The block renderer works from the block centre; the entity stands on its feet.
            poseStack.translate(0.0D, 0.5D, 0.0D);
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot())));
            PaviseItemRenderer.renderDeployed(shield, poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, entity.level(), entity.getId());
            poseStack.popPose();
        }
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(PaviseEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
