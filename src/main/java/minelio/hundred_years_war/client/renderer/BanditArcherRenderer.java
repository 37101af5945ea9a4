/*
 * Renders bandit archers with the shared humanoid renderer. It passes false as the flag, where
 * catalog-textured units pass true, and picks its texture from the shared bandit skin pool.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditArcherModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditArcherEntity;

public class BanditArcherRenderer extends HywHumanoidRenderer<BanditArcherEntity, BanditArcherModel<BanditArcherEntity>> {
    public BanditArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditArcherModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditArcherEntity entity) {
        // The path is rebuilt on each call from the entity's skin index, so index 2 gives
        // "bandits/bandit/bandit2.png". The resolver receives both the entity and that path.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
