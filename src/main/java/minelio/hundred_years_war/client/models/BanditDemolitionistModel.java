/*
 * Humanoid model that, for bandit demolitionists, replaces the normal arm animation with a fixed
 * pose. Both arms are raised forward and turned slightly inward.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;

public class BanditDemolitionistModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_demolitionist"), "main");

    public BanditDemolitionistModel(ModelPart root) {
        this(root, false);
    }

    public BanditDemolitionistModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The parent animates first so the fixed arm angles below overwrite its swing.
        super.setupAnim(livingEntity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Other entity types rendered with this model keep the plain humanoid animation.
        if (livingEntity instanceof BanditDemolitionistEntity) {
            // Rotation in radians. An xRot of -1.1 swings each arm about 63 degrees forward and up
            // from hanging down.
            float lift = -1.1F;
            this.rightArm.xRot = lift;
            this.leftArm.xRot = lift;
            this.rightArm.yRot = -0.1F;
            this.leftArm.yRot = 0.1F;
            this.rightArm.zRot = 0.0F;
            this.leftArm.zRot = 0.0F;
        }
    }
}
