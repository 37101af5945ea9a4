/*
 * Warehouse control block: faces the way the placing player looked, which is the direction its
 * storage range reaches. Using it on the server starts the WAREHOUSE open handshake; once the
 * client acknowledges, the block entity opens as its own menu and sends the item list. Its server
 * ticker keeps the count of storage blocks in range up to date. Facing and the open handshake are
 * the workstations' (WorkstationBlock).
 */
package minelio.hundred_years_war.main.blocks.warehouse;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.blocks.workstation.WorkstationBlock;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class WarehouseControlBlock extends WorkstationBlock {
    public static final MapCodec<WarehouseControlBlock> CODEC = simpleCodec(WarehouseControlBlock::new);

    public WarehouseControlBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected OpenWorkstationSyncPacket.WorkstationType workstationType() {
        return OpenWorkstationSyncPacket.WorkstationType.WAREHOUSE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WarehouseControlBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.WAREHOUSE_CONTROL.get(),
                (lvl, blockPos, blockState, blockEntity) -> blockEntity.serverTick());
    }
}
