/*
 * Renders bandit soldiers through the shared humanoid renderer with the BanditSoldierModel factory
 * and the false flag.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditSoldierModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEntity;

/**
 * Renderer for BanditSoldierEntity.
 * Uses the bandit texture pool, picked by the entity's current skin index.
 */
public class BanditSoldierRenderer extends HywHumanoidRenderer<BanditSoldierEntity, BanditSoldierModel<BanditSoldierEntity>> {
    public BanditSoldierRenderer(EntityRendererProvider.Context context) {
        // The 0.5F and false values are the same ones every skin-pool bandit renderer passes to
        // the base.
        super(context, 0.5F, false, BanditSoldierModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditSoldierEntity entity) {
        // Skin index 1 gives "bandits/bandit/bandit1.png". The index is read on every call and
        // passed to the resolver together with the entity.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
