/*
 * Block of the farming workstation: a farmer works at it, harvesting, replanting and tilling the
 * field in its range, and the harvest ends up in its store. Using it opens the farming workstation
 * menu.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class FarmingWorkstation extends WorkstationBlock {
    public static final MapCodec<FarmingWorkstation> CODEC = simpleCodec(FarmingWorkstation::new);

    public FarmingWorkstation(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.FARMING;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FarmingWorkstationBlockEntity(pos, state);
    }
}
