/*
 * Charging item layer of the bandit cavalry: redraws charge weapons at the hands and couches the
 * lance while charging (see ChargingLanceItemInHandLayer).
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;

import minelio.hundred_years_war.client.models.mounted.BanditCavalryModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCavalryEntity;

class BanditCavalryChargingItemInHandLayer extends ChargingLanceItemInHandLayer<BanditCavalryEntity, BanditCavalryModel<BanditCavalryEntity>> {
    BanditCavalryChargingItemInHandLayer(RenderLayerParent<BanditCavalryEntity, BanditCavalryModel<BanditCavalryEntity>> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
    }
}
