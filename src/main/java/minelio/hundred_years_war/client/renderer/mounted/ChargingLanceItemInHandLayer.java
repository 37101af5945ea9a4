/*
 * Shared body of the lance riders' charging item layers, following MountedLancerChargingItemInHandLayer:
 * charge weapons (as ChargeWeaponHelper classifies them) in either hand are drawn again at the hand,
 * and while the rider charges the right-hand weapon is tilted level into the couched position
 * (Magistuarmory lances at their own angle, off-centre grips shifted back). Draws nothing when
 * neither hand holds a charge weapon.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Splits the entity's main and off hands into right and left by its main arm, then draws each hand
 * that holds a charge weapon under one outer pose, so the child scaling covers both hands.
 * renderChargeWeapon builds a hand-local pose for one item and is the only place the couched tilt
 * is applied, and only to the right arm while the entity reports isCharging. No other state is
 * kept between frames.
 */
public class ChargingLanceItemInHandLayer<E extends MountedLancerRiderEntity, M extends EntityModel<E> & ArmedModel> extends ItemInHandLayer<E, M> {
    /**
     * Own reference to the item renderer, taken in the constructor, so renderChargeWeapon can draw
     * the stacks itself.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    public ChargingLanceItemInHandLayer(RenderLayerParent<E, M> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, E entity, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // A left-handed rider gets its main-hand item on the left and its off-hand item on the
        // right, so the couch, which is tied to the right arm, follows the physical hand and not
        // the main hand.
        boolean rightMainHand = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack rightStack = rightMainHand ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack leftStack = rightMainHand ? entity.getOffhandItem() : entity.getMainHandItem();
        boolean rightCharge = !rightStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(rightStack);
        boolean leftCharge = !leftStack.isEmpty() && ChargeWeaponHelper.isChargeWeapon(leftStack);
        // Returns before any pushPose, so the early exit leaves the pose stack untouched.
        if (!rightCharge && !leftCharge) {
            return;
        }
        poseStack.pushPose();
        // Child models are halved and lifted by 0.75 inside the outer pose, so both hands inherit
        // the same scaling.
        if (this.getParentModel().young) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }
        // The right hand is drawn before the left, and each call pushes and pops its own pose, so
        // the two hands' transforms never stack.
        if (rightCharge) {
            this.renderChargeWeapon(entity, rightStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffer, packedLight);
        }
        if (leftCharge) {
            this.renderChargeWeapon(entity, leftStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffer, packedLight);
        }
        poseStack.popPose();
    }

    private void renderChargeWeapon(E entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Moves the pose to the pivot of the given arm on the parent model, so all later offsets
        // are relative to that hand.
        this.getParentModel().translateToHand(arm, poseStack);
        // These two turns and the offset below bring the item into the usual held position,
        // pointing forward out of the fist.
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean leftHand = arm == HumanoidArm.LEFT;
        // Sideways offset of one model pixel, mirrored by hand: +0.0625 for the right, -0.0625 for
        // the left.
        poseStack.translate((leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        // The couched tilt is applied only on top of the held transform above and only for the
        // right arm; a left-hand charge weapon is always drawn held normally.
        if (entity.isCharging() && arm == HumanoidArm.RIGHT) {
            if (WeaponTypeHelper.isMagistuarmoryLance(stack)) {
                // Magistuarmory lances tilt by -75 degrees and then shift 0.4 along both y and z
                // of the tilted frame; other charge weapons tilt a full -90 degrees to lie level.
                poseStack.mulPose(Axis.XP.rotationDegrees(-75.0F));
                poseStack.translate(0.0F, 0.4F, 0.4F);
            } else {
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            }
            // Runs after either tilt; for a Magistuarmory lance without a centred grip this -0.4,
            // -0.4 exactly cancels the +0.4, +0.4 shift just applied, since no rotation lies
            // between them.
            if (!ChargeWeaponHelper.isGripCenteredLance(stack)) {
                poseStack.translate(0.0F, -0.4F, -0.4F);
            }
        }
        // The leftHand flag lets the item renderer mirror the item for the left hand.
        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
