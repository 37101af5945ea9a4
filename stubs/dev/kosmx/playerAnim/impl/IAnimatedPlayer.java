// Stand-in for dev.kosmx.playerAnim.impl.IAnimatedPlayer: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.impl;

public interface IAnimatedPlayer {
}
