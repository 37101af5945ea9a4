/*
 * Renders desert raider commanders with the shared humanoid renderer and
 * DesertRaiderCommanderModel; the texture (desert_raider/commander) comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderCommanderModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCommanderEntity;

public class DesertRaiderCommanderRenderer extends HywHumanoidRenderer<DesertRaiderCommanderEntity, DesertRaiderCommanderModel<DesertRaiderCommanderEntity>> {
    public DesertRaiderCommanderRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, DesertRaiderCommanderModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderCommanderEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
