/*
 * Poses the sand dancer on top of the shared humanoid animation. While it spins, both arms are
 * held straight out sideways with other rotations zeroed. Otherwise, if the dancer stands still
 * and is not attacking, the arms are turned outward by a blend the entity supplies, and the
 * defensive block pose is applied last. Other entity types get only the parent animation.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;

public class DesertRaiderSandDancerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_sand_dancer"),
                    "main"
            );

    public DesertRaiderSandDancerModel(ModelPart part) {
        super(part, false);
    }

    public DesertRaiderSandDancerModel(ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (!(entity instanceof DesertRaiderSandDancerEntity dancer)) {
            return;
        }
        // The spread pose is allowed only with no spin, no swing, no leg movement, almost no
        // horizontal speed and no active attack animation reported by the combat integration.
        boolean allowIdleSpreadPose = !dancer.isSpinning()
                && !dancer.swinging
                && limbSwingAmount < 0.01F
                && isNearlyStationary(dancer)
                && !BetterCombatClientIntegration.hasActiveAttackAnimation(dancer);
        // The entity computes the blend from the permission flag and the partial tick; a result of
        // 0 or less leaves the arms as the parent posed them.
        float spreadBlend = dancer.getClientIdleSpreadPoseBlend(allowIdleSpreadPose, getPartialTick(dancer, ageInTicks));

        if (dancer.isSpinning()) {
            body.yRot = 0.0F;
            head.xRot = 0.0F;
            head.yRot = 0.0F;
            rightArm.xRot = 0.0F;
            leftArm.xRot = 0.0F;
            rightArm.yRot = 0.0F;
            leftArm.yRot = 0.0F;
            // Half pi on z swings each arm 90 degrees sideways, right positive and left negative,
            // so both point outward.
            rightArm.zRot = Mth.HALF_PI;
            leftArm.zRot = -Mth.HALF_PI;
            rightLeg.yRot = 0.0F;
            leftLeg.yRot = 0.0F;
            // The hat is copied from the head again because the head rotations were just
            // overwritten.
            this.hat.copyFrom(this.head);
        } else if (spreadBlend > 0.0F) {
            applyIdleSpreadPose(spreadBlend);
        }

        if (!dancer.isSpinning()) {
            HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
        }
    }

    private void applyIdleSpreadPose(float spreadBlend) {
        // 0.7853982 is pi/4, so a blend of 1 adds 45 degrees of outward yaw and a blend of 0.5
        // adds 22.5 degrees on top of the parent's yaw.
        rightArm.yRot += 0.7853982F * spreadBlend;
        leftArm.yRot -= 0.7853982F * spreadBlend;
    }

    private float getPartialTick(DesertRaiderSandDancerEntity dancer, float ageInTicks) {
        // ageInTicks minus the whole tick count is the fraction into the current tick, clamped to
        // 0..1; for example 105.3 at tick 105 gives 0.3.
        return Math.max(0.0F, Math.min(1.0F, ageInTicks - dancer.tickCount));
    }

    private boolean isNearlyStationary(DesertRaiderSandDancerEntity dancer) {
        Vec3 movement = dancer.getDeltaMovement();
        return movement.x * movement.x + movement.z * movement.z < 0.0001D;
    }
}
