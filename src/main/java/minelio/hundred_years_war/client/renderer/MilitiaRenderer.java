/*
 * Renders militia with the shared humanoid renderer and MilitiaModel; the texture comes from the
 * skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.MilitiaModel;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;

public class MilitiaRenderer extends HywHumanoidRenderer<MilitiaEntity, MilitiaModel<MilitiaEntity>> {
    public MilitiaRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, MilitiaModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(MilitiaEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
