/*
 * Renders craftsman entities with the shared humanoid renderer: a 0.5 shadow radius, the true
 * flag, the normal and slim layers from CraftsmanModel, and its constructor. The texture is chosen
 * for each entity by resolveCatalogTexture, not from a fixed path.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.CraftsmanModel;
import minelio.hundred_years_war.main.entity.entities.CraftsmanEntity;

public class CraftsmanRenderer extends HywHumanoidRenderer<CraftsmanEntity, CraftsmanModel<CraftsmanEntity>> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "craftsman"), "main");

    public CraftsmanRenderer(EntityRendererProvider.Context context) {
        super(
                context,
                0.5F,
                true,
                CraftsmanModel.LAYER_LOCATION,
                CraftsmanModel.SLIM_LAYER_LOCATION,
                CraftsmanModel::new
        );
    }

    @Override
    public ResourceLocation getTextureLocation(CraftsmanEntity entity) {
        // The texture is taken from the catalog for each entity, so different craftsmen can show
        // different skins.
        return this.resolveCatalogTexture(entity);
    }
}
