// Stand-in for dev.kosmx.playerAnim.core.util.Ease: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
}
