/*
 * Renders the kingdom, English and French siege engineers with the shared humanoid renderer and
 * SiegeEngineerModel (operating and spyglass poses); the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.SiegeEngineerModel;
import minelio.hundred_years_war.main.entity.entities.SiegeEngineerEntity;

public class SiegeEngineerRenderer extends HywHumanoidRenderer<SiegeEngineerEntity, SiegeEngineerModel<SiegeEngineerEntity>> {
    public SiegeEngineerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, SiegeEngineerModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(SiegeEngineerEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
