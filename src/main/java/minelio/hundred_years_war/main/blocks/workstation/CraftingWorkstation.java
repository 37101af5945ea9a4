/*
 * Block of the crafting workstation: a craftsman works at it, crafting the recipe set in its 3x3
 * template from the materials in its store. Using it opens the recipe menu, from which the store
 * menu is reached.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class CraftingWorkstation extends WorkstationBlock {
    public static final MapCodec<CraftingWorkstation> CODEC = simpleCodec(CraftingWorkstation::new);

    public CraftingWorkstation(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.CRAFTING;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CraftingWorkstationBlockEntity(pos, state);
    }
}
