/*
 * Renders crossbowman entities with the shared humanoid renderer: a 0.5 shadow radius, the true
 * flag and the CrossbowmanModel constructor. The texture each entity shows is chosen by
 * resolveCatalogTexture, not by the TEXTURE constant.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.CrossbowmanModel;
import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;

public class CrossbowmanRenderer extends HywHumanoidRenderer<CrossbowmanEntity, CrossbowmanModel<CrossbowmanEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/crossbowman.png");

    public CrossbowmanRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, CrossbowmanModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(CrossbowmanEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
