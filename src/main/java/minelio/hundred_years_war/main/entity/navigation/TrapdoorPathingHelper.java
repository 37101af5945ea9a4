/*
 * Classifies block states for mob pathing around trapdoors and opens or closes a trapdoor in the
 * world. The passability checks feed the vertical traversal helpers, and setOpen is the only
 * method here that writes to the level.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public final class TrapdoorPathingHelper {
    private TrapdoorPathingHelper() {
    }

    public static boolean isHandOpenableTrapdoor(BlockState state) {
        return isTrapdoor(state) && state.is(BlockTags.WOODEN_TRAPDOORS);
    }

    public static boolean isUsableTrapdoor(BlockState state) {
        return isHandOpenableTrapdoor(state);
    }

    public static boolean isPassableForNavigation(BlockState state) {
        // A closed trapdoor blocks ordinary navigation even when a mob could open it.
        return state.isAir() || isTrapdoorOpen(state);
    }

    /**
     * Ladder traversal also admits a closed wooden trapdoor, which can be opened on the way, while
     * a closed trapdoor of any other kind still blocks.
     */
    public static boolean isPassableForLadderTraversal(BlockState state) {
        return state.isAir()
                || state.is(BlockTags.CLIMBABLE)
                || isTrapdoorOpen(state)
                || isUsableTrapdoor(state);
    }

    public static boolean setOpen(Level level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        // Returns false for anything that is not a trapdoor and for requests that would change
        // nothing, so true means the state really changed.
        if (!isTrapdoor(state) || isTrapdoorOpen(state) == open) {
            return false;
        }

        level.setBlock(pos, state.setValue(TrapDoorBlock.OPEN, open), Block.UPDATE_CLIENTS);
        // A waterlogged trapdoor gets a water tick scheduled, so the fluid is updated after the
        // change.
        if (state.getValue(TrapDoorBlock.WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return true;
    }

    public static boolean isTrapdoor(BlockState state) {
        return state.getBlock() instanceof TrapDoorBlock;
    }

    public static boolean isTrapdoorOpen(BlockState state) {
        return isTrapdoor(state) && state.getValue(TrapDoorBlock.OPEN);
    }
}
