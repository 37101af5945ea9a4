/*
 * Draws the springald, drawn at its model's own size, with a per-entity texture from the skin resolver. The culling bounds are
 * registered at scale 1.0 to match the unscaled drawing.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.SpringaldModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.SpringaldEntity;

public class SpringaldRenderer extends SiegeMobRenderer<SpringaldEntity, SpringaldModel> {

    public SpringaldRenderer(EntityRendererProvider.Context context) {
        super(context, new SpringaldModel(context.bakeLayer(SpringaldModel.LAYER_LOCATION)), 0.5f);
        includeVisualModel(model, 1.0D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(SpringaldEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "springald.png");
    }
}
