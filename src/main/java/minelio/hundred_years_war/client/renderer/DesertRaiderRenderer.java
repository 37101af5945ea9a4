/*
 * Renders the plain desert raider with the shared humanoid renderer and DesertRaiderModel; the
 * texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderEntity;

public class DesertRaiderRenderer extends HywHumanoidRenderer<DesertRaiderEntity, DesertRaiderModel<DesertRaiderEntity>> {
    public DesertRaiderRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, DesertRaiderModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
