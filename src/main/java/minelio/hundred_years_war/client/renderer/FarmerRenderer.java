/*
 * Renders farmers with the shared humanoid renderer and FarmerModel; the texture
 * (mercenary/farmer) comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.FarmerModel;
import minelio.hundred_years_war.main.entity.entities.FarmerEntity;

public class FarmerRenderer extends HywHumanoidRenderer<FarmerEntity, FarmerModel<FarmerEntity>> {
    public FarmerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, FarmerModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(FarmerEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
