/*
 * Renders bandit knife throwers with the shared humanoid renderer and KnifeThrowerModel; the
 * texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.KnifeThrowerModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditKnifeThrowerEntity;

public class KnifeThrowerRenderer extends HywHumanoidRenderer<BanditKnifeThrowerEntity, KnifeThrowerModel<BanditKnifeThrowerEntity>> {
    public KnifeThrowerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, false, KnifeThrowerModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(BanditKnifeThrowerEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
