/*
 * Draws the mounted skeleton light cavalry unit with a skeleton-shaped humanoid model and the
 * stock skeleton skin, then stacks four layers over the body: worn armor, held items, an item
 * carried on the back, and a held item shown while charging. Everything is built once in the
 * constructor from the provider context, and the texture lookup never looks at the entity.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonLightCavalryEntity;

/** 骑手-骷髅渲染器。HywSkeletonModel + skeleton.png；挂盔甲、手持、背负与冲锋手持层。 */
public class SkeletonLightCavalryRenderer extends HumanoidMobRenderer<HywSkeletonLightCavalryEntity, HywSkeletonModel<HywSkeletonLightCavalryEntity>> {

    /**
     * With no namespace in the string, parse falls back to the minecraft namespace, so this points
     * at the game's own skeleton skin rather than a mod asset.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public SkeletonLightCavalryRenderer(EntityRendererProvider.Context context) {
        // The 0.5f is the shadow radius taken by the HumanoidMobRenderer base.
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5f);
        // Inner and outer armor are baked from the player armor layers, so armor pieces use
        // player-shaped meshes on this body.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
        // Layers are drawn in the order they are added, so the charging hand layer is drawn after
        // the plain hand and back layers.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
        this.addLayer(new SkeletonLancerChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HywSkeletonLightCavalryEntity entity) {
        return TEXTURE;
    }
}
