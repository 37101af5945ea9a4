// Stand-in for net.minecraft.world.level.pathfinder.PathComputationType: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
}
