/*
 * Sort buttons of the warehouse screen: move to the next sort key and/or flip the sort direction.
 * The screen is refreshed with the newly sorted list.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * Both flags may be set in one packet, and a packet with neither still triggers a resync.
 */
public class WarehouseSortPacket {
    private final BlockPos warehousePos;
    private final boolean changeSortType;
    private final boolean changeSortOrder;

    public WarehouseSortPacket(BlockPos warehousePos, boolean changeSortType, boolean changeSortOrder) {
        this.warehousePos = warehousePos;
        this.changeSortType = changeSortType;
        this.changeSortOrder = changeSortOrder;
    }

    /**
     * Field order must match decode: position, then the sort-type flag, then the sort-order flag.
     */
    public static void encode(WarehouseSortPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.warehousePos);
        buf.writeBoolean(packet.changeSortType);
        buf.writeBoolean(packet.changeSortOrder);
    }

    /**
     * The two booleans are read back in the same order encode writes them, so they keep their
     * meaning.
     */
    public static WarehouseSortPacket decode(FriendlyByteBuf buf) {
        return new WarehouseSortPacket(buf.readBlockPos(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(WarehouseSortPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending server player there is nothing to sort for, so the packet is
            // ignored.
            if (player == null) {
                return;
            }
            // A missing or replaced block entity, or a player no longer able to use it, drops the
            // packet silently with no resync.
            if (player.level().getBlockEntity(packet.warehousePos) instanceof WarehouseControlBlockEntity warehouse
                    && Container.stillValidBlockEntity(warehouse, player)) {
                // The key is cycled before the direction flips when both flags are set.
                if (packet.changeSortType) {
                    warehouse.cycleSortType();
                }
                if (packet.changeSortOrder) {
                    warehouse.toggleSortOrder();
                }
                // The resync runs even when neither flag changed anything.
                warehouse.syncAllDataToClient(player);
            }
        });
        context.setPacketHandled(true);
    }
}
