/*
 * Renders porter entities through the shared humanoid base with the TransportWorkerModel
 * constructor, and the base's resolveCatalogTexture chooses each porter's texture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TransportWorkerModel;
import minelio.hundred_years_war.main.entity.entities.PorterEntity;

public class TransportWorkerRenderer extends HywHumanoidRenderer<PorterEntity, TransportWorkerModel<PorterEntity>> {
    public TransportWorkerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, TransportWorkerModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(PorterEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
