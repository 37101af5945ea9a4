/*
 * Renders spear men through the shared humanoid base and adds an item-in-hand layer, so whatever
 * the entity holds is drawn with it.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;

public class SpearManRenderer extends HywHumanoidRenderer<SpearManEntity, SpearManModel<SpearManEntity>> {
    public SpearManRenderer(EntityRendererProvider.Context context) {
        super(context,
                0.5F,
                true,
                SpearManModel::new);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(SpearManEntity entity) {
        // The texture is chosen per entity by the base class's resolveCatalogTexture, not fixed
        // per renderer.
        return resolveCatalogTexture(entity);
    }
}
