/*
 * Static helpers that let path finding treat waterlogged blocks as the blocks they are rather than
 * as water. isWaterlogged reads the block's WATERLOGGED flag, so a source or flowing water block
 * itself never counts. adjustPathType turns the WATER type the base evaluator gives such a cell
 * into the type the same block has without water. The evaluator has already blocked blocks that
 * cannot be walked through before it looks at water, so what is left is passable: walkable when
 * the block below has a collision shape, open otherwise.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.PathType;

public final class WaterloggedPathingHelper {
    private WaterloggedPathingHelper() {}

    public static boolean isWaterlogged(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED)
                && state.getValue(BlockStateProperties.WATERLOGGED);
    }

    /**
     * Only WATER cells of waterlogged blocks change; every other cell keeps the type given.
     */
    public static PathType adjustPathType(BlockGetter level, BlockPos pos, PathType pathType) {
        if (pathType != PathType.WATER) {
            return pathType;
        }
        BlockState state = level.getBlockState(pos);
        if (!isWaterlogged(state)) {
            return pathType;
        }
        BlockPos below = pos.below();
        return level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                ? PathType.OPEN : PathType.WALKABLE;
    }
}
