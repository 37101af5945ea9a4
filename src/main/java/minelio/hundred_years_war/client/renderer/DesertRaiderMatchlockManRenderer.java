/*
 * Renders desert raider matchlock men with the shared humanoid renderer and
 * DesertRaiderMatchlockManModel; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderMatchlockManModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderMatchlockManEntity;

/**
 * Shares the base renderer's 0.5F and false settings with the other desert raiders; only the model
 * type differs.
 */
public class DesertRaiderMatchlockManRenderer extends HywHumanoidRenderer<DesertRaiderMatchlockManEntity, DesertRaiderMatchlockManModel<DesertRaiderMatchlockManEntity>> {
    public DesertRaiderMatchlockManRenderer(EntityRendererProvider.Context context) {
        // The model is handed over as a constructor reference and built by the base renderer, so
        // it must keep a constructor of the shape the base expects.
        super(context, 0.5F, false, DesertRaiderMatchlockManModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderMatchlockManEntity entity) {
        // The texture is asked for on every call, so a different skin on the entity shows on the
        // next frame without reloading.
        return this.resolveCatalogTexture(entity);
    }
}
