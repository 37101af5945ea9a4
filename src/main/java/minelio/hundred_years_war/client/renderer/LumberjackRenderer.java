/*
 * Renders lumberjacks with the shared humanoid renderer and LumberjackModel; the texture
 * (mercenary/lumberjack) comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.LumberjackModel;
import minelio.hundred_years_war.main.entity.entities.LumberjackEntity;

public class LumberjackRenderer extends HywHumanoidRenderer<LumberjackEntity, LumberjackModel<LumberjackEntity>> {
    public LumberjackRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, LumberjackModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(LumberjackEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
