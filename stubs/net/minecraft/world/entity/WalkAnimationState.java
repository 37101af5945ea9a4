// Stand-in for net.minecraft.world.entity.WalkAnimationState: limb swing speed and position of a walking entity.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) { this.speed = speed; }

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float speed() { return speed; }
    public float speed(float partialTicks) { return Mth.lerp(partialTicks, speedOld, speed); }
    public float position() { return position; }
    public float position(float partialTicks) { return position - speed * (1.0F - partialTicks); }
    public boolean isMoving() { return speed > 1.0E-5F; }
}
