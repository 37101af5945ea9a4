/*
 * Renders desert raider spear men with the shared humanoid renderer and
 * DesertRaiderSpearManModel; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSpearManModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSpearManEntity;

public class DesertRaiderSpearManRenderer extends HywHumanoidRenderer<DesertRaiderSpearManEntity, DesertRaiderSpearManModel<DesertRaiderSpearManEntity>> {
    public DesertRaiderSpearManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, DesertRaiderSpearManModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderSpearManEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
