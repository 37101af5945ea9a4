/*
 * Charging item layer of the skeleton light cavalry: redraws charge weapons at the hands and couches the
 * lance while charging (see ChargingLanceItemInHandLayer).
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonLightCavalryEntity;

class SkeletonLancerChargingItemInHandLayer extends ChargingLanceItemInHandLayer<HywSkeletonLightCavalryEntity, HywSkeletonModel<HywSkeletonLightCavalryEntity>> {
    SkeletonLancerChargingItemInHandLayer(RenderLayerParent<HywSkeletonLightCavalryEntity, HywSkeletonModel<HywSkeletonLightCavalryEntity>> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
    }
}
