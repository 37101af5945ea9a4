/*
 * Replaces the standard held-item drawing for East Asian unit models. The main-hand item is hidden
 * while the katana is sheathed, placed by the model's held weapon pose when one exists, and
 * otherwise given ItemInHandLayer's default hand placement. Off-hand items always take the default
 * path.
 */
package minelio.hundred_years_war.client.renderer.eastasia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.models.eastasia.EastAsianUnitModel;
import minelio.hundred_years_war.client.models.eastasia.EastAsianWeaponPoses;
import minelio.hundred_years_war.client.models.eastasia.SamuraiKatanaVisuals;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

final class EastAsianItemInHandLayer<T extends BaseCombatEntity> extends ItemInHandLayer<T, EastAsianUnitModel<T>> {
    private final ItemInHandRenderer items;

    EastAsianItemInHandLayer(RenderLayerParent<T, EastAsianUnitModel<T>> parent, ItemInHandRenderer items) {
        super(parent, items);
        this.items = items;
    }

    @Override
    protected void renderArmWithItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                                     HumanoidArm arm, PoseStack poses, MultiBufferSource buffers, int light) {
        // Returning here leaves the main hand empty. SamuraiKatanaLayer draws the item at the body
        // under the same sheathed check, so it never shows twice.
        if (arm == entity.getMainArm() && SamuraiKatanaVisuals.isSheathed(entity)) {
            return;
        }

        // The pose is read from the parent model on every call, so it reflects whatever the model
        // last set.
        EastAsianWeaponPoses.HeldPose held = getParentModel().getHeldWeaponPose();
        if (arm == entity.getMainArm() && held != null) {
            poses.pushPose();
            // There is no translateToHand here, so the origin alone positions the item. It is
            // given in model pixels and divided by 16; for example, origin (8, 16, 0) becomes
            // (0.5, 1.0, 0).
            poses.translate(held.origin().x / 16.0F, held.origin().y / 16.0F, held.origin().z / 16.0F);
            poses.mulPose(held.rotation());
            // The caller's display context is kept. Only the left flag is derived from the arm.
            items.renderItem(entity, stack, context, arm == HumanoidArm.LEFT, poses, buffers, light);
            poses.popPose();
            return;
        }

        super.renderArmWithItem(entity, stack, context, arm, poses, buffers, light);
    }
}
