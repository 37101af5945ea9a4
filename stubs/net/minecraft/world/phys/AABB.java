// Stand-in for net.minecraft.world.phys.AABB: the host type the mod compiles and runs against.
package net.minecraft.world.phys;

public class AABB {
}
