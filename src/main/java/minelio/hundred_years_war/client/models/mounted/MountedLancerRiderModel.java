/*
 * Rider model of the lance cavalry. It uses the shared humanoid geometry; while the rider is a
 * Chargeable that is charging, the right arm is lowered and pointed forward so the couched lance
 * (tilted by the charging item layers) lies level under the arm. The bandit cavalry, camel lancer
 * and heavy camel cavalry models reuse this model and its layer definition.
 */
package minelio.hundred_years_war.client.models.mounted;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.main.entity.utils.Chargeable;

public class MountedLancerRiderModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "mounted_lancer_rider"), "main");

    public MountedLancerRiderModel(ModelPart root) {
        this(root, false);
    }

    public MountedLancerRiderModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The couched-lance pose replaces the swing only while charging and not mid-attack.
        if (entity instanceof Chargeable chargeable && chargeable.isCharging() && this.attackTime <= 0.0F
                && entity.getMainArm() == HumanoidArm.RIGHT) {
            this.rightArm.xRot = -0.35F;
            this.rightArm.yRot = 0.0F;
            this.rightArm.zRot = 0.1F;
        }
    }
}
