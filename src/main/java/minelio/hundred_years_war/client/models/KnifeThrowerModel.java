/*
 * Humanoid model for the bandit knife thrower with no animation of its own. It inherits all posing
 * from HywHumanoidModel and only adds a layer location plus a body layer that returns the shared
 * humanoid geometry.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class KnifeThrowerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "bandit_knife_thrower"), "main");

    /**
     * Defaults to non-slim arms.
     */
    public KnifeThrowerModel(ModelPart root) {
        this(root, false);
    }

    public KnifeThrowerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }
}
