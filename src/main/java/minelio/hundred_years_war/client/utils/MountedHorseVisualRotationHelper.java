/*
 * Keeps a ridden horse turned with its rider's drawn body. Units with decoupled visual rotation
 * draw their body at a smoothed yaw that can differ from the true one; for one render, the horse
 * they control is given that visual yaw (head turned by the same amount), and the rider is shifted
 * so it still sits on the saddle of the turned horse. Each apply records what it changed and each
 * restore undoes exactly that, once, so the dispatcher may call restore more than once per render.
 */
package minelio.hundred_years_war.client.utils;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class MountedHorseVisualRotationHelper {
    /**
     * True body/head rotations of horses currently turned: body, bodyO, head, headO, and the yaw
     * change applied.
     */
    private static final Map<AbstractHorse, float[]> SAVED_HORSES = new WeakHashMap<>();
    /**
     * Pose-stack translation applied to each rider, undone on restore.
     */
    private static final Map<BaseCombatEntity, Vec3> RIDER_OFFSETS = new WeakHashMap<>();

    private MountedHorseVisualRotationHelper() {
    }

    public static void applyMountedHorseVisualRotation(AbstractHorse horse) {
        if (SAVED_HORSES.containsKey(horse)) {
            return;
        }
        Entity controller = horse.getControllingPassenger();
        if (!(controller instanceof BaseCombatEntity rider) || !rider.usesDecoupledVisualRotation()) {
            return;
        }
        float visualBody = rider.getVisualBodyRotCurrent();
        float visualBodyO = rider.getVisualBodyRotPrevious();
        float delta = Mth.wrapDegrees(visualBody - horse.yBodyRot);
        if (Math.abs(delta) < 1.0E-3F && Math.abs(Mth.wrapDegrees(visualBodyO - horse.yBodyRotO)) < 1.0E-3F) {
            return;
        }
        SAVED_HORSES.put(horse, new float[]{horse.yBodyRot, horse.yBodyRotO, horse.yHeadRot, horse.yHeadRotO, delta});
        horse.yHeadRot += delta;
        horse.yHeadRotO += Mth.wrapDegrees(visualBodyO - horse.yBodyRotO);
        horse.yBodyRot = visualBody;
        horse.yBodyRotO = visualBodyO;
    }

    public static void restoreMountedHorseVisualRotation(AbstractHorse horse) {
        float[] saved = SAVED_HORSES.remove(horse);
        if (saved == null) {
            return;
        }
        horse.yBodyRot = saved[0];
        horse.yBodyRotO = saved[1];
        horse.yHeadRot = saved[2];
        horse.yHeadRotO = saved[3];
    }

    /**
     * Must run after applyMountedHorseVisualRotation for the rider's horse: the rider's offset from
     * the horse is turned by the same yaw change, and the pose stack moved by the difference.
     */
    public static void applyPassengerHorseRenderOffset(BaseCombatEntity rider, PoseStack poseStack, float partialTick) {
        if (RIDER_OFFSETS.containsKey(rider) || !(rider.getVehicle() instanceof AbstractHorse horse)) {
            return;
        }
        float[] saved = SAVED_HORSES.get(horse);
        if (saved == null) {
            return;
        }
        double seatX = Mth.lerp(partialTick, rider.xo, rider.getX()) - Mth.lerp(partialTick, horse.xo, horse.getX());
        double seatZ = Mth.lerp(partialTick, rider.zo, rider.getZ()) - Mth.lerp(partialTick, horse.zo, horse.getZ());
        double angle = saved[4] * Mth.DEG_TO_RAD;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Turning a yaw by delta turns the offset (x, z) to (x cos - z sin, z cos + x sin).
        double turnedX = seatX * cos - seatZ * sin;
        double turnedZ = seatZ * cos + seatX * sin;
        Vec3 offset = new Vec3(turnedX - seatX, 0.0D, turnedZ - seatZ);
        if (offset.lengthSqr() < 1.0E-8D) {
            return;
        }
        poseStack.translate(offset.x, offset.y, offset.z);
        RIDER_OFFSETS.put(rider, offset);
    }

    public static void restorePassengerHorseRenderOffset(BaseCombatEntity rider, PoseStack poseStack) {
        Vec3 offset = RIDER_OFFSETS.remove(rider);
        if (offset != null) {
            poseStack.translate(-offset.x, -offset.y, -offset.z);
        }
    }
}
