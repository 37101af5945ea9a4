/*
 * Renders bandit matchlock men with the shared humanoid renderer and the false flag, taking the
 * texture from the common bandit skin pool.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditMatchlockManModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMatchlockManEntity;

public class BanditMatchlockManRenderer extends HywHumanoidRenderer<BanditMatchlockManEntity, BanditMatchlockManModel<BanditMatchlockManEntity>> {
    public BanditMatchlockManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditMatchlockManModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditMatchlockManEntity entity) {
        // Index 5 turns into "bandits/bandit/bandit5.png". Because the index is read on each call,
        // a changed skin index shows on the next frame.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
