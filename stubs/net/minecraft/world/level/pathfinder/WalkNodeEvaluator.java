// Stand-in for net.minecraft.world.level.pathfinder.WalkNodeEvaluator: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator extends NodeEvaluator {
}
