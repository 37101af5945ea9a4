// Stand-in for net.minecraft.world.phys.Vec3: the host type the mod compiles and runs against.
package net.minecraft.world.phys;

public class Vec3 {
}
