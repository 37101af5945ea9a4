// Stand-in for dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer (PlayerAnimator): plays a keyframe animation's clock (the stand-in carries no keyframes, so parts are not moved).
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
        return value0;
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
