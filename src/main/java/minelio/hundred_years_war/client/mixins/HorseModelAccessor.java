/*
 * Exposes HorseModel's private part fields through Mixin-generated getters, so other client code
 * can read and pose each body part and the saddle and riding part groups directly.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HorseModel.class)
public interface HorseModelAccessor {
    @Accessor("body")
    ModelPart getBody();

    @Accessor("headParts")
    ModelPart getHeadParts();

    @Accessor("rightHindLeg")
    ModelPart getRightHindLeg();

    @Accessor("leftHindLeg")
    ModelPart getLeftHindLeg();

    @Accessor("rightFrontLeg")
    ModelPart getRightFrontLeg();

    @Accessor("leftFrontLeg")
    ModelPart getLeftFrontLeg();

    @Accessor("rightHindBabyLeg")
    ModelPart getRightHindBabyLeg();

    @Accessor("leftHindBabyLeg")
    ModelPart getLeftHindBabyLeg();

    @Accessor("rightFrontBabyLeg")
    ModelPart getRightFrontBabyLeg();

    @Accessor("leftFrontBabyLeg")
    ModelPart getLeftFrontBabyLeg();

    @Accessor("tail")
    ModelPart getTail();

    /**
     * The accessor returns the field's array itself, so writing into it changes the model's own
     * parts.
     */
    @Accessor("saddleParts")
    ModelPart[] getSaddleParts();

    @Accessor("ridingParts")
    ModelPart[] getRidingParts();
}
