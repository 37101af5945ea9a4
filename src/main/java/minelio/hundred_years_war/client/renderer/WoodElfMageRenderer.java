/*
 * Draws the wood elf mage by giving AbstractIronMageRenderer the mage model's normal and slim
 * layer locations and its constructor; all drawing logic lives in that base class.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.WoodElfMageModel;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfMageEntity;

public class WoodElfMageRenderer extends AbstractIronMageRenderer<WoodElfMageEntity, WoodElfMageModel> {

    public WoodElfMageRenderer(EntityRendererProvider.Context context) {
        super(context, WoodElfMageModel.LAYER_LOCATION, WoodElfMageModel.SLIM_LAYER_LOCATION, WoodElfMageModel::new);
    }
}
