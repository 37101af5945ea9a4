/*
 * Answers vertical-movement questions for pathfinding: whether a column of cells fits the entity,
 * whether a cell belongs to a ladder, and where a mob dropping from a position would stop.
 * findDownwardTarget scans downward to the first cell that is climbable, sits on top of a ladder,
 * or has a sturdy floor, and canDescendDirectly compares that stop with a planned node.
 * Passability throughout uses TrapdoorPathingHelper's ladder rule, so air, climbables and open or
 * wooden trapdoors count as free space.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class VerticalTraversalHelper {
    private VerticalTraversalHelper() {
    }

    public static boolean isPathfindingClimbable(BlockState state) {
        // Vines carry the climbable tag but are excluded here, so these checks treat them as not
        // climbable.
        return state != null
                && state.is(BlockTags.CLIMBABLE)
                && !isIgnoredVine(state);
    }

    public static boolean isIgnoredVine(BlockState state) {
        return state != null && (state.is(Blocks.VINE)
                || state.is(Blocks.CAVE_VINES)
                || state.is(Blocks.CAVE_VINES_PLANT)
                || state.is(Blocks.TWISTING_VINES)
                || state.is(Blocks.TWISTING_VINES_PLANT)
                || state.is(Blocks.WEEPING_VINES)
                || state.is(Blocks.WEEPING_VINES_PLANT));
    }

    public static boolean hasClimbableBelow(BlockGetter level, BlockPos fromPos, int maxFallDistance) {
        if (level == null || fromPos == null) {
            return false;
        }

        // A zero or negative distance still checks the block directly below; for example,
        // maxFallDistance 0 gives limit 1.
        int limit = Math.max(1, maxFallDistance);
        int minY = level.getMinBuildHeight();
        for (int drop = 1; drop <= limit; drop++) {
            BlockPos checkPos = fromPos.below(drop);
            // The scan ends at the world bottom instead of reading below the minimum build height.
            if (checkPos.getY() < minY) {
                break;
            }
            if (isPathfindingClimbable(level.getBlockState(checkPos))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPassableLadderEntry(BlockGetter level, BlockPos pos, int entityHeight) {
        // A ladder entry is a cell the entity fits in with a climbable block right beneath it, as
        // when standing on top of a ladder.
        return level != null
                && pos != null
                && hasPassableColumn(level, pos, entityHeight)
                && isPathfindingClimbable(level.getBlockState(pos.below()));
    }

    public static boolean isLadderTraversalCell(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        // A trapdoor counts as a ladder cell only when a climbable block lies directly above or
        // below it, as with a hatch over a ladder shaft.
        return isPathfindingClimbable(state)
                || (TrapdoorPathingHelper.isTrapdoor(state)
                && (isPathfindingClimbable(level.getBlockState(pos.below()))
                || isPathfindingClimbable(level.getBlockState(pos.above()))));
    }

    public static boolean isStandableLanding(BlockGetter level, BlockPos pos, int entityHeight) {
        if (level == null || pos == null || !hasPassableColumn(level, pos, entityHeight)) {
            return false;
        }

        BlockPos belowPos = pos.below();
        return level.getBlockState(belowPos).isFaceSturdy(level, belowPos, Direction.UP);
    }

    public static BlockPos findDownwardTarget(BlockGetter level, BlockPos fromPos, int entityHeight, int maxFallDistance) {
        if (level == null || fromPos == null) {
            return null;
        }

        int limit = Math.max(1, maxFallDistance);
        int minY = level.getMinBuildHeight();
        for (int drop = 1; drop <= limit; drop++) {
            BlockPos candidate = fromPos.below(drop);
            if (candidate.getY() < minY) {
                break;
            }

            // A blocked column ends the search with null, since a fall cannot pass a solid cell to
            // reach lower ones; from y 70 with height 2, a solid block at y 68 stops the scan at
            // drop 2.
            if (!hasPassableColumn(level, candidate, entityHeight)) {
                return null;
            }

            BlockState state = level.getBlockState(candidate);
            // Because the scan moves downward, the nearest cell meeting any of these three
            // conditions becomes the stop.
            if (isPathfindingClimbable(state)
                    || isPassableLadderEntry(level, candidate, entityHeight)
                    || isStandableLanding(level, candidate, entityHeight)) {
                return candidate;
            }
        }

        return null;
    }

    public static boolean canDescendDirectly(BlockGetter level, BlockPos fromPos, BlockPos targetPos, int entityHeight, int maxFallDistance) {
        BlockPos next = findDownwardTarget(level, fromPos, entityHeight, maxFallDistance);
        // The target must be exactly the first stop, so a target deeper in the same open shaft is
        // rejected.
        return next != null && next.equals(targetPos);
    }

    public static boolean hasPassableColumn(BlockGetter level, BlockPos pos, int entityHeight) {
        if (level == null || pos == null) {
            return false;
        }

        // Heights below 1 are raised to 1 so the cell at pos is always checked; the column runs
        // upward from pos.
        int height = Math.max(1, entityHeight);
        for (int dy = 0; dy < height; dy++) {
            BlockPos checkPos = pos.above(dy);
            if (!isPassableCell(level.getBlockState(checkPos))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPassableCell(BlockState state) {
        return TrapdoorPathingHelper.isPassableForLadderTraversal(state);
    }
}
