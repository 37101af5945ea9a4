/*
 * Renders desert raider handgonne men with the shared humanoid renderer and
 * DesertRaiderHandgonneManModel; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderHandgonneManModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHandgonneManEntity;

/**
 * Uses the same base settings as the other desert raiders: 0.5F, false, and its own model; a
 * matching model class is bound through the second type parameter.
 */
public class DesertRaiderHandgonneManRenderer extends HywHumanoidRenderer<DesertRaiderHandgonneManEntity, DesertRaiderHandgonneManModel<DesertRaiderHandgonneManEntity>> {
    public DesertRaiderHandgonneManRenderer(EntityRendererProvider.Context context) {
        // The model is created by the base renderer through DesertRaiderHandgonneManModel::new, so
        // swapping the model only means changing this reference and the type parameter.
        super(context, 0.5F, false, DesertRaiderHandgonneManModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderHandgonneManEntity entity) {
        // The texture is resolved per call from the entity, so it follows the entity's current
        // skin.
        return this.resolveCatalogTexture(entity);
    }
}
