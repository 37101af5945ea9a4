/*
 * Carries the French shield crossbowman's pavise on its back while it is not deployed: the shield
 * stored in the back slot is drawn as a deployed pavise, upright against the shoulders, following
 * the torso.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.models.french.FrenchShieldCrossbowmanModel;
import minelio.hundred_years_war.client.render.PaviseItemRenderer;
import minelio.hundred_years_war.client.renderer.french.FrenchShieldCrossbowmanRenderer;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;

public class BackPaviseLayer extends RenderLayer<FrenchShieldCrossbowmanEntity, FrenchShieldCrossbowmanModel<FrenchShieldCrossbowmanEntity>> {
    public BackPaviseLayer(FrenchShieldCrossbowmanRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, FrenchShieldCrossbowmanEntity entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack shield = entity.getBackShield();
        if (shield.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        this.getParentModel().body.translateAndRotate(poseStack);
        poseStack.translate(0.0F, 0.45F, 0.28F);
        // The model space is upside down (y grows downwards), so the shield is flipped upright.
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        poseStack.scale(0.8F, 0.8F, 0.8F);
        PaviseItemRenderer.renderDeployed(shield, poseStack, buffer, packedLight, LivingEntityRenderer.getOverlayCoords(entity, 0.0F),
                entity.level(), entity.getId());
        poseStack.popPose();
    }
}
