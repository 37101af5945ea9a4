/*
 * Renders TaczT entities through the shared humanoid base. It supplies both the normal and slim
 * TaczTModel layers, and the base chooses the texture per entity.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczTModel;
import minelio.hundred_years_war.main.entity.entities.TaczTEntity;

public class TaczTRenderer extends HywHumanoidRenderer<TaczTEntity, TaczTModel> {
    public TaczTRenderer(EntityRendererProvider.Context context) {
        super(context,
                0.5F,
                true,
                TaczTModel.LAYER_LOCATION,
                TaczTModel.SLIM_LAYER_LOCATION,
                TaczTModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(TaczTEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
