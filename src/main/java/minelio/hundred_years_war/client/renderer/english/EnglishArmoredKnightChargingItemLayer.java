/*
 * Draws charge weapons (as classified by ChargeWeaponHelper) in the English armored knight's
 * hands, replacing the inherited item-in-hand render entirely. render maps the main and off-hand
 * stacks onto the right and left arms and stops early if neither is a charge weapon. It then
 * applies the baby-model offset once and calls renderChargeWeapon for each arm holding one. That
 * method moves to the hand and orients the item; while the knight is charging, it tilts only the
 * right-arm weapon further forward. Each level pushes and pops its own pose, so transforms never
 * carry between arms or into later layers.
 */
package minelio.hundred_years_war.client.renderer.english;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.english.EnglishArmoredKnightModel;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.english.EnglishArmoredKnightEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

class EnglishArmoredKnightChargingItemLayer extends ItemInHandLayer<EnglishArmoredKnightEntity, EnglishArmoredKnightModel<EnglishArmoredKnightEntity>> {
    /**
     * Kept as a field so renderChargeWeapon can call renderItem directly with its own display
     * context and left-hand flag.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    EnglishArmoredKnightChargingItemLayer(RenderLayerParent<EnglishArmoredKnightEntity, EnglishArmoredKnightModel<EnglishArmoredKnightEntity>> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(@NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight, @NotNull EnglishArmoredKnightEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // After this swap, "mainHand" means the right-arm stack and "offhand" the left-arm stack;
        // for a left-handed knight the main-hand item ends up in offhand and is drawn on the left
        // arm.
        boolean rightDominant = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack offhand = rightDominant ? entity.getOffhandItem() : entity.getMainHandItem();
        ItemStack mainHand = rightDominant ? entity.getMainHandItem() : entity.getOffhandItem();
        // Returning before pushPose means nothing is touched on the stack when there is no charge
        // weapon to draw.
        if (!ChargeWeaponHelper.isChargeWeapon(mainHand) && !ChargeWeaponHelper.isChargeWeapon(offhand)) return;
        poseStack.pushPose();
        // The 0.75 lift and half scale apply to both arms because they sit on the outer pose that
        // both renderChargeWeapon calls inherit.
        if (this.getParentModel().young) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }
        if (ChargeWeaponHelper.isChargeWeapon(mainHand))
            this.renderChargeWeapon(entity, mainHand, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
        if (ChargeWeaponHelper.isChargeWeapon(offhand))
            this.renderChargeWeapon(entity, offhand, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    private void renderChargeWeapon(EnglishArmoredKnightEntity entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        this.getParentModel().translateToHand(arm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean isLeft = arm == HumanoidArm.LEFT;
        // The sideways shift mirrors per arm: -1/16 = -0.0625 on the left and +0.0625 on the
        // right, applied after the two rotations so it is in item space.
        poseStack.translate((float) (isLeft ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        // Only the right arm gets the charge tilt; a charge weapon in the left arm keeps the
        // normal grip even while charging.
        if (entity.isCharging() && arm == HumanoidArm.RIGHT) {
            // A Magistuarmory lance is tipped 75 degrees and pushed 0.4 up and forward instead of
            // the flat 90-degree tilt.
            if (WeaponTypeHelper.isMagistuarmoryLance(stack)) {
                poseStack.mulPose(Axis.XP.rotationDegrees(-75.0F));
                poseStack.translate(0.0F, 0.4F, 0.4F);
            } else {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            }
            // Both shifts are in the same rotated frame, so a Magistuarmory lance that is not
            // grip-centered nets to zero offset (0.4 - 0.4), while another non-grip-centered
            // weapon moves back by 0.4 on Y and Z.
            if (!ChargeWeaponHelper.isGripCenteredLance(stack)) poseStack.translate(0.0F, -0.4F, -0.4F);
        }
        // isLeft is passed as the left-hand flag, which keeps the mirroring consistent with the
        // display context chosen by the caller.
        this.itemInHandRenderer.renderItem(entity, stack, ctx, isLeft, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
