/*
 * Draws the bombard in one of two forms. While the entity's state is PACKED or ASSEMBLING it uses
 * the cart model and cart texture, and otherwise the deployed bombard model and texture. Both
 * models go into the culling bounds at scale 1.0, and render applies no pose-stack scaling, so
 * either form is culled at its drawn size. getTextureLocation and render test the same two states
 * and must stay in agreement, or a model is drawn with the other form's texture.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.BombardCartModel;
import minelio.hundred_years_war.client.models.siege.BombardModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.BombardEntity;

public class BombardRenderer extends SiegeMobRenderer<BombardEntity, HierarchicalModel<BombardEntity>> {
    private final BombardModel bombardModel;
    private final BombardCartModel bombardCartModel;

    public BombardRenderer(EntityRendererProvider.Context context) {
        // The model passed to the superclass only fills the model field until the first render,
        // which replaces it with one of the two models built below.
        super(context, new BombardModel(context.bakeLayer(BombardModel.LAYER_LOCATION)), 0.5f);
        this.bombardModel = new BombardModel(context.bakeLayer(BombardModel.LAYER_LOCATION));
        this.bombardCartModel = new BombardCartModel(context.bakeLayer(BombardCartModel.LAYER_LOCATION));
        includeVisualModel(bombardModel, 1.0D);
        includeVisualModel(bombardCartModel, 1.0D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BombardEntity animatable) {
        // PACKED and ASSEMBLING both show the cart; every other state shows the deployed gun.
        if (animatable.getCurrentState() == BombardEntity.BombardState.PACKED || 
            animatable.getCurrentState() == BombardEntity.BombardState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(animatable, "bombard_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(animatable, "bombard.png");
        }
    }

    @Override
    public void render(BombardEntity animatable, float entityYaw, float partialTick, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int packedLight) {
        // The active model is swapped on the renderer itself before delegating, because the
        // superclass draws whatever this.model holds. The choice stays in place until the next
        // render call.
        if (animatable.getCurrentState() == BombardEntity.BombardState.PACKED || 
            animatable.getCurrentState() == BombardEntity.BombardState.ASSEMBLING) {
            this.model = bombardCartModel;
        } else {
            this.model = bombardModel;
        }
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
