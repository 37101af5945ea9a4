/*
 * Renders desert raider camel archers with the shared humanoid renderer: a 0.5 shadow radius, the
 * false flag and the DesertRaiderCamelArcherModel constructor. The texture for each entity is
 * chosen by resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderCamelArcherModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelArcherEntity;

public class DesertRaiderCamelArcherRenderer extends HywHumanoidRenderer<DesertRaiderCamelArcherEntity, DesertRaiderCamelArcherModel<DesertRaiderCamelArcherEntity>> {
    public DesertRaiderCamelArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, DesertRaiderCamelArcherModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderCamelArcherEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
