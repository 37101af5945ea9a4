/*
 * Renders TaczMercenary entities through the shared humanoid base. It supplies both the regular
 * and slim model layers, and the base resolves a texture for each entity instance.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczMercenaryModel;
import minelio.hundred_years_war.main.entity.entities.TaczMercenaryEntity;

public class TaczMercenaryRenderer extends HywHumanoidRenderer<TaczMercenaryEntity, TaczMercenaryModel> {
    public TaczMercenaryRenderer(EntityRendererProvider.Context context) {
        super(context,
                0.5F,
                true,
                TaczMercenaryModel.LAYER_LOCATION,
                TaczMercenaryModel.SLIM_LAYER_LOCATION,
                TaczMercenaryModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(TaczMercenaryEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
