// Stand-in for net.minecraft.client.model.AnimationUtils: shared arm poses for humanoid models.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class AnimationUtils {
    public static void animateCrossbowHold(ModelPart rightArm, ModelPart leftArm, ModelPart head, boolean rightHanded) {
        ModelPart main = rightHanded ? rightArm : leftArm;
        ModelPart other = rightHanded ? leftArm : rightArm;
        main.yRot = (rightHanded ? -0.3F : 0.3F) + head.yRot;
        other.yRot = (rightHanded ? 0.6F : -0.6F) + head.yRot;
        main.xRot = -Mth.HALF_PI + head.xRot + 0.1F;
        other.xRot = -1.5F + head.xRot;
    }

    public static void animateCrossbowCharge(ModelPart rightArm, ModelPart leftArm, LivingEntity entity, boolean rightHanded) {
        ModelPart main = rightHanded ? rightArm : leftArm;
        ModelPart other = rightHanded ? leftArm : rightArm;
        main.yRot = rightHanded ? -0.8F : 0.8F;
        main.xRot = -0.97F;
        other.xRot = main.xRot;
        // Progress here assumes a fixed 25-tick charge, so 10 ticks of use gives 0.4. Minecraft
        // divides by the charge duration of the crossbow in use, which can be shorter.
        float progress = Mth.clamp(entity.getTicksUsingItem() / 25.0F, 0.0F, 1.0F);
        other.yRot = Mth.lerp(progress, 0.4F, 0.85F) * (rightHanded ? 1.0F : -1.0F);
        other.xRot = Mth.lerp(progress, other.xRot, -Mth.HALF_PI);
    }

    public static void bobModelPart(ModelPart part, float ageInTicks, float side) {
        part.zRot += side * (Mth.cos(ageInTicks * 0.09F) * 0.05F + 0.05F);
        part.xRot += side * Mth.sin(ageInTicks * 0.067F) * 0.05F;
    }

    public static void bobArms(ModelPart rightArm, ModelPart leftArm, float ageInTicks) {
        bobModelPart(rightArm, ageInTicks, 1.0F);
        bobModelPart(leftArm, ageInTicks, -1.0F);
    }

    public static void animateZombieArms(ModelPart leftArm, ModelPart rightArm, boolean aggressive, float attackTime, float ageInTicks) {
        float swing = Mth.sin(attackTime * Mth.PI);
        float lift = Mth.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * Mth.PI);
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightArm.yRot = -(0.1F - swing * 0.6F);
        leftArm.yRot = 0.1F - swing * 0.6F;
        float raised = -Mth.PI / (aggressive ? 1.5F : 2.25F);
        rightArm.xRot = raised + swing * 1.2F - lift * 0.4F;
        leftArm.xRot = raised + swing * 1.2F - lift * 0.4F;
        bobArms(rightArm, leftArm, ageInTicks);
    }
}
