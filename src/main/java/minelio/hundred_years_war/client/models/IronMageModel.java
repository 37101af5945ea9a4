/*
 * Gives the iron mage entity the priest model's animation under its own default and slim layer
 * locations at the iron_mage path. Both layer builders return the shared humanoid geometry, so
 * only the registered locations differ from the priest.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

public class IronMageModel extends PriestModel<IronMageEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "iron_mage"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "iron_mage"), "slim");

    /**
     * The single-argument form defaults to non-slim arms.
     */
    public IronMageModel(ModelPart root) {
        this(root, false);
    }

    /**
     * The slim flag goes straight through to PriestModel.
     */
    public IronMageModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }
}
