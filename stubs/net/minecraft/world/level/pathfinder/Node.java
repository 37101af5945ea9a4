// Stand-in for net.minecraft.world.level.pathfinder.Node: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public class Node {
}
