// Stand-in for net.minecraft.world.entity.ai.control.BodyRotationControl: keeps the body turned within reach of the head, and a standing body turns to a head held still.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;
    /** The head's rotation when it last moved more than 15 degrees, and the ticks it has stayed within them since. */
    private float heldHeadRot;
    private int headHeldTicks;

    public BodyRotationControl(Mob mob) {
        this.mob = mob;
    }

    public void clientTick() {
        double dx = mob.getX() - mob.xo;
        double dz = mob.getZ() - mob.zo;
        if (dx * dx + dz * dz > 2.5000003E-7F) {
            mob.yBodyRot = mob.getYRot();
            mob.yHeadRot = Mth.rotateIfNecessary(mob.yHeadRot, mob.yBodyRot, mob.getMaxHeadYRot());
            headHeldTicks = 0;
        } else {
            if (Math.abs(mob.yHeadRot - heldHeadRot) > 15.0F) headHeldTicks = 0;
            if (headHeldTicks == 0) heldHeadRot = mob.yHeadRot;
            // held still past 10 ticks, the head pulls the body after it, fully by 20
            float reach = mob.getMaxHeadYRot() * Mth.clamp((20 - ++headHeldTicks) / 10.0F, 0.0F, 1.0F);
            mob.yBodyRot = Mth.rotateIfNecessary(mob.yBodyRot, mob.yHeadRot, reach);
        }
    }
}
