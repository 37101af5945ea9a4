/*
 * Renders the mod's zombie with the zombie model layer and the vanilla zombie texture. A
 * player-style armour layer shows equipped armour, as on the fast zombie.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywZombieModel;
import minelio.hundred_years_war.main.entity.entities.HywZombieEntity;

public class HywZombieRenderer extends HumanoidMobRenderer<HywZombieEntity, HywZombieModel<HywZombieEntity>> {
    /**
     * The path has no namespace, so parse puts it in the default minecraft namespace; every zombie
     * uses this one texture whatever its state.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("textures/entity/zombie/zombie.png");

    public HywZombieRenderer(EntityRendererProvider.Context context) {
        // The body model is baked from HywZombieModel's own layer, and 0.5F is the shadow radius
        // that HumanoidMobRenderer takes.
        super(context, new HywZombieModel<>(context.bakeLayer(HywZombieModel.LAYER_LOCATION)), 0.5F);
        // The armour models are baked from the player armour layers, not the zombie ones: the
        // inner model draws leggings and the outer model draws the other pieces.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    /**
     * The same constant is returned for every entity, so the annotation's non-null promise always
     * holds.
     */
    @Override
    public @NotNull ResourceLocation getTextureLocation(HywZombieEntity entity) {
        return TEXTURE;
    }
}
