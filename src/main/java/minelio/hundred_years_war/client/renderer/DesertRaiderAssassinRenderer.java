/*
 * Renders desert raider assassins with the shared humanoid renderer: a 0.5 shadow radius, the
 * false flag and the DesertRaiderAssassinModel constructor. The texture is chosen for each entity
 * by resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderAssassinModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinEntity;

public class DesertRaiderAssassinRenderer extends HywHumanoidRenderer<DesertRaiderAssassinEntity, DesertRaiderAssassinModel<DesertRaiderAssassinEntity>> {
    public DesertRaiderAssassinRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, DesertRaiderAssassinModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderAssassinEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
