// Stand-in for dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.api.layered;

public class KeyframeAnimationPlayer implements IAnimation {
}
