/*
 * Renders priests and the English and French monks with the shared humanoid renderer, baking
 * PriestModel's own normal and slim layers; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.PriestModel;
import minelio.hundred_years_war.main.entity.entities.PriestEntity;

public class PriestRenderer extends HywHumanoidRenderer<PriestEntity, PriestModel<PriestEntity>> {
    public PriestRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, PriestModel.LAYER_LOCATION, PriestModel.SLIM_LAYER_LOCATION, PriestModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(PriestEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
