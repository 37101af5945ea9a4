/*
 * Bandit beastlord (boss) model: the shared humanoid geometry, with the beastlord's stance and horn
 * and axe arm poses laid over the base animation by BeastlordVisuals.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastlordEntity;

public class BanditBeastlordModel extends HywHumanoidModel<BanditBeastlordEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "bandit_beastlord"), "main");

    public BanditBeastlordModel(ModelPart root) {
        super(root, false);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(BanditBeastlordEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        BeastlordVisuals.apply(this, entity, ageInTicks);
    }
}
