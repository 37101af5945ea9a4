/*
 * Renders desert raider warriors with the shared humanoid renderer and DesertRaiderWarriorModel;
 * the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderWarriorModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderWarriorEntity;

/**
 * Shares the desert raider settings of 0.5F and false, and differs from the others only in model
 * type.
 */
public class DesertRaiderWarriorRenderer extends HywHumanoidRenderer<DesertRaiderWarriorEntity, DesertRaiderWarriorModel<DesertRaiderWarriorEntity>> {
    public DesertRaiderWarriorRenderer(EntityRendererProvider.Context context) {
        // The warrior model is created by the base renderer through this constructor reference.
        super(context, 0.5F, false, DesertRaiderWarriorModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderWarriorEntity entity) {
        // The texture is resolved on every call, so the entity's current skin is used each frame.
        return this.resolveCatalogTexture(entity);
    }
}
