/*
 * Renders bandit demolitionists with the shared humanoid renderer and the false flag. An extra
 * barrel layer is added, and one fixed texture path is used.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditDemolitionistModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.client.renderer.layers.BanditDemolitionistBarrelLayer;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;

public class BanditDemolitionistRenderer extends HywHumanoidRenderer<BanditDemolitionistEntity, BanditDemolitionistModel<BanditDemolitionistEntity>> {
    public BanditDemolitionistRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditDemolitionistModel::new);
        // The layer can only be added once the base constructor has run. It is given the context's
        // item renderer along with this renderer.
        this.addLayer(new BanditDemolitionistBarrelLayer(this, context.getItemRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditDemolitionistEntity entity) {
        // No skin index is used here, so every demolitionist resolves from the same single path.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_demolitionist/bandit_demolitionist1.png");
    }
}
