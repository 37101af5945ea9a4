/*
 * Redraws a camel lancer's charge weapons over what the stock held-item layer drew, and tilts a
 * right-arm lance while the entity charges. render works out which stack sits in which arm and
 * returns at once if neither is a charge weapon. Otherwise it applies the young-model scaling and
 * calls renderItemInHand for each arm holding one. renderItemInHand moves to the hand, applies the
 * usual third-person held-item turns, adds the charge tilt only for a charging right-arm lance,
 * then draws. Each step sits inside push/pop pairs, so no transform leaks out.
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

import minelio.hundred_years_war.client.models.mounted.DesertRaiderCamelLancerModel;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelLancerEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

class DesertRaiderCamelLancerChargingItemInHandLayer extends ItemInHandLayer<DesertRaiderCamelLancerEntity, DesertRaiderCamelLancerModel<DesertRaiderCamelLancerEntity>> {

    /**
     * Held here because renderItemInHand draws through it directly.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    DesertRaiderCamelLancerChargingItemInHandLayer(RenderLayerParent<DesertRaiderCamelLancerEntity, DesertRaiderCamelLancerModel<DesertRaiderCamelLancerEntity>> parent,
                                                    ItemInHandRenderer renderer) {
        super(parent, renderer);
        this.itemInHandRenderer = renderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, DesertRaiderCamelLancerEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightMainHand = entity.getMainArm() == HumanoidArm.RIGHT;
        // mainHand always holds the right-arm item and offHand the left-arm one. For a left-handed
        // entity the two are swapped, so the right-arm item is still drawn as HumanoidArm.RIGHT
        // below.
        ItemStack mainHand = rightMainHand ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack offHand = rightMainHand ? entity.getOffhandItem() : entity.getMainHandItem();

        // 只有持有冲锋武器时才执行位姿覆盖渲染
        boolean hasChargeWeapon = (!mainHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(mainHand))
                || (!offHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(offHand));
        // Returning before pushPose keeps the pose stack balanced when nothing is drawn.
        if (!hasChargeWeapon) return;

        poseStack.pushPose();

        // Young models are half size, so the item is raised 0.75 and halved to stay on the smaller
        // hand.
        if (getParentModel().young) {
            poseStack.translate(0.0F, 0.75F, 0.0F);
            poseStack.scale(0.5F, 0.5F, 0.5F);
        }

        // 覆盖渲染主手冲锋武器
        if (!mainHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(mainHand)) {
            renderItemInHand(entity, mainHand, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffer, packedLight);
        }

        // 覆盖渲染副手冲锋武器
        if (!offHand.isEmpty() && ChargeWeaponHelper.isChargeWeapon(offHand)) {
            renderItemInHand(entity, offHand, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffer, packedLight);
        }

        poseStack.popPose();
    }

    private void renderItemInHand(DesertRaiderCamelLancerEntity entity, ItemStack stack,
                                   ItemDisplayContext displayContext, HumanoidArm humanoidArm,
                                   PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (stack.isEmpty()) return;
        poseStack.pushPose();

        this.getParentModel().translateToHand(humanoidArm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean isLeftHand = humanoidArm == HumanoidArm.LEFT;
        // After the hand move and the -90° X and 180° Y turns, the item is offset by (±1/16,
        // 0.125, -0.625) in that rotated frame. The x offset is 0.0625 for the right hand and
        // -0.0625 for the left.
        poseStack.translate((float) (isLeftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

        // 冲锋时旋转右手所持的长矛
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
                // This runs in the same tilted frame as the +0.4 shift, so a non-centered
                // Magistuarmory lance nets zero offset and keeps only the -75° tilt. Other
                // non-centered lances get just this shift after the -90° turn.
                poseStack.translate(0.0F, -0.4F, -0.4F);
            }
        }

        this.itemInHandRenderer.renderItem(entity, stack, displayContext, isLeftHand, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
