/*
 * Renders the mounted lancer rider through HywHumanoidRenderer. It layers the stock held-item
 * renderer and then MountedLancerChargingItemInHandLayer to redraw charge weapons in their charge
 * pose. The texture comes from the base renderer's resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;

public class MountedLancerRiderRenderer extends HywHumanoidRenderer<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> {

    public MountedLancerRiderRenderer(EntityRendererProvider.Context context) {
        // The model comes in as a constructor reference, typed to this entity.
        super(context, 0.5F, true, MountedLancerRiderModel::new);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        // 冲锋持矛层放在 ItemInHandLayer 之后，使用最终的手部位姿覆盖渲染物品
        this.addLayer(new MountedLancerChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(MountedLancerRiderEntity entity) {
        // The texture choice rests wholly on resolveCatalogTexture.
        return resolveCatalogTexture(entity);
    }
}
