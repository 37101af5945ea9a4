/*
 * Smoothly turns a client-side model's body, head and pitch toward target angles. Each call moves
 * them by at most a given number of degrees. Yaws are wrapped to [-180,180) and pitch is clamped
 * to [-90,90] on input. The head is then kept within a yaw limit of the body. The caller feeds
 * each returned RotationState back in as the next call's current values.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.util.Mth;

public final class ClientVisualRotationController {
    private ClientVisualRotationController() {
    }

    public static RotationState bootstrap(float bodyRot, float headRot, float pitch) {
        float wrappedBodyRot = Mth.wrapDegrees(bodyRot);
        float wrappedHeadRot = Mth.wrapDegrees(headRot);
        float clampedPitch = Mth.clamp(pitch, -90.0F, 90.0F);
        return new RotationState(wrappedBodyRot, wrappedHeadRot, clampedPitch);
    }

    public static RotationState update(UpdateInput input) {
        float bodyRot = Mth.wrapDegrees(input.currentBodyRot());
        float headRot = Mth.wrapDegrees(input.currentHeadRot());
        float pitch = Mth.clamp(input.currentPitch(), -90.0F, 90.0F);

        float targetBodyRot = Mth.wrapDegrees(input.targetBodyRot());
        float targetHeadRot = Mth.wrapDegrees(input.targetHeadRot());
        float targetPitch = Mth.clamp(input.targetPitch(), -90.0F, 90.0F);

        // Negative speeds or limits become 0, which freezes that axis instead of turning it the
        // wrong way.
        float bodyTurnSpeed = Math.max(0.0F, input.bodyTurnSpeed());
        float headTurnSpeed = Math.max(0.0F, input.headTurnSpeed());
        float pitchTurnSpeed = Math.max(0.0F, input.pitchTurnSpeed());
        float headYawLimit = Math.max(0.0F, input.headYawLimit());

        pitch = Mth.approach(pitch, targetPitch, pitchTurnSpeed);
        bodyRot = rotateTowards(bodyRot, targetBodyRot, bodyTurnSpeed);
        headRot = rotateTowards(headRot, targetHeadRot, headTurnSpeed);
        // Runs after the body turn, so the head is limited against the body's new yaw rather than
        // its old yaw.
        headRot = Mth.rotateIfNecessary(headRot, bodyRot, headYawLimit);

        return new RotationState(bodyRot, headRot, pitch);
    }

    private static float rotateTowards(float current, float target, float maxTurn) {
        // Turns along the shortest arc. From 170 toward -170 at speed 5, the difference is +20, so
        // the result is 175, not a step backwards through 0. The result can pass 180, and the next
        // update's wrap brings it back into range.
        return current + Mth.clamp(Mth.degreesDifference(current, target), -maxTurn, maxTurn);
    }

    public record UpdateInput(
            float currentBodyRot,
            float currentHeadRot,
            float currentPitch,
            float targetBodyRot,
            float targetHeadRot,
            float targetPitch,
            float bodyTurnSpeed,
            float headTurnSpeed,
            float pitchTurnSpeed,
            float headYawLimit
    ) {
    }

    public record RotationState(float bodyRot, float headRot, float pitch) {
    }
}
