/*
 * Renders bandit handgonne men with the shared humanoid renderer and the false flag, choosing a
 * texture from the common bandit skin pool.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditHandgonneManModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditHandgonneManEntity;

public class BanditHandgonneManRenderer extends HywHumanoidRenderer<BanditHandgonneManEntity, BanditHandgonneManModel<BanditHandgonneManEntity>> {
    public BanditHandgonneManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, BanditHandgonneManModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditHandgonneManEntity entity) {
        // The path is recomputed on every call from the skin index; for example, index 3 gives
        // "bandits/bandit/bandit3.png". It is passed to the resolver together with the entity.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
