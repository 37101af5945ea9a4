/*
 * Draws a giant by wrapping the zombie-shaped model layer in HywGiantModel and enlarging it six
 * times, using the vanilla zombie texture. Armor is drawn from the player inner and outer armor
 * layers, so it scales with the body. The 0.8 shadow radius is passed to the superclass on its own
 * and is not touched by the scale hook.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywGiantModel;
import minelio.hundred_years_war.client.models.HywZombieModel;
import minelio.hundred_years_war.main.entity.entities.HywGiantEntity;

public class HywGiantRenderer extends HumanoidMobRenderer<HywGiantEntity, HywGiantModel> {
    /**
     * With no namespace given, parse puts this path in the default minecraft namespace.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("textures/entity/zombie/zombie.png");

    public HywGiantRenderer(EntityRendererProvider.Context context) {
        super(
                context,
                new HywGiantModel(context.bakeLayer(HywZombieModel.LAYER_LOCATION)),
                0.8F
        );
        // The armor layer is added to the layer list, so it is drawn under the same enlarged pose
        // as the body.
        this.addLayer(new HumanoidArmorLayer<>(
                this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()
        ));
    }

    @Override
    protected void scale(HywGiantEntity entity, PoseStack poseStack, float partialTickTime) {
        // Applied to the pose stack before the model is drawn, so every axis grows by 6: a part
        // one block tall in the base model ends up six blocks tall.
        float scale = 6.0F;
        poseStack.scale(scale, scale, scale);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(HywGiantEntity entity) {
        return TEXTURE;
    }
}
