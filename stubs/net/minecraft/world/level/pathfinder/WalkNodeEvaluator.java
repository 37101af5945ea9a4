// Stand-in for net.minecraft.world.level.pathfinder.WalkNodeEvaluator: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator extends NodeEvaluator {
    // ---- appended by the entity helper: vanilla static PathNavigation uses (placeholder until the pathfinder owner lands the real one) ----
    public static double getFloorLevel(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) { return pos.getY(); }
}
