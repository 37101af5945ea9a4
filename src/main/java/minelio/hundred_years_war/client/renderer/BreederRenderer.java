/*
 * Renders breeder units with the shared humanoid renderer and the BreederModel factory. Like the
 * archer and mage families, it passes true as the flag.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BreederModel;
import minelio.hundred_years_war.main.entity.entities.BreederEntity;

public class BreederRenderer extends HywHumanoidRenderer<BreederEntity, BreederModel<BreederEntity>> {
    public BreederRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, BreederModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BreederEntity entity) {
        // The texture is looked up for each entity through the inherited catalog lookup, not from
        // a fixed path.
        return resolveCatalogTexture(entity);
    }
}
