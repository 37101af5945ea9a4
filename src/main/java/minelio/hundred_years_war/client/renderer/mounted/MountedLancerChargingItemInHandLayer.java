/*
 * Redraws the mounted lancer rider's charge weapons on top of the stock held-item layer and angles
 * the right-arm weapon while the rider charges. render maps the two stacks to the right and left
 * arms and stops before pushing a pose if no charge weapon is held. It then applies young-model
 * scaling and passes each charge weapon to renderItemInHand. The tilt here needs no lance test:
 * any charge weapon that render forwards for the right arm of a charging rider is angled.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

class MountedLancerChargingItemInHandLayer extends ItemInHandLayer<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> {

    /**
     * Kept for the direct renderItem call in renderItemInHand.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    public MountedLancerChargingItemInHandLayer(RenderLayerParent<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> renderLayerParent,
                                          ItemInHandRenderer itemInHandRenderer) {
        super(renderLayerParent, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, MountedLancerRiderEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightMainHand = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack mainHand = rightMainHand ? entity.getMainHandItem() : entity.getOffhandItem();
        // mainHand holds the right-arm stack for either main arm, since a left-handed rider's
        // off-hand item is the one that sits on the right.
        ItemStack offHand = rightMainHand ? entity.getOffhandItem() : entity.getMainHandItem();

        boolean hasChargeWeapon = (!mainHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(mainHand))
                || (!offHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(offHand));
        // Exits before pushPose, so nothing stays on the pose stack when no charge weapon is held.
        if (!hasChargeWeapon) return;

        poseStack.pushPose();

        // Young models are drawn at half scale, so the item is raised 0.75 and scaled by 0.5 to
        // sit on the smaller hand.
        if (this.getParentModel().young) {
            float f = 0.5F;

            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }

        if (!mainHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(mainHand)) {
            renderItemInHand(entity, mainHand, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffer, packedLight);
        }

        if (!offHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(offHand)) {
            renderItemInHand(entity, offHand, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffer, packedLight);
        }

        poseStack.popPose();
    }

    private void renderItemInHand(MountedLancerRiderEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm humanoidArm, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!stack.isEmpty()) {
            poseStack.pushPose();
            this.getParentModel().translateToHand(humanoidArm, poseStack);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            boolean leftHand = humanoidArm == HumanoidArm.LEFT;
            // This offset is applied in the frame left by the -90° X and 180° Y turns. The x
            // offset is +0.0625 for the right hand and -0.0625 for the left, with 0.125 and -0.625
            // on the other axes.
            poseStack.translate((float)(leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

            //冲锋角度
            if (entity.isCharging() && humanoidArm == HumanoidArm.RIGHT) {
                // Magistuarmory 长矛使用单独的倾角和偏移
                boolean isMagistuarmoryLance = WeaponTypeHelper.isMagistuarmoryLance(stack);
                if (isMagistuarmoryLance) {
                    poseStack.mulPose(Axis.XP.rotationDegrees(-75.0F));
                    poseStack.translate(0.0F, 0.4F, 0.4F);
                } else {
                    poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
                }

                // 握点不居中的长矛需要额外偏移
                if (!ChargeWeaponHelper.isGripCenteredLance(stack)) {
                    // Applied in the same rotated frame as the Magistuarmory shift, so a
                    // non-centered Magistuarmory lance ends with zero net offset and only the -75°
                    // tilt.
                    poseStack.translate(0.0F, -0.4F, -0.4F);
                }
            }

            this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, buffer, packedLight);
            poseStack.popPose();
        }
    }
}
