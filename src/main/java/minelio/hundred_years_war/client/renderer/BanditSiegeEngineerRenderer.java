/*
 * Renders bandit siege engineers with the shared humanoid renderer and the false flag, drawing the
 * texture from the common bandit skin pool.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditSiegeEngineerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSiegeEngineerEntity;

public class BanditSiegeEngineerRenderer extends HywHumanoidRenderer<BanditSiegeEngineerEntity, BanditSiegeEngineerModel<BanditSiegeEngineerEntity>> {
    public BanditSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditSiegeEngineerModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditSiegeEngineerEntity entity) {
        // The skin index is appended as it is, so index 2 builds "bandits/bandit/bandit2.png". The
        // resolver gets that path together with the entity.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
