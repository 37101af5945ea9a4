/*
 * Hangs an Iron's Spells mage's spellbook at its right hip, following the torso. Mages without a
 * spellbook draw nothing.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

/**
 * Draws the mage's spellbook stack at the right hip, in torso space, so it follows the body's lean
 * and turn. It returns early on a null or empty stack. The item renderer is passed in by the
 * caller and drawn with the FIXED display context.
 */
public class IronSpellbookAccessoryLayer<T extends IronMageEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final ItemRenderer itemRenderer;

    public IronSpellbookAccessoryLayer(RenderLayerParent<T, M> parent, ItemRenderer itemRenderer) {
        super(parent);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack spellbook = entity.getSpellbookAccessoryStack();
        // getSpellbookAccessoryStack may give null as well as an empty stack, so both are checked.
        if (spellbook == null || spellbook.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        this.getParentModel().body.translateAndRotate(poseStack);
        // Negative X is the model's right side. Y 0.65 lowers the book to hip height, since Y
        // grows downward in model space.
        poseStack.translate(-0.3F, 0.65F, 0.0F);
        // A 90° turn about Y sets the book flat against the side of the body.
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
        poseStack.scale(0.45F, 0.45F, 0.45F);
        this.itemRenderer.renderStatic(spellbook, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                entity.level(), entity.getId());
        poseStack.popPose();
    }
}
