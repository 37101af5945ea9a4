// Stand-in for net.minecraft.core.BlockPos: the host type the mod compiles and runs against.
package net.minecraft.core;

public class BlockPos extends Vec3i {
}
