/*
 * ItemInBackLayer for the skeleton units, whose ribcage is drawn closer to the spine: the slung
 * weapon sits nearer the body.
 */
package minelio.hundred_years_war.client.renderer.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;

public class SkeletonItemInBackLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends ItemInBackLayer<T, M> {
    public SkeletonItemInBackLayer(RenderLayerParent<T, M> parent, ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
    }

    @Override
    protected float backOffset() {
        return 0.16F;
    }
}
