/*
 * Renders TaczSecurityGuard entities through the shared humanoid base. It passes the model's
 * regular and slim layer locations plus its constructor, and resolveCatalogTexture picks each
 * entity's texture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczSecurityGuardModel;
import minelio.hundred_years_war.main.entity.entities.TaczSecurityGuardEntity;

public class TaczSecurityGuardRenderer extends HywHumanoidRenderer<TaczSecurityGuardEntity, TaczSecurityGuardModel> {
    public TaczSecurityGuardRenderer(EntityRendererProvider.Context context) {
        super(context,
                0.5F,
                true,
                TaczSecurityGuardModel.LAYER_LOCATION,
                TaczSecurityGuardModel.SLIM_LAYER_LOCATION,
                TaczSecurityGuardModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(TaczSecurityGuardEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
