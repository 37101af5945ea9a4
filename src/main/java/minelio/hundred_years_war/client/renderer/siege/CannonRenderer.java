/*
 * Draws the cannon at its model's own size, with a per-entity texture from the skin resolver.
 * There is no render override, so the culling bounds are registered at scale 1.0 to match the
 * unscaled drawing.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.CannonModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;

public class CannonRenderer extends SiegeMobRenderer<CannonEntity, CannonModel> {

    public CannonRenderer(EntityRendererProvider.Context context) {
        super(context, new CannonModel(context.bakeLayer(CannonModel.LAYER_LOCATION)), 0.5f);
        includeVisualModel(model, 1.0D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(CannonEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "cannon.png");
    }

}
