/*
 * Renders desert raider archers with the shared humanoid renderer: a 0.5 shadow radius, the false
 * flag and the DesertRaiderArcherModel constructor. The texture for each entity is chosen by
 * resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderArcherModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderArcherEntity;

public class DesertRaiderArcherRenderer extends HywHumanoidRenderer<DesertRaiderArcherEntity, DesertRaiderArcherModel<DesertRaiderArcherEntity>> {
    public DesertRaiderArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, DesertRaiderArcherModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderArcherEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
