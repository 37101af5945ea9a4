/*
 * Renders the fast zombie with the baked zombie model layer and a shadow radius of 0.45. A
 * player-style armor layer makes equipped armor visible, and every instance uses the same zombie
 * texture.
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
import minelio.hundred_years_war.main.entity.entities.HywFastZombieEntity;

public class HywFastZombieRenderer extends HumanoidMobRenderer<HywFastZombieEntity, HywZombieModel<HywFastZombieEntity>> {
    /**
     * Parsed without a namespace, so the path resolves under the default minecraft namespace.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("textures/entity/zombie/zombie.png");

    public HywFastZombieRenderer(EntityRendererProvider.Context context) {
        super(context, new HywZombieModel<>(context.bakeLayer(HywZombieModel.LAYER_LOCATION)), 0.45f);
        
        // 添加装备渲染层
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HywFastZombieEntity entity) {
        // Returns the same constant for every entity, so there is no per-entity texture variation.
        return TEXTURE;
    }
}
