/*
 * Renders desert raider crossbowmen with the shared humanoid renderer and
 * DesertRaiderCrossbowmanModel; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderCrossbowmanModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCrossbowmanEntity;

/**
 * Passes 0.5F and false to the shared humanoid renderer, as every desert raider renderer here
 * does; the farmer and fisher renderers differ only in passing true.
 */
public class DesertRaiderCrossbowmanRenderer extends HywHumanoidRenderer<DesertRaiderCrossbowmanEntity, DesertRaiderCrossbowmanModel<DesertRaiderCrossbowmanEntity>> {
    public DesertRaiderCrossbowmanRenderer(EntityRendererProvider.Context context) {
        // The constructor reference lets the base renderer build the crossbowman model itself, so
        // no model is baked here.
        super(context, 0.5F, false, DesertRaiderCrossbowmanModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderCrossbowmanEntity entity) {
        // The texture is worked out again on every call, so a skin change on the entity shows on
        // the next frame.
        return this.resolveCatalogTexture(entity);
    }
}
