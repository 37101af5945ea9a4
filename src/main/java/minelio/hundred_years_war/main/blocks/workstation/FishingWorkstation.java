/*
 * Block of the fishing workstation: a fisher works at it, catching fish in the water in front of
 * it, and the catch ends up in its store. Using it opens the fishing workstation menu.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class FishingWorkstation extends WorkstationBlock {
    public static final MapCodec<FishingWorkstation> CODEC = simpleCodec(FishingWorkstation::new);

    public FishingWorkstation(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.FISHING;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FishingWorkstationBlockEntity(pos, state);
    }
}
