// Stand-in for net.minecraft.world.phys.shapes.VoxelShape: the host type the mod compiles and runs against.
package net.minecraft.world.phys.shapes;

public abstract class VoxelShape {
}
