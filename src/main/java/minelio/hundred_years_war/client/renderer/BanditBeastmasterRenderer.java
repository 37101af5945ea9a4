/*
 * Renders the bandit beast master with the shared humanoid renderer and the false flag, always
 * naming a single texture path.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditBeastmasterModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastmasterEntity;

public class BanditBeastmasterRenderer extends HywHumanoidRenderer<BanditBeastmasterEntity, BanditBeastmasterModel<BanditBeastmasterEntity>> {
    public BanditBeastmasterRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditBeastmasterModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditBeastmasterEntity entity) {
        // Unlike most of the other bandits, this path has no skin index. Every beast master hands
        // the resolver the same "bandit_beast_master1.png" from its own folder.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_beast_master/bandit_beast_master1.png");
    }
}
