/*
 * Renders the light lancer rider with the same MountedLancerRiderModel as the other lancer rider,
 * typed to MountedLightLancerRiderEntity. It layers the stock held-item renderer before
 * MountedLightLancerChargingItemInHandLayer, and the texture comes from resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;

public class MountedLightLancerRiderRenderer extends HywHumanoidRenderer<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> {

    public MountedLightLancerRiderRenderer(EntityRendererProvider.Context context) {
        // MountedLancerRiderModel::new is reused here, with its type parameter set to the light
        // rider entity.
        super(context, 0.5F, true, MountedLancerRiderModel::new);
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        // 冲锋持矛层放在 ItemInHandLayer 之后，使用最终的手部位姿覆盖渲染物品
        this.addLayer(new MountedLightLancerChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull

    public ResourceLocation getTextureLocation(MountedLightLancerRiderEntity entity) {
        // The texture choice is delegated entirely to resolveCatalogTexture.
        return resolveCatalogTexture(entity);
    }
}
