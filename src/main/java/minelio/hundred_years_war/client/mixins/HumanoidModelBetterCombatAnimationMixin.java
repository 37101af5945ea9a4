/*
 * Poses a unit's humanoid model from its PlayerAnimator animation stack (the Better Combat attack
 * layer and the spell cast layer) once vanilla posing is done: while the stack is active, each
 * part's rotation and position is what the stack makes of the vanilla values, and the hat follows
 * the head.
 */
package minelio.hundred_years_war.client.mixins;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelBetterCombatAnimationMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void hyw$poseFromAnimationStack(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Returns early unless the entity is a BaseCombatEntity that is also an IAnimatedPlayer
        // with an active stack, so players, other mobs and units with no layer playing keep the
        // vanilla pose exactly as setupAnim left it.
        if (!(entity instanceof BaseCombatEntity) || !(entity instanceof IAnimatedPlayer animated) || !animated.getAnimationStack().isActive()) {
            return;
        }
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        // The injected setupAnim gets no partial tick of its own, so the frame's value is read
        // from the game timer and lets the stack interpolate between ticks.
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        AnimationStack stack = animated.getAnimationStack();
        hyw$pose(stack, "head", model.head, partialTick);
        hyw$pose(stack, "body", model.body, partialTick);
        hyw$pose(stack, "rightArm", model.rightArm, partialTick);
        hyw$pose(stack, "leftArm", model.leftArm, partialTick);
        hyw$pose(stack, "rightLeg", model.rightLeg, partialTick);
        hyw$pose(stack, "leftLeg", model.leftLeg, partialTick);
        // The hat has no transform of its own; copying the head only after the head has been posed
        // keeps it on the animated head instead of the vanilla one.
        model.hat.copyFrom(model.head);
    }

    @Unique
    private static void hyw$pose(AnimationStack stack, String name, ModelPart part, float partialTick) {
        // The part's current vanilla rotation and position are passed in as the base values, and
        // the stack builds its result on top of them. The part's fields are only overwritten after
        // both results are in hand.
        Vec3f rotation = stack.get3DTransform(name, TransformType.ROTATION, partialTick, new Vec3f(part.xRot, part.yRot, part.zRot));
        Vec3f position = stack.get3DTransform(name, TransformType.POSITION, partialTick, new Vec3f(part.x, part.y, part.z));
        part.xRot = rotation.getX();
        part.yRot = rotation.getY();
        part.zRot = rotation.getZ();
        part.x = position.getX();
        part.y = position.getY();
        part.z = position.getZ();
    }
}
