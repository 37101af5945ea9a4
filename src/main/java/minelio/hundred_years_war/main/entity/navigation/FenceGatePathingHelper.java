/*
 * Static helpers that let path finding treat fence gates like doors. They classify a block state
 * as a gate and read its open flag, turn a gate's path type into a walkable door when the mob may
 * use it, and open or close a gate in the world while firing the matching level event.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;

public final class FenceGatePathingHelper {
    private FenceGatePathingHelper() {}

    public static boolean isFenceGate(BlockState state) {
        return state.getBlock() instanceof FenceGateBlock;
    }

    public static boolean isOpen(BlockState state) {
        return isFenceGate(state) && state.getValue(FenceGateBlock.OPEN);
    }

    public static boolean isUsableFenceGate(BlockState state) {
        // Openness is ignored; any fence gate counts as usable.
        return isFenceGate(state);
    }

    /**
     * An open gate only needs door passing, while a closed gate also needs door opening. Non-gates
     * and mobs without the needed ability keep the evaluator's original type; for example, a
     * closed gate with canOpenDoors false stays as given.
     */
    public static PathType adjustBlockPathType(
            BlockState state, PathType originalType, boolean canOpenDoors, boolean canPassDoors) {
        if (!isFenceGate(state)) {
            return originalType;
        }
        if (isOpen(state)) {
            return canPassDoors ? PathType.WALKABLE_DOOR : originalType;
        }
        return canOpenDoors && canPassDoors ? PathType.WALKABLE_DOOR : originalType;
    }

    /**
     * Returns true only when the world actually changed. A non-gate, or a gate already in the
     * requested state, is left untouched and no event fires.
     */
    public static boolean setOpen(Level level, BlockPos pos, boolean open) {
        var state = level.getBlockState(pos);
        if (!isFenceGate(state) || isOpen(state) == open) {
            return false;
        }
        // Flag 2 sends the change to clients; 1008/1014 are the gate open/close sound events.
        level.setBlock(pos, state.setValue(FenceGateBlock.OPEN, open), Block.UPDATE_CLIENTS);
        level.levelEvent(null, open
                ? 1008
                : 1014, pos, 0);
        return true;
    }
}
