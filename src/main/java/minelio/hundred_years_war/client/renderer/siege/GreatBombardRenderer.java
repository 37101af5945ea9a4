/*
 * Draws the great bombard as a cart at 1.75 times model size while PACKED or ASSEMBLING, and as
 * the deployed gun at 2.0 times otherwise. Each model enters the culling bounds at the same factor
 * it is drawn with, so the box accounts for both forms. getTextureLocation and render test the
 * same two states, which keeps the chosen texture and model paired.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.client.models.siege.GreatBombardModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.GreatBombardEntity;

public class GreatBombardRenderer extends SiegeMobRenderer<GreatBombardEntity, HierarchicalModel<GreatBombardEntity>> {
    private final GreatBombardModel bombardModel;
    private final GreatBombardCartModel bombardCartModel;

    public GreatBombardRenderer(EntityRendererProvider.Context context) {
        // This instance only fills the model field until the first render assigns one of the two
        // models below.
        super(context, new GreatBombardModel(context.bakeLayer(GreatBombardModel.LAYER_LOCATION)), 0.5f);
        this.bombardModel = new GreatBombardModel(context.bakeLayer(GreatBombardModel.LAYER_LOCATION));
        this.bombardCartModel = new GreatBombardCartModel(context.bakeLayer(GreatBombardCartModel.LAYER_LOCATION));
        // Each factor here mirrors a branch in render: 2.0 for the deployed gun and 1.75 for the
        // cart.
        includeVisualModel(bombardModel, 2.0D);
        includeVisualModel(bombardCartModel, 1.75D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(GreatBombardEntity animatable) {
        if (animatable.getCurrentState() == GreatBombardEntity.BombardState.PACKED ||
            animatable.getCurrentState() == GreatBombardEntity.BombardState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(animatable, "great_bombard_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(animatable, "great_bombard.png");
        }
    }

    @Override
    public void render(GreatBombardEntity animatable, float entityYaw, float partialTick, PoseStack poseStack,
                      MultiBufferSource bufferSource, int packedLight) {
        // One push covers both branches because each branch scales differently; the single pop
        // after delegation undoes whichever scale was applied.
        poseStack.pushPose();
        if (animatable.getCurrentState() == GreatBombardEntity.BombardState.PACKED ||
            animatable.getCurrentState() == GreatBombardEntity.BombardState.ASSEMBLING) {
            // The model is swapped before super.render, since the superclass draws this.model. A
            // PACKED entity therefore draws the cart at 1.75.
            this.model = bombardCartModel;
            poseStack.scale(1.75f, 1.75f, 1.75f);
        } else {
            // Any state other than PACKED or ASSEMBLING draws the deployed gun at double size.
            this.model = bombardModel;
            poseStack.scale(2.0f, 2.0f, 2.0f);
        }
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
