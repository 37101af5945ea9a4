/*
 * Renders fishers with the shared humanoid renderer and FisherModel; the texture
 * (mercenary/fisher) comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.FisherModel;
import minelio.hundred_years_war.main.entity.entities.FisherEntity;

public class FisherRenderer extends HywHumanoidRenderer<FisherEntity, FisherModel<FisherEntity>> {
    public FisherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, FisherModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(FisherEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
