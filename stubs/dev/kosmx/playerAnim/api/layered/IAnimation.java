// Stand-in for dev.kosmx.playerAnim.api.layered.IAnimation: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
}
