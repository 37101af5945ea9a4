/*
 * Renders elite bandit soldiers with the shared humanoid renderer and EliteBanditSoldierModel.
 * Like the other elite bandits, the texture is the bandit_elite skin of the entity's skin index,
 * passed through the skin resolver.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.EliteBanditSoldierModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEliteEntity;

public class EliteBanditSoldierRenderer extends HywHumanoidRenderer<BanditSoldierEliteEntity, EliteBanditSoldierModel<BanditSoldierEliteEntity>> {
    public EliteBanditSoldierRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, EliteBanditSoldierModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(BanditSoldierEliteEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_elite/bandit_elite" + entity.getCurrentSkinIndex() + ".png");
    }
}
