/*
 * Renders miners with the shared humanoid renderer and MinerModel; the texture (mercenary/miner)
 * comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.MinerModel;
import minelio.hundred_years_war.main.entity.entities.MinerEntity;

public class MinerRenderer extends HywHumanoidRenderer<MinerEntity, MinerModel<MinerEntity>> {
    public MinerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5F, true, MinerModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(MinerEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
