/*
 * Renders desert raider shieldmen with the shared humanoid renderer and
 * DesertRaiderShieldmanModel; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderShieldmanModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderShieldmanEntity;

/**
 * Like the other desert raiders, it passes 0.5F and false to the shared humanoid renderer and
 * binds its own model through the type parameter.
 */
public class DesertRaiderShieldmanRenderer extends HywHumanoidRenderer<DesertRaiderShieldmanEntity, DesertRaiderShieldmanModel<DesertRaiderShieldmanEntity>> {
    public DesertRaiderShieldmanRenderer(EntityRendererProvider.Context context) {
        // The base builds the shieldman model through this constructor reference, so nothing is
        // baked in this class.
        super(context, 0.5F, false, DesertRaiderShieldmanModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderShieldmanEntity entity) {
        // The texture is resolved per call, so it tracks the entity's current skin.
        return this.resolveCatalogTexture(entity);
    }
}
