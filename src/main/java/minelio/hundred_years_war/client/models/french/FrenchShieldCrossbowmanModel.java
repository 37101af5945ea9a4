/*
 * French shield crossbowman (pavisier) model. It uses the crossbowman posing and the shared
 * humanoid geometry; the pavise on the back is drawn by BackPaviseLayer, not by this model.
 */
package minelio.hundred_years_war.client.models.french;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.models.CrossbowmanModel;
import minelio.hundred_years_war.client.models.HywHumanoidModel;

public class FrenchShieldCrossbowmanModel<T extends LivingEntity> extends CrossbowmanModel<T> {
    public static final ModelLayerLocation STANDARD_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_shield_crossbowman"), "main");

    public FrenchShieldCrossbowmanModel(ModelPart root) {
        super(root, false);
    }

    public static LayerDefinition createStandardBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }
}
