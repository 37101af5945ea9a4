// Stand-in for net.minecraft.world.level.pathfinder.NodeEvaluator: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
}
