/*
 * Renders the kingdom, French and mounted matchlock men with the shared humanoid renderer and
 * MatchlockManModel; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.MatchlockManModel;
import minelio.hundred_years_war.main.entity.entities.MatchlockManEntity;

public class MatchlockManRenderer extends HywHumanoidRenderer<MatchlockManEntity, MatchlockManModel<MatchlockManEntity>> {
    public MatchlockManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, MatchlockManModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(MatchlockManEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
