// Stand-in for dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer (PlayerAnimator): plays a keyframe animation over ticks; a part with rotation keyframes takes the rotation interpolated between them.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private boolean isRunning = true;
    private int currentTick;
    private boolean isLoopStarted;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this.data = animation;
    }

    @Override
    public void tick() {
        if (!isRunning) return;
        currentTick++;
        if (data.isInfinite && currentTick > data.endTick) {
            currentTick = data.returnToTick;
            isLoopStarted = true;
        }
        if (currentTick >= data.stopTick) stop();
    }

    @Override
    public void setupAnim(float tickDelta) {
    }

    @Override
    public boolean isActive() {
        return isRunning;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        // Only rotation keyframes are read here, and they are blended linearly. PlayerAnimator's
        // player also applies position and bend keyframes, and it eases each keyframe by that
        // keyframe's own curve.
        java.util.NavigableMap<Integer, Vec3f> frames = data.rotations.get(modelName);
        if (type != TransformType.ROTATION || frames == null || frames.isEmpty()) return value0;
        float time = currentTick + tickDelta;
        java.util.Map.Entry<Integer, Vec3f> before = frames.floorEntry((int) Math.floor(time));
        java.util.Map.Entry<Integer, Vec3f> after = frames.ceilingEntry((int) Math.ceil(time));
        if (before == null) return after.getValue();
        if (after == null || after.getKey().equals(before.getKey())) return before.getValue();
        float progress = (time - before.getKey()) / (after.getKey() - before.getKey());
        return before.getValue().add(after.getValue().add(before.getValue().scale(-1.0F)).scale(progress));
    }

    public void stop() {
        isRunning = false;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    public int getTick() {
        return currentTick;
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public int getStopTick() {
        return data.stopTick;
    }
}
