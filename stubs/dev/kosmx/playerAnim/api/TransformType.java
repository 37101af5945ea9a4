// Stand-in for dev.kosmx.playerAnim.api.TransformType: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.api;

public enum TransformType {
}
