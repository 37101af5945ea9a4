/*
 * Draws a unit's stowed weapon slung diagonally across its back: the other form's weapon of a
 * dual-form archer (the bow while it fights in melee, the melee weapon while it shoots), or the
 * assassin chief's weapon while the chief carries it on its back. Units without such a weapon
 * draw nothing. The item follows the body part, so it leans and turns with the torso.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;

public class ItemInBackLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInBackLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    /**
     * The weapon carried on the back, or an empty stack.
     */
    protected ItemStack getBackItem(T entity) {
        if (entity instanceof DesertRaiderAssassinChiefEntity chief) {
            return chief.isWeaponOnBack() ? chief.getMainHandItem() : ItemStack.EMPTY;
        }
        if (entity instanceof DualFormArcherEntity archer) {
            ItemStack stowed = archer.isUsingRanged() ? archer.getMeleeWeapon() : archer.getRangedWeapon();
            return stowed == null ? ItemStack.EMPTY : stowed;
        }
        return ItemStack.EMPTY;
    }

    /**
     * How far behind the body centre the item sits, in blocks.
     */
    protected float backOffset() {
        return 0.19F;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = this.getBackItem(entity);
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        this.getParentModel().body.translateAndRotate(poseStack);
        poseStack.translate(0.0F, 0.35F, this.backOffset());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(45.0F));
        this.itemInHandRenderer.renderItem(entity, stack, ItemDisplayContext.FIXED, false, poseStack, buffer, packedLight);
        poseStack.popPose();
    }
}
