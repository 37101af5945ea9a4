/*
 * Draws the recruitment flag that marks a deployed army: a wooden pole with the army owner's
 * banner (the synced banner stack) hanging from its top, swaying gently. Without a banner only
 * the pole is drawn.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.RecruitmentFlagEntity;

/**
 * Draws the recruitment flag. The pole and banner are turned together by the entity's yaw,
 * interpolated by partial tick. The pole's transforms are pushed and popped on their own, so the
 * banner's lift, sway and scale start from the turned entity origin rather than the stretched
 * pole. The banner is drawn only when the synced stack is not empty. The entity renderer's own
 * pass (super.render) runs only after the outer pose is popped, so it never sees the flag's
 * rotation or scale.
 */
public class RecruitmentFlagRenderer extends EntityRenderer<RecruitmentFlagEntity> {
    /**
     * One shared stick stack is used for every flag; it is only read when drawn.
     */
    private static final ItemStack POLE = new ItemStack(Items.STICK);
    private final ItemRenderer itemRenderer;

    public RecruitmentFlagRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.getItemRenderer();
        // Shadow of a quarter block to match the thin pole.
        this.shadowRadius = 0.25F;
    }

    @Override
    public void render(RecruitmentFlagEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        poseStack.pushPose();
        // The yaw is negated so the flag faces the same way as the entity on screen.
        poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot())));
        // Pole: the stick item stretched to about three blocks.
        poseStack.pushPose();
        poseStack.translate(0.0D, 1.5D, 0.0D);
        // The stick is rotated 45° first, then stretched threefold in height, then lifted 1.5. A
        // roughly one-block item centred on the origin ends up spanning about 0 to 3 blocks.
        poseStack.scale(1.0F, 3.0F, 1.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(45.0F));
        this.itemRenderer.renderStatic(POLE, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                entity.level(), entity.getId());
        poseStack.popPose();
        ItemStack banner = entity.getBannerStack();
        if (!banner.isEmpty()) {
            // Swings the banner ±4° about the X axis, with a period of 2π/0.08 ≈ 78.5 ticks (about
            // four seconds). Partial ticks keep it smooth between ticks.
            float sway = Mth.sin((entity.tickCount + partialTicks) * 0.08F) * 4.0F;
            poseStack.translate(0.0D, 2.2D, 0.0D);
            poseStack.mulPose(Axis.XP.rotationDegrees(sway));
            poseStack.scale(1.6F, 1.6F, 1.6F);
            this.itemRenderer.renderStatic(banner, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                    entity.level(), entity.getId());
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(RecruitmentFlagEntity entity) {
        // The items draw with their own textures through renderStatic; this location only meets
        // the EntityRenderer contract.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
