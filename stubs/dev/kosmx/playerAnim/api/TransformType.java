// Stand-in for dev.kosmx.playerAnim.api.TransformType (PlayerAnimator): which part transform is asked for.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION, ROTATION, SCALE, BEND
}
