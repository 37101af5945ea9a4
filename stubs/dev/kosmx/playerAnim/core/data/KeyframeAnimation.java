// Stand-in for dev.kosmx.playerAnim.core.data.KeyframeAnimation (PlayerAnimator): an emote's timing (begin, end, stop, loop) and its parts' rotation keyframes (radians, by tick).
package dev.kosmx.playerAnim.core.data;

import java.util.Map;
import java.util.NavigableMap;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.util.Vec3f;

public final class KeyframeAnimation implements IPlayable {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    /** Per model part ("head", "body", "rightArm", …): its rotation at each keyframe tick. */
    public final Map<String, NavigableMap<Integer, Vec3f>> rotations;

    public KeyframeAnimation(int beginTick, int endTick, int stopTick, boolean isInfinite, int returnToTick) {
        this(beginTick, endTick, stopTick, isInfinite, returnToTick, Map.of());
    }

    public KeyframeAnimation(int beginTick, int endTick, int stopTick, boolean isInfinite, int returnToTick, Map<String, NavigableMap<Integer, Vec3f>> rotations) {
        this.beginTick = beginTick;
        this.endTick = endTick;
        this.stopTick = stopTick;
        this.isInfinite = isInfinite;
        this.returnToTick = returnToTick;
        this.rotations = rotations;
    }
}
