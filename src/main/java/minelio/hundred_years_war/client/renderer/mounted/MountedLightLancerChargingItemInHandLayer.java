/*
 * Charging item layer of the light lancer riders (and the English and French light cavalry): redraws charge weapons at the hands and couches the
 * lance while charging (see ChargingLanceItemInHandLayer).
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;

import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLightLancerRiderEntity;

class MountedLightLancerChargingItemInHandLayer extends ChargingLanceItemInHandLayer<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> {
    MountedLightLancerChargingItemInHandLayer(RenderLayerParent<MountedLightLancerRiderEntity, MountedLancerRiderModel<MountedLightLancerRiderEntity>> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
    }
}
