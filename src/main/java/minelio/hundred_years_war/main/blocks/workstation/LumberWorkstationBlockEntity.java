/*
 * Lumber workstation: the area reaches from the block's own row forward and from its layer up 15
 * blocks, tall enough for common trees. Each triggerWork picks up the saplings and logs lying in
 * the area, then either fells one log (lowest first, its drops going to the store) or, when no
 * log is left, plants one sapling from the store on open ground at a three-block grid so the
 * grown trees do not crowd each other.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

public class LumberWorkstationBlockEntity extends WorkstationBlockEntity {
    public LumberWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LUMBER_WORKSTATION.get(), pos, state, 0);
    }

    @Override protected int maxSideRange() { return 16; }
    @Override protected int maxForwardRange() { return 32; }
    @Override protected int bottomOffset() { return 0; }
    @Override protected int topOffset() { return 15; }

    @Override
    public void triggerWork() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        collectDroppedItems();
        for (BlockPos pos : workPositions()) {
            BlockState state = serverLevel.getBlockState(pos);
            if (state.is(BlockTags.LOGS)) {
                harvestBlock(serverLevel, pos.immutable(), state);
                return;
            }
        }
        plantSapling(serverLevel);
    }

    private void plantSapling(ServerLevel serverLevel) {
        int slot = findSlot(stack -> stack.is(ItemTags.SAPLINGS) && stack.getItem() instanceof BlockItem);
        if (slot < 0) {
            return;
        }
        ItemStack sapling = items.get(slot);
        Block saplingBlock = ((BlockItem) sapling.getItem()).getBlock();
        int layer = getBlockPos().getY();
        for (BlockPos pos : workPositions()) {
            if (pos.getY() != layer || Math.floorMod(pos.getX(), 3) != 0 || Math.floorMod(pos.getZ(), 3) != 0
                    || pos.equals(getBlockPos())) {
                continue;
            }
            BlockState planted = saplingBlock.defaultBlockState();
            if (serverLevel.getBlockState(pos).isAir() && planted.canSurvive(serverLevel, pos)) {
                serverLevel.setBlock(pos.immutable(), planted, Block.UPDATE_ALL);
                sapling.shrink(1);
                setChanged();
                return;
            }
        }
    }
}
