/*
 * Mining workstation: the area starts one row in front of the block and reaches "up" rows
 * forward; its height runs from the block's layer to "down" layers below (negative) or above
 * (positive). Defaults 3/3/3/-1, limits 0..25 to the sides, 0..50 forward and -50..50 in height,
 * the bounds of the range screen. Each triggerWork digs out the next solid block from the top
 * layer down, skipping fluids, unbreakable blocks and blocks with a block entity; its drops go to
 * the store, and a full store stops the digging.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

public class MiningWorkstationBlockEntity extends WorkstationBlockEntity {
    public MiningWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINING_WORKSTATION_BLOCK_ENTITY.get(), pos, state, -1);
    }

    @Override protected int maxSideRange() { return 25; }
    @Override protected int maxForwardRange() { return 50; }
    @Override protected int minDownRange() { return -50; }
    @Override protected int maxDownRange() { return 50; }
    @Override protected int forwardStart() { return 1; }
    @Override protected int bottomOffset() { return Math.min(0, getWorkRangeDown()); }
    @Override protected int topOffset() { return Math.max(0, getWorkRangeDown()); }

    @Override
    public void triggerWork() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        AABB area = getWorkArea();
        for (int y = Mth.floor(area.maxY) - 1; y >= Mth.floor(area.minY); y--) {
            for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(area.minX), y, Mth.floor(area.minZ),
                    Mth.floor(area.maxX) - 1, y, Mth.floor(area.maxZ) - 1)) {
                BlockState state = serverLevel.getBlockState(pos);
                if (state.isAir() || !state.getFluidState().isEmpty() || pos.equals(getBlockPos())
                        || state.getDestroySpeed(serverLevel, pos) < 0 || serverLevel.getBlockEntity(pos) != null) {
                    continue;
                }
                harvestBlock(serverLevel, pos.immutable(), state);
                return;
            }
        }
    }
}
