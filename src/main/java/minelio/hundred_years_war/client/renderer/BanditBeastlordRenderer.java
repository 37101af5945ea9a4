/*
 * Draws the bandit beast lord boss with its own model at one and a half times the base size. Every
 * instance uses the same fixed texture.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.BanditBeastlordModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastlordEntity;

/**
 * Custom model renderer for the Bandit Beast Lord boss, scaled up 1.5x.
 */
public class BanditBeastlordRenderer extends HywHumanoidRenderer<BanditBeastlordEntity, BanditBeastlordModel> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/boss_units/bandit_beastlord.png");

    public BanditBeastlordRenderer(EntityRendererProvider.Context context) {
        // Two separate model instances are baked from the same layer location and passed in the
        // base's two model slots. The remaining base arguments are 0.75F and true.
        super(context,
                new BanditBeastlordModel(context.bakeLayer(BanditBeastlordModel.LAYER_LOCATION)),
                new BanditBeastlordModel(context.bakeLayer(BanditBeastlordModel.LAYER_LOCATION)),
                0.75F, true);
    }

    @Override
    protected void scale(BanditBeastlordEntity entity, PoseStack pose, float partialTick) {
        super.scale(entity, pose, partialTick);
        // This is applied after the base scaling, so it multiplies whatever the base set: a base
        // scale of 1.0 ends at 1.5 on each axis.
        pose.scale(1.5f, 1.5f, 1.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(BanditBeastlordEntity entity) {
        return TEXTURE;
    }
}
