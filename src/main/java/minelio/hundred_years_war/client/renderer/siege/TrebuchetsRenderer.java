/*
 * Draws the trebuchet as a cart at 1.25 times model size while PACKED or ASSEMBLING, and as the
 * deployed machine at 1.5 times otherwise. Both models enter the culling bounds at the factor each
 * is drawn with, so the box accounts for both forms. getTextureLocation and render test the same
 * two states so the chosen texture and model stay paired.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TrebuchetsModel;
import minelio.hundred_years_war.client.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

public class TrebuchetsRenderer extends SiegeMobRenderer<TrebuchetsEntity, HierarchicalModel<TrebuchetsEntity>> {
    private final TrebuchetsModel trebuchetsModel;
    private final TrebuchetsCartModel trebuchetsCartModel;

    public TrebuchetsRenderer(EntityRendererProvider.Context context) {
        // This instance only fills the model field until the first render replaces it with one of
        // the two models below.
        super(context, new TrebuchetsModel(context.bakeLayer(TrebuchetsModel.LAYER_LOCATION)), 0.5f);
        this.trebuchetsModel = new TrebuchetsModel(context.bakeLayer(TrebuchetsModel.LAYER_LOCATION));
        this.trebuchetsCartModel = new TrebuchetsCartModel(context.bakeLayer(TrebuchetsCartModel.LAYER_LOCATION));
        // 1.5 for the deployed trebuchet and 1.25 for the cart, mirroring the two scales applied
        // in render.
        includeVisualModel(trebuchetsModel, 1.5D);
        includeVisualModel(trebuchetsCartModel, 1.25D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(TrebuchetsEntity animatable) {
        if (animatable.getCurrentState() == TrebuchetsEntity.TrebuchetsState.PACKED || 
            animatable.getCurrentState() == TrebuchetsEntity.TrebuchetsState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(animatable, "trebuchets_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(animatable, "trebuchets.png");
        }
    }

    @Override
    public void render(TrebuchetsEntity animatable, float entityYaw, float partialTick, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int packedLight) {
        // Push once before the branch because each branch scales differently; the pop after
        // delegation undoes whichever scale was used.
        poseStack.pushPose();
        if (animatable.getCurrentState() == TrebuchetsEntity.TrebuchetsState.PACKED || 
            animatable.getCurrentState() == TrebuchetsEntity.TrebuchetsState.ASSEMBLING) {
            // this.model is set before super.render because the superclass draws that field. A
            // packed or assembling trebuchet is drawn as the cart at 1.25.
            this.model = trebuchetsCartModel;
            poseStack.scale(1.25f, 1.25f, 1.25f);
        } else {
            // All other states draw the deployed trebuchet at one and a half times model size.
            this.model = trebuchetsModel;
            poseStack.scale(1.5f, 1.5f, 1.5f);
        }
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
