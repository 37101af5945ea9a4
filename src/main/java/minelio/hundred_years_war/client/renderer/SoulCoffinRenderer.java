/*
 * Renders the soul coffin as a mob, using a model baked from its layer and a single fixed texture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.SoulCoffinModel;
import minelio.hundred_years_war.main.entity.entities.siege.SoulCoffinEntity;

public class SoulCoffinRenderer extends MobRenderer<SoulCoffinEntity, SoulCoffinModel> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/entity/boss_units/soul_coffin.png");

    public SoulCoffinRenderer(EntityRendererProvider.Context context) {
        // The model comes from the context's baked layer; 1.35 is the shadow radius passed to
        // MobRenderer.
        super(context, new SoulCoffinModel(context.bakeLayer(SoulCoffinModel.LAYER_LOCATION)), 1.35F);
    }

    @Override
    public ResourceLocation getTextureLocation(SoulCoffinEntity entity) {
        return TEXTURE;
    }
}
