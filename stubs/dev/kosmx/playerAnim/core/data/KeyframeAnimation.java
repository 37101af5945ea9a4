// Stand-in for dev.kosmx.playerAnim.core.data.KeyframeAnimation: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
}
