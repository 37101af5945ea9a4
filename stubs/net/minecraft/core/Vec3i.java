// Stand-in for net.minecraft.core.Vec3i: the host type the mod compiles and runs against.
package net.minecraft.core;

public class Vec3i {
}
