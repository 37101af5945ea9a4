/*
 * Renders bandit crossbowmen with the shared humanoid renderer and the false flag. It uses the
 * same bandit skin pool as the bandit archer and soldier.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditCrossbowmanModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCrossbowmanEntity;

public class BanditCrossbowmanRenderer extends HywHumanoidRenderer<BanditCrossbowmanEntity, BanditCrossbowmanModel<BanditCrossbowmanEntity>> {
    public BanditCrossbowmanRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditCrossbowmanModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditCrossbowmanEntity entity) {
        // The path ends in the skin index, so index 1 yields "bandits/bandit/bandit1.png". The
        // resolver receives both that path and the entity.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
