// Stand-in for net.minecraft.core.Rotations: the host type the mod compiles and runs against.
package net.minecraft.core;

public class Rotations {
}
