/*
 * Draws the mangonel in two forms. While the state is PACKED or ASSEMBLING it draws the cart model
 * with the cart texture at model size, and otherwise the deployed mangonel at 1.25 times. Both
 * models enter the culling bounds at the factor each is drawn with, so the box accounts for either
 * form. getTextureLocation and render test the same pair of states and must be changed together.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.client.models.siege.MangonelsModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;

public class MangonelsRenderer extends SiegeMobRenderer<MangonelsEntity, HierarchicalModel<MangonelsEntity>> {
    private final MangonelsModel mangonelsModel;
    private final MangonelsCartModel mangonelsCartModel;

    public MangonelsRenderer(EntityRendererProvider.Context context) {
        // This instance fills the model field only until render first replaces it with one of the
        // two models below.
        super(context, new MangonelsModel(context.bakeLayer(MangonelsModel.LAYER_LOCATION)), 0.5f);
        this.mangonelsModel = new MangonelsModel(context.bakeLayer(MangonelsModel.LAYER_LOCATION));
        this.mangonelsCartModel = new MangonelsCartModel(context.bakeLayer(MangonelsCartModel.LAYER_LOCATION));
        // 1.25 for the deployed model and 1.0 for the cart, matching the two branches in render.
        includeVisualModel(mangonelsModel, 1.25D);
        includeVisualModel(mangonelsCartModel, 1.0D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(MangonelsEntity animatable) {
        if (animatable.getCurrentState() == MangonelsEntity.MangonelsState.PACKED || 
            animatable.getCurrentState() == MangonelsEntity.MangonelsState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(animatable, "mangonels_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(animatable, "mangonels.png");
        }
    }

    @Override
    public void render(MangonelsEntity animatable, float entityYaw, float partialTick, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int packedLight) {
        // A single push before the branch lets each branch apply its own scale, and the pop after
        // delegation undoes it.
        poseStack.pushPose();
        if (animatable.getCurrentState() == MangonelsEntity.MangonelsState.PACKED || 
            animatable.getCurrentState() == MangonelsEntity.MangonelsState.ASSEMBLING) {
            // Swapping this.model before super.render selects what the superclass draws. The cart
            // is drawn at 1.0, which leaves it at model size.
            this.model = mangonelsCartModel;
            poseStack.scale(1.0f, 1.0f, 1.0f);
        } else {
            // Every state other than PACKED or ASSEMBLING shows the deployed mangonel, enlarged by
            // a quarter.
            this.model = mangonelsModel;
            poseStack.scale(1.25f, 1.25f, 1.25f);
        }
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
