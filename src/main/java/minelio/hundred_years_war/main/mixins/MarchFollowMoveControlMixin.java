/*
 * Gates MoveControl.tick for marching mobs and mobs walking on decks. At the head, a mob with an
 * active or pending NavyDeckNavigator has its drive zeroed, and the navigator and the current
 * hasWanted value are stashed. Vanilla then runs far enough to consume the wanted point. The
 * second handler picks up the stash, clears it and does the steering itself. Without a navigator,
 * a mob that is waiting in the march column, or whose steering toward the wanted point is unsafe,
 * has its drive zeroed and the vanilla tick cancelled.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.pathing.MarchFollowConstraint;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;

/** 在路径消耗期望点之前撤销后方单位的陆地驱动。 */
@Mixin(MoveControl.class)
public abstract class MarchFollowMoveControlMixin {

    @Shadow @Final protected Mob mob;
    @Shadow protected double wantedX;
    @Shadow protected double wantedY;
    @Shadow protected double wantedZ;
    @Shadow protected double speedModifier;

    @Shadow public abstract boolean hasWanted();
    /**
     * These are written only by the head handler and read once by the second handler. Both are
     * reset at the start of every tick so a stale navigator is never reused.
     */
    @Unique private NavyDeckNavigator hyw$navalMove;
    @Unique private boolean hyw$navalWanted;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void hyw$waitForMarchColumn(CallbackInfo callback) {
        hyw$navalMove = null;
        hyw$navalWanted = false;
        NavyDeckNavigator deck = NavyDeckNavigator.forSurfaceControl(mob);
        if (deck != null && (deck.active() || deck.pending())) {
            mob.setSpeed(0.0F);
            mob.setZza(0.0F);
            mob.setXxa(0.0F);
            hyw$navalMove = deck;
            hyw$navalWanted = hasWanted();
            return;
        }

        // Mobs using LadderAwareMoveControl skip the unsafe-drop check entirely.
        boolean unsafeDrop = !(mob.getMoveControl() instanceof LadderAwareMoveControl)
                && hasWanted()
                && !ReturnableGround.safeSteering(mob, new Vec3(wantedX, wantedY, wantedZ));
        if (!MarchFollowConstraint.isWaiting(mob) && !unsafeDrop) return;

        mob.setSpeed(0.0F);
        mob.setZza(0.0F);
        mob.setXxa(0.0F);
        callback.cancel();
    }

    /**
     * Fires right after vanilla writes operation or at the tail, whichever comes first. Cancelling
     * at the first point returns before the tail is reached.
     */
    @Inject(method = "tick", at = {
            @At(value = "FIELD", target = "Lnet/minecraft/world/entity/ai/control/MoveControl;operation:Lnet/minecraft/world/entity/ai/control/MoveControl$Operation;", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER),
            @At("TAIL")
    }, cancellable = true)
    private void hyw$steerAfterVanillaConsumesMove(CallbackInfo callback) {
        NavyDeckNavigator deck = hyw$navalMove;
        if (deck == null) return;
        hyw$navalMove = null;
        mob.setSpeed(0.0F);
        mob.setZza(0.0F);
        mob.setXxa(0.0F);
        Vec3 target = new Vec3(wantedX, wantedY, wantedZ);
        // Steers only if a point was wanted at the head, the navigator is active or no longer
        // pending, and DeckTraversal approves the target.
        if (hyw$navalWanted && (deck.active() || !deck.pending())
                && DeckTraversal.steering(mob, target, deck.returnable())) {
            Vec3 delta = target.subtract(mob.position());
            // 0.0025 is 0.05 squared, so targets within 0.05 blocks horizontally leave yaw and
            // speed at zero.
            if (delta.horizontalDistanceSqr() > 0.0025) {
                // Converts atan2 to Minecraft yaw. For example, dx=0 and dz=1 gives 90-90=0,
                // facing +Z.
                mob.setYRot((float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0));
                // For example, a modifier of 1.0 with a movement speed of 0.25 gives 0.25. Forward
                // and strafe input stay zero.
                mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            }
        }
        callback.cancel();
    }
}
