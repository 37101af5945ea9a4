/*
 * Model for the assassin chief. It has three pose modes, chosen in order: a fixed dash pose, a
 * steady spear stance, and the normal base animation. The steady stance keeps full leg stride but
 * damps the rest of the swing. Outside the dash, a defensive block pose is applied last.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class DesertRaiderAssassinChiefModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_assassin_chief"), "main"
    );

    /**
     * Always builds the non-slim arm width; there is no slim variant.
     */
    public DesertRaiderAssassinChiefModel(ModelPart root) {
        super(root, false);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The steady stance runs the base animation twice. The first pass records full-stride leg
        // transforms. The second pass uses one-sixth the swing amount for the upper body, and then
        // the saved leg values are written back over it.
        boolean steadySpearPose = shouldUseSteadySpearPose(entity);
        if (steadySpearPose) {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            float savedRightLegXRot = this.rightLeg.xRot;
            float savedRightLegYRot = this.rightLeg.yRot;
            float savedRightLegZRot = this.rightLeg.zRot;
            float savedRightLegX = this.rightLeg.x;
            float savedRightLegY = this.rightLeg.y;
            float savedRightLegZ = this.rightLeg.z;
            float savedLeftLegXRot = this.leftLeg.xRot;
            float savedLeftLegYRot = this.leftLeg.yRot;
            float savedLeftLegZRot = this.leftLeg.zRot;
            float savedLeftLegX = this.leftLeg.x;
            float savedLeftLegY = this.leftLeg.y;
            float savedLeftLegZ = this.leftLeg.z;
            // Only the legs are saved, so every other part keeps the damped result of this second
            // pass.
            super.setupAnim(entity, limbSwing, limbSwingAmount / 6.0F, ageInTicks, netHeadYaw, headPitch);
            this.rightLeg.xRot = savedRightLegXRot;
            this.rightLeg.yRot = savedRightLegYRot;
            this.rightLeg.zRot = savedRightLegZRot;
            this.rightLeg.x = savedRightLegX;
            this.rightLeg.y = savedRightLegY;
            this.rightLeg.z = savedRightLegZ;
            this.leftLeg.xRot = savedLeftLegXRot;
            this.leftLeg.yRot = savedLeftLegYRot;
            this.leftLeg.zRot = savedLeftLegZRot;
            this.leftLeg.x = savedLeftLegX;
            this.leftLeg.y = savedLeftLegY;
            this.leftLeg.z = savedLeftLegZ;
        } else {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }
        // The dash pose sets fixed angles (body leaned about 12° forward, both arms raised) and
        // returns early, which also skips the defensive block pose.
        if (entity instanceof DesertRaiderAssassinChiefEntity chief && chief.isDashing()) {
            this.body.xRot = 0.20944F;
            this.rightArm.xRot = -1.95F;
            this.leftArm.xRot = -1.65F;
            this.rightArm.yRot = -0.25F;
            this.leftArm.yRot = 0.25F;
            this.rightLeg.xRot = 0.65F;
            this.leftLeg.xRot = -0.35F;
            this.hat.copyFrom(this.head);
            return;
        } else if (steadySpearPose && entity instanceof DesertRaiderAssassinChiefEntity chief) {
            // The arm offsets apply only to pike-like weapons or the long-handled blade. With any
            // other weapon the steady stance keeps plain damped arms.
            ItemStack mainHandItem = chief.getMainHandItem();
            if (!mainHandItem.isEmpty()
                    && (WeaponTypeHelper.isPikeLikeWeapon(mainHandItem)
                    || mainHandItem.is(HywItemRegistry.LONG_HANDLED_BLADE.get()))) {
                this.rightArm.xRot += -0.15F;
                this.rightArm.yRot += -0.15F;
                this.rightArm.zRot += -0.15F;
                this.rightArm.x += 0.25F;
                this.rightArm.z += 2.0F;

                // The left arm's X angle is derived from the already adjusted right arm, so
                // changing the right-arm offsets also moves the left arm.
                this.leftArm.xRot = this.rightArm.xRot - 0.5F;
                this.leftArm.yRot = this.leftArm.yRot + 0.5F;
                this.leftArm.zRot = this.leftArm.zRot + 0.5F;
                this.leftArm.x += -2.0F;
                this.leftArm.y += 1.0F;
                this.leftArm.z += -2.0F;
            }
        }
        // Runs last so a block pose overrides the stance adjustments.
        HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
    }

    /**
     * The steady stance needs the chief on foot or on a non-horse mount, not dashing, with the
     * weapon in hand rather than on the back, and no Better Combat attack running.
     */
    private boolean shouldUseSteadySpearPose(T entity) {
        return entity instanceof DesertRaiderAssassinChiefEntity chief
                && !chief.isDashing()
                && !chief.isWeaponOnBack()
                && !(chief.getVehicle() instanceof AbstractHorse)
                && !BetterCombatClientIntegration.hasActiveAttackAnimation(chief);
    }
}
