/*
 * Renders the handgonne man with HandgonneManModel on the shared humanoid base renderer, choosing
 * each entity's texture through resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HandgonneManModel;
import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;

public class HandgonneManRenderer extends HywHumanoidRenderer<HandgonneManEntity, HandgonneManModel<HandgonneManEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "textures/entity/handgonne_man.png"
    );

    public HandgonneManRenderer(EntityRendererProvider.Context context) {
        // 0.5f and true go straight to HywHumanoidRenderer, and the model is built through the
        // constructor reference.
        super(context, 0.5f, true, HandgonneManModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HandgonneManEntity entity) {
        // The texture is resolved per entity on every call, not fixed for the renderer.
        return resolveCatalogTexture(entity);
    }
}
