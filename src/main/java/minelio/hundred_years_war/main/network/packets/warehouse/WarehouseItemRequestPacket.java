/*
 * A click on an item line of the warehouse screen: take that item out of the warehouse into the
 * player's inventory. The click modifiers choose the amount (shift for a full stack, right click
 * for half); the warehouse block entity applies them. The sender must be able to use the warehouse,
 * and the screen is refreshed afterwards.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;

public class WarehouseItemRequestPacket {
    private final BlockPos warehousePos;
    private final ItemStack requestItem;
    private final boolean shiftClick;
    private final boolean rightClick;

    public WarehouseItemRequestPacket(BlockPos warehousePos, ItemStack requestItem, boolean shiftClick, boolean rightClick) {
        this.warehousePos = warehousePos;
        this.requestItem = requestItem == null ? ItemStack.EMPTY : requestItem;
        this.shiftClick = shiftClick;
        this.rightClick = rightClick;
    }

    public static void encode(WarehouseItemRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.warehousePos);
        LegacyItemStackBuffer.writeItem(buf, packet.requestItem);
        buf.writeBoolean(packet.shiftClick);
        buf.writeBoolean(packet.rightClick);
    }

    public static WarehouseItemRequestPacket decode(FriendlyByteBuf buf) {
        return new WarehouseItemRequestPacket(buf.readBlockPos(), LegacyItemStackBuffer.readItem(buf), buf.readBoolean(),
                buf.readBoolean());
    }

    public static void handle(WarehouseItemRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || packet.requestItem.isEmpty()) {
                return;
            }
            if (player.level().getBlockEntity(packet.warehousePos) instanceof WarehouseControlBlockEntity warehouse
                    && Container.stillValidBlockEntity(warehouse, player)) {
                warehouse.requestItem(player, packet.requestItem, packet.shiftClick, packet.rightClick);
                warehouse.syncAllDataToClient(player);
            }
        });
        context.setPacketHandled(true);
    }
}
