/*
 * Block of the breeding workstation: a breeder works at it, feeding the animals in its range from
 * its store so they breed, up to the station's animal limit. Using it opens the breeding
 * workstation menu.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class BreedingWorkstation extends WorkstationBlock {
    public static final MapCodec<BreedingWorkstation> CODEC = simpleCodec(BreedingWorkstation::new);

    public BreedingWorkstation(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.BREEDING;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BreedingWorkstationBlockEntity(pos, state);
    }
}
