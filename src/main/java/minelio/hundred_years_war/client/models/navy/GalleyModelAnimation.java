/*
 * Poses a galley's oars and rudder for each frame from the ship's rowing input. Every part is
 * reset first. Then, only for an AbstractGalleyEntity that is in water and not recall-frozen, the
 * oars follow a sinusoidal stroke and the rudder follows the turn value.
 */
package minelio.hundred_years_war.client.models.navy;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

final class GalleyModelAnimation {
    private GalleyModelAnimation() {
    }

    static void apply(Entity entity, ModelPart[] oars, ModelPart rudder, float ageInTicks) {
        for (ModelPart oar : oars) {
            oar.resetPose();
        }
        rudder.resetPose();

        // An early return leaves every part at the rest pose set above, so a stopped ship never
        // keeps a stale stroke.
        if (!(entity instanceof AbstractGalleyEntity ship) || !ship.isInWater() || ship.isArmyRecallFrozen()) {
            return;
        }

        // ageInTicks minus tickCount is the render fraction, and the clamp holds it between 0 and
        // 1.
        float partialTick = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        float forward = ship.getRowingForward(partialTick);
        float turn = ship.getRowingTurn(partialTick);
        // Time wraps every 24000 ticks. At 7.5 degrees per tick, that is exactly 500 strokes of 48
        // ticks each, so the wrap causes no visible jump.
        double time = ship.level().getGameTime() % 24000L + partialTick;
        // Per-ship phase offset from the UUID so neighbouring galleys don't row in lockstep
        double phase = time * (7.5D * Math.PI / 180.0D) + (ship.getUUID().getLeastSignificantBits() & 0xFFL) * (1.40625D * Math.PI / 180.0D);

        // Side is the sign of the oar's x, and drive is forward minus side times turn times 0.85.
        // With forward 1 and turn 1, the plus-x oars get 0.15 and the others clamp to 1. An oar at
        // x 0 stays still. The sweep reaches 12 degrees, and the lift of up to 4 degrees happens
        // only while cos of phase is negative.
        for (ModelPart oar : oars) {
            float side = Math.signum(oar.x);
            float drive = Mth.clamp(forward - side * turn * 0.85F, -1.0F, 1.0F);
            oar.yRot = side * (float) Math.sin(phase) * ((float) Math.PI / 15.0F) * drive;
            oar.zRot = -side * (float) Math.max(0.0D, -Math.cos(phase)) * (4.0F * (float) Math.PI / 180.0F) * Math.abs(drive);
        }
        // The rudder deflects 22 degrees per unit of turn, with the opposite sign.
        rudder.yRot = -turn * (22.0F * (float) Math.PI / 180.0F);
    }
}
