// Stand-in for net.minecraft.client.Camera: the view position and rotation (the stand-in never moves it).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private final Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return 0.0F;
    }

    public float getYRot() {
        return 0.0F;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
