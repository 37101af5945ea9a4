/*
 * Draws charge weapons held by the French royal knight and replaces the inherited item-in-hand
 * rendering. render decides which stack belongs to which physical arm and exits if neither
 * qualifies. Otherwise it sets up one outer pose, with the baby offset if needed, and hands each
 * qualifying arm to renderChargeWeapon. That method positions the item at the hand and, during a
 * charge, tilts the right-arm weapon into a couched angle. Nested push/pop pairs keep every arm's
 * transform isolated from the other arm and from layers drawn afterwards.
 */
package minelio.hundred_years_war.client.renderer.french;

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

import minelio.hundred_years_war.client.models.french.FrenchRoyalKnightModel;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.french.FrenchRoyalKnightEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

class FrenchRoyalKnightChargingItemLayer extends ItemInHandLayer<FrenchRoyalKnightEntity, FrenchRoyalKnightModel<FrenchRoyalKnightEntity>> {
    /**
     * Held directly so renderChargeWeapon can render with an explicit display context and
     * left-hand flag.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    FrenchRoyalKnightChargingItemLayer(RenderLayerParent<FrenchRoyalKnightEntity, FrenchRoyalKnightModel<FrenchRoyalKnightEntity>> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(@NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight, @NotNull FrenchRoyalKnightEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // The two stacks are renamed by arm: mainHand becomes whatever the right arm holds, so a
        // left-handed knight's main-hand item is drawn on the left.
        boolean rightDominant = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack offhand = rightDominant ? entity.getOffhandItem() : entity.getMainHandItem();
        ItemStack mainHand = rightDominant ? entity.getMainHandItem() : entity.getOffhandItem();
        // When no charge weapon is present, the method returns without changing the pose stack.
        if (!ChargeWeaponHelper.isChargeWeapon(mainHand) && !ChargeWeaponHelper.isChargeWeapon(offhand)) return;

        poseStack.pushPose();
        // Placing the young offset (up 0.75, half scale) on the outer pose lets both arm renders
        // share it.
        if (this.getParentModel().young) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }
        if (ChargeWeaponHelper.isChargeWeapon(mainHand)) {
            this.renderChargeWeapon(entity, mainHand, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
        }
        if (ChargeWeaponHelper.isChargeWeapon(offhand)) {
            this.renderChargeWeapon(entity, offhand, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
        }
        poseStack.popPose();
    }

    private void renderChargeWeapon(FrenchRoyalKnightEntity entity, ItemStack itemstack, ItemDisplayContext ctx, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        this.getParentModel().translateToHand(arm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean isLeft = arm == HumanoidArm.LEFT;
        // X shift is ±1/16 (0.0625) by arm, mirroring the grip; it follows the -90/180 rotations,
        // so it acts along the item's axes.
        poseStack.translate((float) (isLeft ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        // The charge tilt is limited to the right arm; a left-arm charge weapon is drawn in its
        // resting grip even during a charge.
        if (entity.isCharging() && arm == HumanoidArm.RIGHT) {
            // Magistuarmory lances use a 75-degree tip plus a 0.4 forward/up nudge; everything
            // else gets a straight 90-degree tip.
            if (WeaponTypeHelper.isMagistuarmoryLance(itemstack)) {
                poseStack.mulPose(Axis.XP.rotationDegrees(-75.0F));
                poseStack.translate(0.0F, 0.4F, 0.4F);
            } else {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            }
            // For a Magistuarmory lance that is not grip-centered, this -0.4 cancels the earlier
            // +0.4 on both axes, leaving no net offset; other non-centered weapons are pulled back
            // 0.4.
            if (!ChargeWeaponHelper.isGripCenteredLance(itemstack)) {
                poseStack.translate(0.0F, -0.4F, -0.4F);
            }
        }
        // The left-hand flag comes from the arm rather than the context so that left-arm draws
        // stay mirrored.
        this.itemInHandRenderer.renderItem(entity, itemstack, ctx, isLeft, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
