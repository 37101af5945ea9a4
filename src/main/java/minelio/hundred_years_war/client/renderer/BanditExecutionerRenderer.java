/*
 * Renders bandit executioners through the shared humanoid renderer, with the false flag and the
 * BanditExecutionerModel factory.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditExecutionerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;

/**
 * Renderer for BanditExecutionerEntity.
 * Uses the bandit_elite texture pool, picked by the entity's current skin index.
 */
public class BanditExecutionerRenderer extends HywHumanoidRenderer<BanditExecutionerEntity, BanditExecutionerModel<BanditExecutionerEntity>> {
    public BanditExecutionerRenderer(EntityRendererProvider.Context context) {
        // The 0.5F and false arguments match the other skin-pool bandits, so only the model
        // factory differs from them.
        super(context, 0.5F, false, BanditExecutionerModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditExecutionerEntity entity) {
        // Skin index 4 builds "bandits/bandit_elite/bandit_elite4.png", which goes to the resolver
        // together with the entity. The raider renderer builds the same path.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_elite/bandit_elite" + entity.getCurrentSkinIndex() + ".png");
    }
}
