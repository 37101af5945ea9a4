/*
 * Draws the bandit war hound with the plain mob renderer and a WarHoundModel baked from its own
 * layer location. Every hound uses the same texture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.WarHoundModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditWarHoundEntity;

/**
 * Renderer for BanditWarHoundEntity.
 * Renders with the standard Minecraft angry wolf texture (wolf_angry.png).
 * Extends MobRenderer directly rather than the humanoid renderer.
 */
public class BanditWarHoundRenderer extends MobRenderer<BanditWarHoundEntity, WarHoundModel<BanditWarHoundEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/wolf/wolf_angry.png");

    public BanditWarHoundRenderer(EntityRendererProvider.Context context) {
        // The 0.4F is the mob renderer's shadow radius, which is smaller than the 0.9F used for
        // the brown bear.
        super(context, new WarHoundModel<>(context.bakeLayer(WarHoundModel.LAYER_LOCATION)), 0.4F);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditWarHoundEntity entity) {
        // The texture is in the minecraft namespace, not this mod's "hundred_years_war" namespace,
        // and it is returned unchanged for every hound.
        return TEXTURE;
    }
}
