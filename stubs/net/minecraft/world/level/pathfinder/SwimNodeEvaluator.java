// Stand-in for net.minecraft.world.level.pathfinder.SwimNodeEvaluator: nodes through water in all six directions.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class SwimNodeEvaluator extends NodeEvaluator {
    private final boolean allowBreaching;

    public SwimNodeEvaluator(boolean allowBreaching) { this.allowBreaching = allowBreaching; }

    @Override
    public Node getStart() { return getNode(Mth.floor(mob.getBoundingBox().minX), Mth.floor(mob.getBoundingBox().minY + 0.5), Mth.floor(mob.getBoundingBox().minZ)); }

    @Override
    public Target getTarget(double x, double y, double z) { return getTargetNodeAt(x, y, z); }

    @Override
    public int getNeighbors(Node[] out, Node node) {
        int count = 0;
        // Only the six face neighbours are tried; the game's evaluator also tries the four
        // horizontal diagonals when both side neighbours are acceptable.
        for (Direction d : Direction.values()) {
            Node n = findAcceptedNode(node.x + d.getStepX(), node.y + d.getStepY(), node.z + d.getStepZ());
            if (n != null && !n.closed) out[count++] = n;
        }
        return count;
    }

    protected Node findAcceptedNode(int x, int y, int z) {
        PathType type = getPathType(currentContext, x, y, z);
        if (!(allowBreaching && type == PathType.BREACH) && type != PathType.WATER) return null;
        float malus = mob.getPathfindingMalus(type);
        if (malus < 0.0F) return null;
        Node node = getNode(x, y, z);
        node.type = type;
        node.costMalus = Math.max(node.costMalus, malus);
        if (currentContext.level().getFluidState(new BlockPos(x, y, z)).isEmpty()) node.costMalus += 8.0F;
        return node;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        // Only the single cell is checked, not every cell the mob's width, height and depth cover,
        // as the game does.
        BlockPos pos = new BlockPos(x, y, z);
        var fluid = context.level().getFluidState(pos);
        var state = context.level().getBlockState(pos);
        if (fluid.isEmpty() && state.isPathfindable(PathComputationType.WATER) && state.isAir()) return PathType.BREACH;
        return fluid.is(FluidTags.WATER) ? PathType.WATER : PathType.BLOCKED;
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) { return getPathType(context, x, y, z); }
}
