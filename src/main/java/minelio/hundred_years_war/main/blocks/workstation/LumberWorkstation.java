/*
 * Block of the lumber workstation: a lumberjack works at it, felling the trees in its range and
 * replanting saplings, and the logs end up in its store. Using it opens the lumber workstation
 * menu.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class LumberWorkstation extends WorkstationBlock {
    public static final MapCodec<LumberWorkstation> CODEC = simpleCodec(LumberWorkstation::new);

    public LumberWorkstation(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.LUMBER;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LumberWorkstationBlockEntity(pos, state);
    }
}
