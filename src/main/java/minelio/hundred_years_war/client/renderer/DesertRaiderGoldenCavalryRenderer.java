/*
 * Renders the desert raider golden cavalry, a lance rider, with the shared humanoid renderer and
 * MountedLancerRiderModel; charge weapons are redrawn and couched while charging by the shared
 * charging lance layer. The texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.renderer.mounted.ChargingLanceItemInHandLayer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderGoldenCavalryEntity;

public class DesertRaiderGoldenCavalryRenderer extends HywHumanoidRenderer<DesertRaiderGoldenCavalryEntity, MountedLancerRiderModel<DesertRaiderGoldenCavalryEntity>> {
    public DesertRaiderGoldenCavalryRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, MountedLancerRiderModel::new);
        this.addLayer(new ChargingLanceItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderGoldenCavalryEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
