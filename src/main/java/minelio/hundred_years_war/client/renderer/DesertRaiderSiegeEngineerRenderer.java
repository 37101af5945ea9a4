/*
 * Renders desert raider siege engineers with the shared humanoid renderer and
 * DesertRaiderSiegeEngineerModel; the texture comes from the skin catalog.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSiegeEngineerModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSiegeEngineerEntity;

/**
 * Passes the same 0.5F and false settings as the other desert raiders; only the engineer model
 * differs.
 */
public class DesertRaiderSiegeEngineerRenderer extends HywHumanoidRenderer<DesertRaiderSiegeEngineerEntity, DesertRaiderSiegeEngineerModel<DesertRaiderSiegeEngineerEntity>> {
    public DesertRaiderSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        // DesertRaiderSiegeEngineerModel::new is handed to the base renderer, which creates the
        // model; the reference must match the model named in the type parameter.
        super(context, 0.5F, false, DesertRaiderSiegeEngineerModel::new);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderSiegeEngineerEntity entity) {
        // The texture is resolved from the entity on each call, so a skin change shows on the next
        // frame.
        return this.resolveCatalogTexture(entity);
    }
}
