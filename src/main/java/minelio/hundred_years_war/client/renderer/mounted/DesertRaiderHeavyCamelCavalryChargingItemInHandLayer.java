/*
 * Draws the heavy camel cavalry's charge weapons a second time over the stock held-item layer, so
 * a lance held in the right arm can be swung into its charging angle. render pairs each stack with
 * its arm and exits before touching the pose stack when no charge weapon is held. It then scales
 * for young models and hands each charge weapon to renderItemInHand. That helper applies the hand
 * position and the standard held-item turns, adds the charge tilt for a charging right-arm lance
 * only, and draws through the stored ItemInHandRenderer inside its own push/pop.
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

import minelio.hundred_years_war.client.models.mounted.DesertRaiderHeavyCamelCavalryModel;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHeavyCamelCavalryEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

class DesertRaiderHeavyCamelCavalryChargingItemInHandLayer extends ItemInHandLayer<DesertRaiderHeavyCamelCavalryEntity, DesertRaiderHeavyCamelCavalryModel<DesertRaiderHeavyCamelCavalryEntity>> {

    /**
     * Stored so renderItemInHand can call renderItem on it.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    DesertRaiderHeavyCamelCavalryChargingItemInHandLayer(RenderLayerParent<DesertRaiderHeavyCamelCavalryEntity, DesertRaiderHeavyCamelCavalryModel<DesertRaiderHeavyCamelCavalryEntity>> parent,
                                                          ItemInHandRenderer renderer) {
        super(parent, renderer);
        this.itemInHandRenderer = renderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, DesertRaiderHeavyCamelCavalryEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightMainHand = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack mainHand = rightMainHand ? entity.getMainHandItem() : entity.getOffhandItem();
        // Whichever arm is the main arm, mainHand ends up with the right-arm stack and offHand
        // with the left-arm stack, matching the arms passed below.
        ItemStack offHand = rightMainHand ? entity.getOffhandItem() : entity.getMainHandItem();

        boolean hasChargeWeapon = (!mainHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(mainHand))
                || (!offHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(offHand));
        if (!hasChargeWeapon) return;

        poseStack.pushPose();

        // Young bodies get a half-size, 0.75-raised adjustment, which the popPose at the end
        // undoes.
        if (getParentModel().young) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }

        if (!mainHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(mainHand)) {
            renderItemInHand(entity, mainHand, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffer, packedLight);
        }

        if (!offHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(offHand)) {
            // A left-arm charge weapon is redrawn in the plain held pose, since the charge tilt in
            // renderItemInHand applies to the right arm only.
            renderItemInHand(entity, offHand, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffer, packedLight);
        }

        poseStack.popPose();
    }

    private void renderItemInHand(DesertRaiderHeavyCamelCavalryEntity entity, ItemStack stack,
                                   ItemDisplayContext displayContext, HumanoidArm humanoidArm,
                                   PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (stack.isEmpty()) return;
        poseStack.pushPose();

        this.getParentModel().translateToHand(humanoidArm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean isLeftHand = humanoidArm == HumanoidArm.LEFT;
        // The sideways offset depends on the arm: 1/16 = 0.0625 for the right hand and -0.0625 for
        // the left, followed by 0.125 and -0.625 along the rotated Y and Z.
        poseStack.translate((float) (isLeftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

        if (entity.isCharging() && humanoidArm == HumanoidArm.RIGHT && ChargeWeaponHelper.isLance(stack)) {
            // Magistuarmory 长矛使用单独的倾角和偏移
            if (WeaponTypeHelper.isMagistuarmoryLance(stack)) {
                poseStack.mulPose(Axis.XP.rotationDegrees(-75.0F));
                poseStack.translate(0.0F, 0.4F, 0.4F);
            } else {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            }

            // 握点不居中的长矛需要额外偏移
            if (!ChargeWeaponHelper.isGripCenteredLance(stack)) {
                // This shares the frame of the earlier Magistuarmory shift, so for a non-centered
                // Magistuarmory lance (0, 0.4, 0.4) plus (0, -0.4, -0.4) cancels to no offset.
                poseStack.translate(0.0F, -0.4F, -0.4F);
            }
        }

        this.itemInHandRenderer.renderItem(entity, stack, displayContext, isLeftHand, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
