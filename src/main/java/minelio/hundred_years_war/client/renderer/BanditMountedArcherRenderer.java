/*
 * Renders bandit mounted archers with the shared humanoid renderer and the false flag, choosing
 * the texture from the common bandit skin pool.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditMountedArcherModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMountedArcherEntity;

public class BanditMountedArcherRenderer extends HywHumanoidRenderer<BanditMountedArcherEntity, BanditMountedArcherModel<BanditMountedArcherEntity>> {
    public BanditMountedArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditMountedArcherModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditMountedArcherEntity entity) {
        // The path ends in the skin index; for example, index 1 gives
        // "bandits/bandit/bandit1.png". That path is handed to the resolver together with the
        // entity.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
