// Stand-in for dev.kosmx.playerAnim.api.IPlayable (PlayerAnimator): a registered animation that can be played.
package dev.kosmx.playerAnim.api;

public interface IPlayable {
}
