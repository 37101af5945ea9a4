/*
 * Fishing workstation: the fishing ground starts one row in front of the block and reaches "up"
 * rows forward, from the block's layer to "down" layers below (negative) or above. Each
 * triggerWork casts into the water source blocks found there: the more water (up to nine blocks),
 * the better the one-in-ten chance of a catch, which follows the weights of vanilla fishing's fish
 * table (cod 60, salmon 25, pufferfish 13, tropical fish 2) and goes into the store while it has
 * room.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

public class FishingWorkstationBlockEntity extends WorkstationBlockEntity {
    private static final int FULL_WATER = 9;

    public FishingWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FISHING_WORKSTATION_BLOCK_ENTITY.get(), pos, state, -2);
    }

    @Override protected int maxSideRange() { return 16; }
    @Override protected int maxForwardRange() { return 32; }
    @Override protected int minDownRange() { return -16; }
    @Override protected int maxDownRange() { return 16; }
    @Override protected int forwardStart() { return 1; }
    @Override protected int bottomOffset() { return Math.min(0, getWorkRangeDown()); }
    @Override protected int topOffset() { return Math.max(0, getWorkRangeDown()); }

    @Override
    public void triggerWork() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        int water = 0;
        for (BlockPos pos : workPositions()) {
            FluidState fluid = serverLevel.getFluidState(pos);
            if (fluid.is(FluidTags.WATER) && fluid.isSource() && ++water >= FULL_WATER) {
                break;
            }
        }
        if (water == 0 || serverLevel.random.nextFloat() >= 0.1F * water / FULL_WATER) {
            return;
        }
        int roll = serverLevel.random.nextInt(100);
        ItemStack fish = new ItemStack(roll < 60 ? Items.COD : roll < 85 ? Items.SALMON : roll < 98 ? Items.PUFFERFISH : Items.TROPICAL_FISH);
        if (canFit(fish)) {
            insertItem(fish);
        }
    }
}
