/*
 * Supply point block. Placing it makes the placer its owner; its block entity registers itself as
 * a SUPPLY_POINT source and, ticking on the server, turns the food in its nine slots into supply.
 * Using it opens the supply point menu through the SUPPLY_POINT handshake, for players the owner
 * lets in (SupplyPointBlockEntity.canPlayerAccess); others get a refusal in the action bar.
 * Breaking it drops the food and removes the source, so the units it fed look for another.
 */
package minelio.hundred_years_war.main.supply;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

/**
 * The block's state carries no properties, so the block entity holds everything the supply point
 * knows.
 */
public class SupplyPointBlock extends BaseEntityBlock {
    /**
     * BaseEntityBlock requires a codec; simpleCodec rebuilds the block from its properties alone,
     * and codec() returns this instance.
     */
    public static final MapCodec<SupplyPointBlock> CODEC = simpleCodec(SupplyPointBlock::new);

    public SupplyPointBlock() {
        // strength(2.0F) sets both hardness and blast resistance to 2.
        this(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2.0F));
    }

    public SupplyPointBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block's model to
        // be drawn at all.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SupplyPointBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server level gets a ticker. createTickerHelper yields null unless the requested
        // type is SUPPLY_POINT, so the lambda only ever runs on a supply point block entity.
        return level.isClientSide ? null : createTickerHelper(type, ModBlockEntities.SUPPLY_POINT.get(),
                (lvl, blockPos, blockState, blockEntity) -> blockEntity.tick());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is set on the server only, and only when the placer is a player; any other
        // living placer leaves the owner unset here.
        if (!level.isClientSide && placer instanceof Player player && level.getBlockEntity(pos) instanceof SupplyPointBlockEntity supplyPoint) {
            supplyPoint.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The access check and the open request run on the server only; the client call just falls
        // through to the return below.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SupplyPointBlockEntity supplyPoint) {
            if (supplyPoint.canPlayerAccess(serverPlayer)) {
                ServerPacketHandler.sendOpenWorkstationSync(serverPlayer, pos, OpenWorkstationSyncPacket.WorkstationType.SUPPLY_POINT);
            } else {
                serverPlayer.displayClientMessage(Component.translatable("gui.hundred_years_war.supply.access_denied"), true);
            }
        }
        // Reports success on both sides (the hand swings on the client) even when access was
        // refused or no block entity was found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A state change that keeps this block is not a removal, so the food and the source
        // registration survive it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SupplyPointBlockEntity supplyPoint) {
            // Drops must happen before super.onRemove, which removes the block entity and with it
            // the inventory.
            Containers.dropContents(level, pos, supplyPoint);
            if (!level.isClientSide) {
                // The source is keyed by the block entity's id rather than its position.
                SupplyManager.unregisterSupplySource(supplyPoint.getBlockEntityId());
            }
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
