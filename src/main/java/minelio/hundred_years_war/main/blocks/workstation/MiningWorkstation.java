/*
 * Block of the mining workstation: a miner works at it, digging out the area in front of it block
 * by block, and the drops end up in its store. Using it opens the mining workstation menu.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class MiningWorkstation extends WorkstationBlock {
    public static final MapCodec<MiningWorkstation> CODEC = simpleCodec(MiningWorkstation::new);

    public MiningWorkstation(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.MINING;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiningWorkstationBlockEntity(pos, state);
    }
}
