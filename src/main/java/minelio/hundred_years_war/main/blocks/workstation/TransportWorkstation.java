/*
 * Block of the transport (logistics) workstation: a porter works at it, carrying goods from its
 * store to the containers named by its routes. Using it opens the transport workstation menu; its
 * routes are edited through a bound transport order.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class TransportWorkstation extends WorkstationBlock {
    public static final MapCodec<TransportWorkstation> CODEC = simpleCodec(TransportWorkstation::new);

    public TransportWorkstation(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.TRANSPORT;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TransportWorkstationBlockEntity(pos, state);
    }
}
