/*
 * Renders desert raider soldiers with the shared humanoid renderer and DesertRaiderSoldierModel;
 * the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSoldierModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSoldierEntity;

/**
 * Uses the same 0.5F and false base settings as the other desert raiders, with the soldier model
 * bound by the type parameter.
 */
public class DesertRaiderSoldierRenderer extends HywHumanoidRenderer<DesertRaiderSoldierEntity, DesertRaiderSoldierModel<DesertRaiderSoldierEntity>> {
    public DesertRaiderSoldierRenderer(EntityRendererProvider.Context context) {
        // The model is built by the base renderer from this constructor reference, not baked here.
        super(context, 0.5F, false, DesertRaiderSoldierModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderSoldierEntity entity) {
        // The texture is resolved anew on each call, so it follows whatever skin the entity
        // currently carries.
        return this.resolveCatalogTexture(entity);
    }
}
