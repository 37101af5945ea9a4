// Stand-in for net.minecraft.world.level.pathfinder.PathFinder: the host type the mod compiles and runs against.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
    // ---- appended by the entity helper: vanilla members PathNavigation uses (no search yet: findPath returns null, and PathNavigation then walks a straight line) ----
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) { this.nodeEvaluator = nodeEvaluator; this.maxVisitedNodes = maxVisitedNodes; }
    public Path findPath(net.minecraft.world.level.PathNavigationRegion region, net.minecraft.world.entity.Mob mob, java.util.Set<net.minecraft.core.BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) { return null; }
}
