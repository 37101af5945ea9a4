/*
 * Draws the ribauldequin (volley gun), drawn at its model's own size, with a per-entity texture from the skin resolver. The culling bounds are
 * registered at scale 1.0 to match the unscaled drawing.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.RibauldequinModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.RibauldequinEntity;

public class RibauldequinRenderer extends SiegeMobRenderer<RibauldequinEntity, RibauldequinModel> {

    public RibauldequinRenderer(EntityRendererProvider.Context context) {
        super(context, new RibauldequinModel(context.bakeLayer(RibauldequinModel.LAYER_LOCATION)), 0.5f);
        includeVisualModel(model, 1.0D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(RibauldequinEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "ribauldequin.png");
    }
}
