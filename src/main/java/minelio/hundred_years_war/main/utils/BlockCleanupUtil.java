/*
 * Classifies block states that depend on support or can be swept away, and clears them to air on a
 * server level. isPreCleanCandidate and isSupportSensitiveBlock decide which states count.
 * clearTargetPosition removes one block and also its other half for two-block-tall states, with
 * clearDoublePlantColumn and clearDoublePlantDirect handling bush-type double plants. Logging
 * happens only when HywLogger.ENABLE_BLOCK_CLEANUP_LOG is set.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class BlockCleanupUtil {
    /**
     * All three flag constants hold the same value, so every setBlock call in this class passes
     * identical flags whichever one is chosen.
     */
    public static final int CLEAR_FLAGS = 50;
    public static final int CLEAR_FLAGS_WITH_NEIGHBORS = 50;
    public static final int DOUBLE_PLANT_CLEAR_FLAGS = 50;

    private BlockCleanupUtil() {
    }

    public static boolean isPreCleanCandidate(BlockState blockState) {
        if (blockState == null || blockState.isAir()) {
            return false;
        }

        // The fluid test runs before all others, so any state holding a fluid is rejected even if
        // a later check would accept it.
        if (!blockState.getFluidState().isEmpty()) {
            return false;
        }

        if (isDoublePlantBlock(blockState)) {
            return true;
        }

        if (blockState.is(BlockTags.REPLACEABLE) || blockState.is(BlockTags.CROPS) || blockState.canBeReplaced()) {
            return true;
        }

        // Any state that does not block motion counts; the column list below only matters for
        // states that do.
        if (!blockState.blocksMotion()) {
            return true;
        }

        return isColumnSupportBlock(blockState);
    }

    /**
     * A superset of the pre-clean candidates that also includes any two-high block with a half
     * property and any bed part.
     */
    public static boolean isSupportSensitiveBlock(BlockState blockState) {
        if (blockState == null || blockState.isAir()) {
            return false;
        }

        if (isPreCleanCandidate(blockState)) {
            return true;
        }

        if (blockState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return true;
        }

        return blockState.hasProperty(BlockStateProperties.BED_PART);
    }

    public static boolean isDoublePlantBlock(BlockState blockState) {
        // Requires both the half property and a BushBlock, so two-high blocks that are not bushes
        // go through the generic partner logic in clearTargetPosition instead.
        return blockState != null
                && blockState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && blockState.getBlock() instanceof BushBlock;
    }

    public static void clearDoublePlantColumn(ServerLevel level, BlockPos pos) {
        clearDoublePlantColumn(level, pos, null);
    }

    public static void clearDoublePlantColumn(ServerLevel level, BlockPos pos, String source) {
        if (level == null || pos == null) {
            return;
        }

        // Clearing a lower half also removes the plant above through clearDoublePlantDirect, so
        // the second call then finds air and does nothing; source is used only in the log line and
        // may be null.
        clearDoublePlantAt(level, pos, source);
        clearDoublePlantAt(level, pos.above(), source);
    }

    private static void clearDoublePlantAt(ServerLevel level, BlockPos pos, String source) {
        net.minecraft.world.level.block.state.BlockState blockState = level.getBlockState(pos);
        if (!isDoublePlantBlock(blockState)) {
            return;
        }
        if (HywLogger.ENABLE_BLOCK_CLEANUP_LOG) {
            String half = blockState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    ? blockState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF).toString()
                    : "none";
            HywLogger.LOGGER.info("Cleanup | Double plant cleared | source={} pos={} state={} half={}", source, pos, blockState, half);
        }
        clearTargetPosition(level, pos, blockState);
    }

    public static boolean isColumnSupportBlock(BlockState blockState) {
        return blockState.is(Blocks.BAMBOO)
                || blockState.is(Blocks.BAMBOO_SAPLING)
                || blockState.is(Blocks.SUGAR_CANE)
                || blockState.is(Blocks.CACTUS)
                || blockState.is(Blocks.KELP)
                || blockState.is(Blocks.KELP_PLANT)
                || blockState.is(Blocks.TWISTING_VINES)
                || blockState.is(Blocks.TWISTING_VINES_PLANT)
                || blockState.is(Blocks.WEEPING_VINES)
                || blockState.is(Blocks.WEEPING_VINES_PLANT)
                || blockState.is(Blocks.CAVE_VINES)
                || blockState.is(Blocks.CAVE_VINES_PLANT);
    }

    public static boolean clearTargetPosition(ServerLevel level, BlockPos pos, BlockState currentState) {
        // Nothing to clear counts as success; a destroy speed of -1 marks an unbreakable block,
        // which is left in place and reported as false.
        if (currentState == null || currentState.isAir()) {
            return true;
        }

        if (currentState.getDestroySpeed(level, pos) == -1.0F) {
            return false;
        }

        if (isDoublePlantBlock(currentState)) {
            return clearDoublePlantDirect(level, pos, currentState);
        }

        int clearFlags = resolveClearFlags(currentState);
        // The partner half is removed before this block, and the return value reflects only this
        // block's setBlock result.
        clearDoubleBlockPartner(level, pos, currentState, clearFlags);
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), clearFlags);
    }

    public static int resolveClearFlags(BlockState blockState) {
        if (blockState != null && blockState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return CLEAR_FLAGS;
        }
        return CLEAR_FLAGS_WITH_NEIGHBORS;
    }

    private static void clearDoubleBlockPartner(ServerLevel level, BlockPos pos, BlockState currentState, int clearFlags) {
        if (currentState == null || !currentState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return;
        }

        DoubleBlockHalf half = currentState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
        BlockState otherState = level.getBlockState(otherPos);
        // The partner must carry the opposite half and the same block; an upper half at y 65
        // checks y 64 for a matching lower half.
        if (otherState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && otherState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != half
                && otherState.is(currentState.getBlock())) {
            level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), clearFlags);
        }
    }

    private static boolean clearDoublePlantDirect(ServerLevel level, BlockPos pos, BlockState currentState) {
        if (level == null || pos == null || currentState == null) {
            return false;
        }

        DoubleBlockHalf half = currentState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
        BlockState otherState = level.getBlockState(otherPos);
        if (HywLogger.ENABLE_BLOCK_CLEANUP_LOG) {
            HywLogger.LOGGER.info("Cleanup | Double plant direct clear | pos={} otherPos={} state={} otherState={}", pos, otherPos, currentState, otherState);
        }
        // This position is cleared first, then the partner if it is a double plant of the same
        // block, without comparing halves; true is returned whatever setBlock reports.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), DOUBLE_PLANT_CLEAR_FLAGS);
        if (isDoublePlantBlock(otherState) && otherState.is(currentState.getBlock())) {
            level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), DOUBLE_PLANT_CLEAR_FLAGS);
        }

        return true;
    }
}
