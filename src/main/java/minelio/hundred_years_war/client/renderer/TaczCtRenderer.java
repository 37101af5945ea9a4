/*
 * Renders TaczCt entities through the shared humanoid base. It passes both the normal and slim
 * layer locations of TaczCtModel, and the base picks the texture per entity.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczCtModel;
import minelio.hundred_years_war.main.entity.entities.TaczCtEntity;

public class TaczCtRenderer extends HywHumanoidRenderer<TaczCtEntity, TaczCtModel> {
    public TaczCtRenderer(EntityRendererProvider.Context context) {
        super(context,
                0.5F,
                true,
                TaczCtModel.LAYER_LOCATION,
                TaczCtModel.SLIM_LAYER_LOCATION,
                TaczCtModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(TaczCtEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
