/*
 * Rider skeleton for the desert raider heavy camel cavalry. It registers its own layer location
 * and relies on MountedLancerRiderModel for the parts, the pose and the layer definition.
 */
package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * 重骆驼骑兵使用的骑乘战士骨架模型。
 * 图层定义沿用 MountedLancerRiderModel，仅资源路径不同。
 */
public class DesertRaiderHeavyCamelCavalryModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_heavy_camel_cavalry"),
            "main");

    /**
     * Passes false for slim and routes through the two-argument constructor, so both constructors
     * end in one parent call.
     */
    public DesertRaiderHeavyCamelCavalryModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderHeavyCamelCavalryModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Nothing is overridden, so this layer always matches the lancer rider's and follows any
     * change made there.
     */
    public static LayerDefinition createBodyLayer() {
        return MountedLancerRiderModel.createBodyLayer();
    }
}
