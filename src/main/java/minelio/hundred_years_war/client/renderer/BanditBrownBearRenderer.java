/*
 * Draws the bandit brown bear boss with the plain mob renderer instead of the humanoid one, so it
 * gets none of the humanoid renderer's setup. The model is enlarged by 1.2 and uses one fixed
 * texture.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.BanditBrownBearModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBrownBearEntity;

/**
 * Custom model renderer for the Bandit Brown Bear boss, scaled up 1.2x.
 * Extends MobRenderer directly rather than the humanoid renderer.
 */
public class BanditBrownBearRenderer extends MobRenderer<BanditBrownBearEntity, BanditBrownBearModel> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/boss_units/bandit_brown_bear.png");

    public BanditBrownBearRenderer(EntityRendererProvider.Context context) {
        // For the mob renderer, the last argument is the shadow radius, here 0.9F.
        super(context, new BanditBrownBearModel(context.bakeLayer(BanditBrownBearModel.LAYER_LOCATION)), 0.9F);
    }

    @Override
    protected void scale(BanditBrownBearEntity entity, PoseStack poseStack, float partialTicks) {
        // The 1.2 factor is pushed before the inherited scale step. It applies to everything drawn
        // with this pose for the entity, on all three axes equally.
        poseStack.scale(1.2F, 1.2F, 1.2F);
        super.scale(entity, poseStack, partialTicks);
    }

    @Override
    public ResourceLocation getTextureLocation(BanditBrownBearEntity entity) {
        return TEXTURE;
    }
}
