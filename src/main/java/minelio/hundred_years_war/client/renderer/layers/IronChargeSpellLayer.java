/*
 * Charging glow of an Iron's Spells mage: while the client-synced cast state says the mage is
 * casting, the mage's model is drawn a second time over itself, translucent and tinted violet,
 * with a slow pulse. Nothing is drawn outside a cast.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

public class IronChargeSpellLayer<T extends IronMageEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    public IronChargeSpellLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!entity.isClientCasting() || entity.isInvisible()) {
            return;
        }
        int alpha = (int) (70.0F + 50.0F * Mth.sin(ageInTicks * 0.3F));
        int color = alpha << 24 | 0xB080FF;
        poseStack.pushPose();
        poseStack.scale(1.04F, 1.02F, 1.04F);
        this.getParentModel().renderToBuffer(poseStack, buffer.getBuffer(RenderType.entityTranslucent(this.getTextureLocation(entity))),
                0xF000F0, LivingEntityRenderer.getOverlayCoords(entity, 0.0F), color);
        poseStack.popPose();
    }
}
