/*
 * Deposit button of the warehouse screen: the warehouse block entity moves what the player offers
 * (the carried stack, else the inventory's main slots) into its storage, as far as there is room.
 * The screen is refreshed afterwards.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

public class WarehouseItemDepositPacket {
    private final BlockPos warehousePos;

    public WarehouseItemDepositPacket(BlockPos warehousePos) {
        this.warehousePos = warehousePos;
    }

    public static void encode(WarehouseItemDepositPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.warehousePos);
    }

    public static WarehouseItemDepositPacket decode(FriendlyByteBuf buf) {
        return new WarehouseItemDepositPacket(buf.readBlockPos());
    }

    public static void handle(WarehouseItemDepositPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            if (player.level().getBlockEntity(packet.warehousePos) instanceof WarehouseControlBlockEntity warehouse
                    && Container.stillValidBlockEntity(warehouse, player)) {
                warehouse.depositItems(player);
                warehouse.syncAllDataToClient(player);
            }
        });
        context.setPacketHandled(true);
    }
}
