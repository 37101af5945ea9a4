/*
 * Renders the desert raider boss with the shared humanoid renderer, using one model layer for both
 * normal and slim, and passing the slim flag on to the model. The boss is drawn at 1.5 times
 * normal size with a 0.75 shadow radius, and its texture comes from resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderBossModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;

public class DesertRaiderBossRenderer extends HywHumanoidRenderer<DesertRaiderBossEntity, DesertRaiderBossModel<DesertRaiderBossEntity>> {
    public DesertRaiderBossRenderer(EntityRendererProvider.Context context) {
        super(
                context,
                0.75F,
                false,
                DesertRaiderBossModel.LAYER_LOCATION,
                DesertRaiderBossModel.LAYER_LOCATION,
                (part, slim) -> new DesertRaiderBossModel<>(part, slim)
        );
    }

    @Override
    protected void scale(DesertRaiderBossEntity entity, PoseStack poseStack, float partialTickTime) {
        // Base scaling is replaced, not extended, since super is not called; the model is drawn
        // 1.5 times larger on every axis.
        poseStack.scale(1.5F, 1.5F, 1.5F);
    }

    @NotNull
    @Override
    public ResourceLocation getTextureLocation(DesertRaiderBossEntity entity) {
        return this.resolveCatalogTexture(entity);
    }
}
