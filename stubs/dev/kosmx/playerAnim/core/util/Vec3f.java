// Stand-in for dev.kosmx.playerAnim.core.util.Vec3f: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.core.util;

public class Vec3f {
}
