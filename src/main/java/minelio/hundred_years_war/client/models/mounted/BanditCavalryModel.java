/*
 * Rider skeleton for the bandit cavalry unit. It adds only its own layer location and passes
 * everything else through to MountedLancerRiderModel, so its geometry and posing cannot drift from
 * that parent.
 */
package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * 护寨骑兵使用的骑乘战士骨架模型。
 * 图层定义沿用 MountedLancerRiderModel，仅资源路径不同。
 */
public class BanditCavalryModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_cavalry"),
            "main");

    /**
     * Passes false for slim and delegates to the two-argument constructor, so both entry points
     * end in the same parent call.
     */
    public BanditCavalryModel(ModelPart root) {
        this(root, false);
    }

    public BanditCavalryModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * Any change to the mesh belongs in MountedLancerRiderModel, because this method copies
     * nothing and adds nothing.
     */
    public static LayerDefinition createBodyLayer() {
        return MountedLancerRiderModel.createBodyLayer();
    }
}
