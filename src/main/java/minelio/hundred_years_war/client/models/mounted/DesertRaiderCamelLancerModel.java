/*
 * Rider skeleton for the desert raider camel lancer. Only its layer location is its own;
 * construction and the layer definition are forwarded unchanged to MountedLancerRiderModel.
 */
package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * 骆驼枪骑兵使用的骑乘战士骨架模型。
 * 图层定义沿用 MountedLancerRiderModel，仅资源路径不同。
 */
public class DesertRaiderCamelLancerModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_camel_lancer"),
            "main");

    /**
     * Passes false for slim and routes through the two-argument constructor, so every path into
     * this class reaches the same parent call.
     */
    public DesertRaiderCamelLancerModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderCamelLancerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Returns the parent's definition as is, so edits to the shape must be made in
     * MountedLancerRiderModel.
     */
    public static LayerDefinition createBodyLayer() {
        return MountedLancerRiderModel.createBodyLayer();
    }
}
