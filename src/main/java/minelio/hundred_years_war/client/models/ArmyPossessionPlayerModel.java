/*
 * Builds a player model whose geometry is a deep copy of another humanoid model. It animates that
 * copy like a player while keeping each part's own starting position and rotation. The copied
 * parts are reset, animated by the player logic, and then shifted by how far the copy's initial
 * pose differs from the usual player layout. Hand items are placed by briefly loading the animated
 * arm pose into the source model and letting it do the placement.
 */
package minelio.hundred_years_war.client.models;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;

import minelio.hundred_years_war.client.mixins.ModelPartGeometryAccessor;

/**
 * Player model built from a copy of a humanoid model's geometry; hand placement
 * is delegated to the source model.
 */
public final class ArmyPossessionPlayerModel extends PlayerModel<AbstractClientPlayer> {
    /**
     * Held only for hand placement. Its arms are changed temporarily and always restored.
     */
    private final HumanoidModel<?> source;
    /**
     * The seven humanoid parts that get reset and offset each frame.
     */
    private final ModelPart[] bodyParts;

    public ArmyPossessionPlayerModel(HumanoidModel<?> source, boolean slim) {
        super(copyRoot(source), slim);
        this.source = source;
        this.bodyParts = new ModelPart[] {
            head, hat, body, rightArm, leftArm, rightLeg, leftLeg
        };
    }

    /**
     * The player model's constructor looks up all of these child names, so the player-only ones
     * get empty parts that draw nothing.
     */
    private static ModelPart copyRoot(HumanoidModel<?> source) {
        Map<String, ModelPart> children = new HashMap<>();
        children.put("head", copyPart(source.head));
        children.put("hat", copyPart(source.hat));
        children.put("body", copyPart(source.body));
        children.put("right_arm", copyPart(source.rightArm));
        children.put("left_arm", copyPart(source.leftArm));
        children.put("right_leg", copyPart(source.rightLeg));
        children.put("left_leg", copyPart(source.leftLeg));
        for (String name : List.of(
            "ear", "cloak", "left_sleeve", "right_sleeve",
            "left_pants", "right_pants", "jacket"
        )) {
            children.put(name, new ModelPart(List.of(), Map.of()));
        }
        return new ModelPart(List.of(), children);
    }

    /**
     * Recursive deep copy of the part tree. The cube list is a new list holding the same cube
     * objects.
     */
    private static ModelPart copyPart(ModelPart source) {
        ModelPartGeometryAccessor geometry = (ModelPartGeometryAccessor) source;
        Map<String, ModelPart> children = new HashMap<>();
        geometry.hyw$getChildren().forEach((name, child) -> children.put(name, copyPart(child)));
        ModelPart copy = new ModelPart(List.copyOf(geometry.hyw$getCubes()), children);
        copy.setInitialPose(source.getInitialPose());
        copy.resetPose();
        copy.visible = source.visible;
        copy.skipDraw = source.skipDraw;
        return copy;
    }

    @Override
    public void setupAnim(
        AbstractClientPlayer player,
        float limbSwing,
        float limbAmount,
        float age,
        float headYaw,
        float headPitch
    ) {
        // Resetting first keeps the offsets below from piling up from one frame to the next.
        for (ModelPart part : bodyParts) {
            part.getAllParts().forEach(ModelPart::resetPose);
        }
        super.setupAnim(player, limbSwing, limbAmount, age, headYaw, headPitch);
        // Offsets are relative to the copied parts' initial pose.
        for (ModelPart part : bodyParts) {
            if (part == hat) {
                continue;
            }
            PartPose unit = part.getInitialPose();
            boolean arm = part == rightArm || part == leftArm;
            boolean leg = part == rightLeg || part == leftLeg;
            if (arm) {
                // Player arms normally sit at x -5 (right) and 5 (left). If the source right arm
                // starts at -6, the arm is moved by -6 - (-5) = -1.
                part.x += unit.x - (part == rightArm ? -5.0F : 5.0F);
            }
            // The player layout puts arms at y 2, legs at y 12, and head and body at 0. Only the
            // difference from that is added.
            part.y += unit.y - (arm ? 2.0F : leg ? 12.0F : 0.0F);
            if (arm || leg) {
                part.z += unit.z;
            }
            part.xRot += unit.xRot;
            part.yRot += unit.yRot;
            if (arm || leg) {
                part.zRot += unit.zRot;
            }
        }
        // The hat is skipped in the loop and simply follows the finished head.
        hat.copyFrom(head);
        hat.visible = head.visible;
        BeastlordVisuals.apply(this, player, age);
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        // The source arm takes on this model's animated arm while placing the hand. The finally
        // block restores it even if placement throws, so the source model's own rendering is
        // unaffected. storePose covers only position and rotation, so the scales are saved
        // separately.
        ModelPart sourceArm = arm == HumanoidArm.RIGHT ? source.rightArm : source.leftArm;
        ModelPart playerArm = arm == HumanoidArm.RIGHT ? rightArm : leftArm;
        PartPose previousPose = sourceArm.storePose();
        float previousXScale = sourceArm.xScale;
        float previousYScale = sourceArm.yScale;
        float previousZScale = sourceArm.zScale;
        try {
            sourceArm.copyFrom(playerArm);
            source.translateToHand(arm, pose);
        } finally {
            sourceArm.loadPose(previousPose);
            sourceArm.xScale = previousXScale;
            sourceArm.yScale = previousYScale;
            sourceArm.zScale = previousZScale;
        }
    }
}
