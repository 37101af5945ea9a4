// Stand-in for net.minecraft.world.level.pathfinder.PathfindingContext: what a node evaluator reads while it runs (level, mob, cached path types).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

public class PathfindingContext {
    private final CollisionGetter level;
    private final BlockPos mobPosition;
    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
        this.mobPosition = mob.blockPosition();
    }

    /**
     * No path-type cache here: each call reads the block state again, where the game's context
     * uses the server level's cache when it has one.
     */
    public PathType getPathTypeFromState(int x, int y, int z) { return WalkNodeEvaluator.getPathTypeFromState(level, mutablePos.set(x, y, z)); }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    public CollisionGetter level() { return level; }

    public BlockPos mobPosition() { return mobPosition; }
}
