/*
 * Renders bandit mages through the mage base renderer, which receives the wide and slim layer
 * locations and the BanditMageModel factory. The layers, spell helper and texture all come from
 * the base.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.BanditMageModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMageEntity;

public class BanditMageRenderer extends AbstractIronMageRenderer<BanditMageEntity, BanditMageModel> {
    public BanditMageRenderer(EntityRendererProvider.Context context) {
        super(context, BanditMageModel.LAYER_LOCATION, BanditMageModel.SLIM_LAYER_LOCATION, BanditMageModel::new);
    }
}
