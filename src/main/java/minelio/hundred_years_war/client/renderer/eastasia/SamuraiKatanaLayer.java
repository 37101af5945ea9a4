/*
 * Draws the main-hand item as a sheathed katana fixed to the body of an East Asian unit model,
 * whenever SamuraiKatanaVisuals reports it sheathed and the held-item level of detail is not
 * HIDDEN. EastAsianItemInHandLayer skips the main hand under the same check, so the item appears
 * in only one place.
 */
package minelio.hundred_years_war.client.renderer.eastasia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;

import minelio.hundred_years_war.client.models.eastasia.EastAsianUnitModel;
import minelio.hundred_years_war.client.models.eastasia.SamuraiKatanaVisuals;
import minelio.hundred_years_war.client.render.HeldItemLodHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

final class SamuraiKatanaLayer<T extends BaseCombatEntity> extends RenderLayer<T, EastAsianUnitModel<T>> {
    private final ItemInHandRenderer items;

    SamuraiKatanaLayer(RenderLayerParent<T, EastAsianUnitModel<T>> parent, ItemInHandRenderer items) {
        super(parent);
        this.items = items;
    }

    @Override
    public void render(PoseStack poses, MultiBufferSource buffers, int light, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float age, float headYaw, float headPitch) {
        if (!SamuraiKatanaVisuals.isSheathed(entity) || HeldItemLodHelper.getLod(entity) == HeldItemLodHelper.HeldItemLod.HIDDEN) {
            return;
        }

        poses.pushPose();
        if (getParentModel().young) {
            poses.translate(0.0F, 0.75F, 0.0F);
            poses.scale(0.5F, 0.5F, 0.5F);
        }

        // Following the body part's transform makes the sword move with the torso rather than the
        // arm.
        getParentModel().body.translateAndRotate(poses);
        // The side is taken from the main arm: right gives x = 5.4/16 = +0.3375 and left gives
        // -0.3375, both at height 0.625.
        float side = entity.getMainArm() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        poses.translate(side * 5.4F / 16.0F, 0.625F, 0.0F);
        poses.mulPose(Axis.YP.rotationDegrees(90.0F));
        poses.mulPose(Axis.ZP.rotationDegrees(125.0F));
        // The scale is non-uniform, flattening depth to 0.6. Because the last translate comes
        // after the scale, its 0.21 along x moves about 0.21 × 1.56 ≈ 0.328 in the rotated frame.
        poses.scale(1.56F, 1.56F, 0.6F);
        poses.translate(0.21045525F, 0.25733024F, 0.0F);
        // The left flag is always false, so handedness changes only which hip the item sits on,
        // not whether it is mirrored.
        items.renderItem(entity, entity.getMainHandItem(), ItemDisplayContext.NONE, false, poses, buffers, light);
        poses.popPose();
    }
}
