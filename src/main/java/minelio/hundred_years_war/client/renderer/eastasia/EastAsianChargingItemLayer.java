/*
 * Draws the main-hand weapon of an East Asian unit a second time, with its own placement, when
 * ChargeWeaponHelper allows it and the held-item level of detail is not HIDDEN. render handles the
 * young-model scale and passes the main hand to renderWeapon. renderWeapon moves to the hand,
 * applies base rotations and an offset, then adds extra tilt and shift only for a charging
 * MountedLancerRiderEntity. Every transform sits inside pushPose/popPose pairs, so the stack the
 * caller passed in comes back unchanged.
 */
package minelio.hundred_years_war.client.renderer.eastasia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.models.eastasia.EastAsianUnitModel;
import minelio.hundred_years_war.client.render.HeldItemLodHelper;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

final class EastAsianChargingItemLayer<T extends BaseCombatEntity> extends ItemInHandLayer<T, EastAsianUnitModel<T>> {
    /**
     * A separate reference to the item renderer, used directly in renderWeapon instead of going
     * through the parent layer's item drawing.
     */
    private final ItemInHandRenderer items;

    EastAsianChargingItemLayer(RenderLayerParent<T, EastAsianUnitModel<T>> parent, ItemInHandRenderer items) {
        super(parent, items);
        this.items = items;
    }

    /**
     * This override does not call super, so this layer never runs ItemInHandLayer's default
     * drawing of both hands. It draws only the main hand.
     */
    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
        // The check runs before any push, so returning early leaves the pose stack untouched.
        if (!ChargeWeaponHelper.shouldUseChargeWeaponCustomRender(entity)
                || HeldItemLodHelper.getLod(entity) == HeldItemLodHelper.HeldItemLod.HIDDEN) {
            return;
        }

        poses.pushPose();
        // Young models are lifted 0.75 units and drawn at half size before moving to the hand, so
        // the weapon shrinks with the body.
        if (getParentModel().young) {
            poses.translate(0.0F, 0.75F, 0.0F);
            poses.scale(0.5F, 0.5F, 0.5F);
        }

        renderWeapon(entity, entity.getMainHandItem(), entity.getMainArm(), poses, buffers, light);
        poses.popPose();
    }

    private void renderWeapon(T entity, ItemStack stack, HumanoidArm arm, PoseStack poses, MultiBufferSource buffers,
                              int light) {
        // Stacks that are not charge weapons are dropped here, even when the entity-level gate in
        // render passed.
        if (!ChargeWeaponHelper.isChargeWeapon(stack)) {
            return;
        }

        poses.pushPose();
        getParentModel().translateToHand(arm, poses);
        // The X turn comes before the Y turn, and both come before the offset below, so that
        // offset is measured in the rotated frame.
        poses.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poses.mulPose(Axis.YP.rotationDegrees(180.0F));

        boolean left = arm == HumanoidArm.LEFT;
        // The sideways offset mirrors by arm: left gives x = -1/16 = -0.0625 and right gives
        // +0.0625. Both sides get y 0.125 and z -0.625.
        poses.translate((left ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        // The main-arm test always passes for the call from render. The tilt applies only while
        // the rider is charging.
        if (entity instanceof MountedLancerRiderEntity rider && rider.isCharging() && arm == entity.getMainArm()) {
            // Light lancers tilt -38 degrees only for a pike charge. Their other stacks keep the
            // base pose.
            if (entity instanceof MountedLightLancerRiderEntity) {
                if (ChargeWeaponHelper.isPikeCharge(stack)) {
                    poses.mulPose(Axis.XP.rotationDegrees(-38.0F));
                }
            } else {
                // This lance type gets -75 degrees plus a 0.4/0.4 shift. Every other lance gets a
                // full -90 degrees.
                if (WeaponTypeHelper.isMagistuarmoryLance(stack)) {
                    poses.mulPose(Axis.XP.rotationDegrees(-75.0F));
                    poses.translate(0.0F, 0.4F, 0.4F);
                } else {
                    poses.mulPose(Axis.XP.rotationDegrees(-90.0F));
                }
                // Both shifts act in the same frame. A Magistuarmory lance that is not
                // grip-centred therefore nets to zero offset: 0.4 - 0.4 = 0.
                if (!ChargeWeaponHelper.isGripCenteredLance(stack)) {
                    poses.translate(0.0F, -0.4F, -0.4F);
                }
            }
        }
        // The display context and the left flag both follow the arm, so a left-hand weapon is
        // drawn mirrored.
        items.renderItem(entity, stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, poses, buffers, light);
        poses.popPose();
    }
}
