/*
 * Model for the bandit raider with no animation of its own. It inherits all posing from
 * HywHumanoidModel and adds a layer location plus a body layer that returns the shared humanoid
 * geometry.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class RaiderModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "bandit_raider"), "main");

    /**
     * Defaults to non-slim arms.
     */
    public RaiderModel(ModelPart root) {
        this(root, false);
    }

    public RaiderModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }
}
