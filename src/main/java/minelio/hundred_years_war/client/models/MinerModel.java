/*
 * Miner model with no animation of its own. It inherits all posing from HywHumanoidModel and adds
 * only a layer location and a body layer that returns the shared humanoid geometry.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.MinerEntity;

public class MinerModel<T extends MinerEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "miner"), "main");

    /**
     * Defaults to non-slim arms.
     */
    public MinerModel(ModelPart root) {
        this(root, false);
    }

    public MinerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }
}
