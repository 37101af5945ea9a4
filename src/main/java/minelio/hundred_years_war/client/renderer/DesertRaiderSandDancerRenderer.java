/*
 * Renders desert raider sand dancers with the shared humanoid renderer and
 * DesertRaiderSandDancerModel; the texture (desert_raider/dancer) comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSandDancerModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;

public class DesertRaiderSandDancerRenderer extends HywHumanoidRenderer<DesertRaiderSandDancerEntity, DesertRaiderSandDancerModel<DesertRaiderSandDancerEntity>> {
    public DesertRaiderSandDancerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, DesertRaiderSandDancerModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderSandDancerEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
