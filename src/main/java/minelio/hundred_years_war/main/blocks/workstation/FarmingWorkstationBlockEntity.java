/*
 * Farming workstation: the field reaches from the block's own row forward, crops standing on the
 * block's layer and their soil one layer below. Each triggerWork picks up what lies in the field,
 * then does the first job it finds: harvest a fully grown crop into the store and replant it with
 * one of its seeds, plant a seed from the store on empty farmland, or, when seeds are at hand, till
 * a dirt or grass block under open air into farmland.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

public class FarmingWorkstationBlockEntity extends WorkstationBlockEntity {
    public FarmingWorkstationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FARMING_WORKSTATION.get(), pos, state, 0);
    }

    @Override protected int maxSideRange() { return 16; }
    @Override protected int maxForwardRange() { return 32; }
    @Override protected int bottomOffset() { return -1; }
    @Override protected int topOffset() { return 0; }

    @Override
    public void triggerWork() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        collectDroppedItems();
        int cropLayer = getBlockPos().getY();
        for (BlockPos pos : workPositions()) {
            if (pos.getY() != cropLayer) {
                continue;
            }
            BlockState state = serverLevel.getBlockState(pos);
            if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
                BlockPos cropPos = pos.immutable();
                if (harvestBlock(serverLevel, cropPos, state)) {
                    replant(serverLevel, cropPos, crop);
                }
                return;
            }
        }
        int seedSlot = findSlot(FarmingWorkstationBlockEntity::isSeed);
        if (seedSlot < 0) {
            return;
        }
        for (BlockPos pos : workPositions()) {
            if (pos.getY() == cropLayer && serverLevel.getBlockState(pos).isAir()
                    && serverLevel.getBlockState(pos.below()).is(Blocks.FARMLAND)) {
                plant(serverLevel, pos.immutable(), seedSlot);
                return;
            }
        }
        for (BlockPos pos : workPositions()) {
            if (pos.getY() != cropLayer || pos.equals(getBlockPos()) || !serverLevel.getBlockState(pos).isAir()) {
                continue;
            }
            BlockState soil = serverLevel.getBlockState(pos.below());
            if (soil.is(Blocks.DIRT) || soil.is(Blocks.GRASS_BLOCK)) {
                serverLevel.setBlock(pos.below(), Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
                return;
            }
        }
    }

    private static boolean isSeed(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof CropBlock;
    }

    /** Replants the crop from one of its own seeds in the store; without one the spot stays empty. */
    private void replant(ServerLevel serverLevel, BlockPos pos, CropBlock crop) {
        int slot = findSlot(stack -> stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == crop);
        if (slot >= 0 && serverLevel.getBlockState(pos.below()).is(Blocks.FARMLAND)) {
            items.get(slot).shrink(1);
            serverLevel.setBlock(pos, crop.getStateForAge(0), Block.UPDATE_ALL);
            setChanged();
        }
    }

    private void plant(ServerLevel serverLevel, BlockPos pos, int seedSlot) {
        ItemStack seed = items.get(seedSlot);
        Block crop = ((BlockItem) seed.getItem()).getBlock();
        serverLevel.setBlock(pos, crop.defaultBlockState(), Block.UPDATE_ALL);
        seed.shrink(1);
        setChanged();
    }
}
