/*
 * The powder barrel the bandit demolitionist carries in both arms: a barrel block held in front of
 * the chest, following the torso. It is hidden while the demolitionist holds something in its
 * main hand to throw.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.client.models.BanditDemolitionistModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;

/**
 * Draws a barrel block in front of the bandit demolitionist's chest, in torso space, so it leans
 * and turns with the body. The layer returns early whenever the main hand holds anything. The item
 * renderer comes from the caller, and a single static barrel stack is drawn with the FIXED display
 * context.
 */
public class BanditDemolitionistBarrelLayer extends RenderLayer<BanditDemolitionistEntity, BanditDemolitionistModel<BanditDemolitionistEntity>> {
    private static final ItemStack BARREL = new ItemStack(Items.BARREL);
    private final ItemRenderer itemRenderer;

    public BanditDemolitionistBarrelLayer(RenderLayerParent<BanditDemolitionistEntity, BanditDemolitionistModel<BanditDemolitionistEntity>> parent,
            ItemRenderer itemRenderer) {
        super(parent);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, BanditDemolitionistEntity entity, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Any main-hand item, not only a thrown one, hides the barrel.
        if (!entity.getMainHandItem().isEmpty()) {
            return;
        }
        poseStack.pushPose();
        // Moves into the body part's pivot and rotation, so the offsets below are relative to the
        // torso.
        this.getParentModel().body.translateAndRotate(poseStack);
        // The model faces negative Z, so −0.38 places the barrel in front of the chest. Y 0.5
        // lowers it toward the arms, because Y grows downward in model space.
        poseStack.translate(0.0F, 0.5F, -0.38F);
        // Shrinks the roughly one-block item to about half a block.
        poseStack.scale(0.55F, 0.55F, 0.55F);
        this.itemRenderer.renderStatic(BARREL, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                entity.level(), entity.getId());
        poseStack.popPose();
    }
}
