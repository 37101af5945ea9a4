/*
 * Renders the desert raider camel lancer through HywHumanoidRenderer. It adds the stock held-item
 * layer and then DesertRaiderCamelLancerChargingItemInHandLayer, which redraws charge weapons in
 * the charging pose. The texture comes from the base renderer's resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.DesertRaiderCamelLancerModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelLancerEntity;

public class DesertRaiderCamelLancerRenderer extends HywHumanoidRenderer<DesertRaiderCamelLancerEntity, DesertRaiderCamelLancerModel<DesertRaiderCamelLancerEntity>> {

    public DesertRaiderCamelLancerRenderer(EntityRendererProvider.Context context) {
        // The model is handed over as a constructor reference, not as a ready instance.
        super(context, 0.5F, true, DesertRaiderCamelLancerModel::new);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        // 冲锋持矛层放在 ItemInHandLayer 之后，确保使用模型最终手部位姿渲染冲锋物品
        this.addLayer(new DesertRaiderCamelLancerChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderCamelLancerEntity entity) {
        // No path is built here; the texture choice rests wholly on resolveCatalogTexture for this
        // entity.
        return resolveCatalogTexture(entity);
    }
}
