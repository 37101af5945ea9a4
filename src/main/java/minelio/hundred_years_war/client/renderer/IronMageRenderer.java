/*
 * Renders the Iron's Spells mage through the mage base renderer with IronMageModel's wide and slim
 * layers; the spell layers, spell helper and catalog texture all come from the base.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.IronMageModel;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

public class IronMageRenderer extends AbstractIronMageRenderer<IronMageEntity, IronMageModel> {
    public IronMageRenderer(EntityRendererProvider.Context context) {
        super(context, IronMageModel.LAYER_LOCATION, IronMageModel.SLIM_LAYER_LOCATION, IronMageModel::new);
    }
}
