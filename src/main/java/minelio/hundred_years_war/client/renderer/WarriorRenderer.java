/*
 * Draws the warrior unit with WarriorModel through the shared HywHumanoidRenderer base, and takes
 * its texture from the base class's catalog lookup rather than from a fixed path.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.WarriorModel;
import minelio.hundred_years_war.main.entity.entities.WarriorEntity;

public class WarriorRenderer extends HywHumanoidRenderer<WarriorEntity, WarriorModel<WarriorEntity>>{

    private static final ResourceLocation WARRIOR = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/warrior.png");

    public WarriorRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, WarriorModel::new);
    }

    @SuppressWarnings("deprecation")
    @Override
    public @NotNull ResourceLocation getTextureLocation(WarriorEntity entity) {
        // The whole texture choice is handed to resolveCatalogTexture in the base class; this
        // method reads no field of the entity itself.
        return this.resolveCatalogTexture(entity);
    }
}
