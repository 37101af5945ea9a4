// Stand-in for net.minecraft.client.Camera: the view position and rotation, taken each frame from the camera entity (a first-person view).
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** The entity's eyes and view rotation at the partial tick; the rotation turns the forward axis (0,0,-1) onto the view direction. */
    public void setup(Entity entity, float partialTick) {
        yRot = entity.getViewYRot(partialTick);
        xRot = entity.getViewXRot(partialTick);
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
        position = entity.getPosition(partialTick).add(0.0, entity.getEyeHeight(), 0.0);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation);
    }

    public Vector3f getUpVector() {
        return new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation);
    }
}
