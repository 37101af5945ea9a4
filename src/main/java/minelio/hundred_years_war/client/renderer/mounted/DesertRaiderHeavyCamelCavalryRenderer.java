/*
 * Renders the heavy camel cavalry through HywHumanoidRenderer, with the stock held-item layer
 * followed by DesertRaiderHeavyCamelCavalryChargingItemInHandLayer. The texture comes from the
 * base renderer's resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.DesertRaiderHeavyCamelCavalryModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHeavyCamelCavalryEntity;

public class DesertRaiderHeavyCamelCavalryRenderer extends HywHumanoidRenderer<DesertRaiderHeavyCamelCavalryEntity, DesertRaiderHeavyCamelCavalryModel<DesertRaiderHeavyCamelCavalryEntity>> {

    public DesertRaiderHeavyCamelCavalryRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, DesertRaiderHeavyCamelCavalryModel::new);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        // Added after the stock layer so it draws last, placing the charging weapon over the
        // normal held item using the hand pose the model ends with.
        this.addLayer(new DesertRaiderHeavyCamelCavalryChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderHeavyCamelCavalryEntity entity) {
        // The texture choice rests wholly on resolveCatalogTexture.
        return resolveCatalogTexture(entity);
    }
}
