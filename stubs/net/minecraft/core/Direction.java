// Stand-in for net.minecraft.core.Direction: the host type the mod compiles and runs against.
package net.minecraft.core;

public enum Direction {
}
