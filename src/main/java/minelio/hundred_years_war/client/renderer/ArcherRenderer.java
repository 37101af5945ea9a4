/*
 * Renders archer units with the shared humanoid renderer, building the model from ArcherModel::new
 * and passing true as the flag. The texture comes from the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.ArcherModel;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;

public class ArcherRenderer extends HywHumanoidRenderer<ArcherEntity, ArcherModel<ArcherEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/archer.png");

    public ArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, ArcherModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(ArcherEntity entity) {
        // The texture is resolved for each entity, on every call, by the inherited catalog lookup.
        return resolveCatalogTexture(entity);
    }
}
