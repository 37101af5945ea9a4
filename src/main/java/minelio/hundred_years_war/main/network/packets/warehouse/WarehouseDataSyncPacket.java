/*
 * Full contents of a warehouse for its open screen: the control block's position, every item line,
 * total and used storage capacity, and the current sort key and direction. Sent after the menu
 * opens and after every change made through the warehouse packets.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class WarehouseDataSyncPacket {
    private final BlockPos blockPos;
    /**
     * This list is an unmodifiable copy, and getDisplayItems returns it as is.
     */
    private final List<WarehouseItemData> displayItems;
    private final int totalCapacity;
    private final int usedCapacity;
    private final String sortType;
    private final boolean sortAscending;

    public WarehouseDataSyncPacket(BlockPos blockPos, List<WarehouseItemData> displayItems, int totalCapacity,
                                   int usedCapacity, String sortType, boolean sortAscending) {
        this.blockPos = blockPos;
        // List.copyOf throws on a null list or a null element, and later changes to the caller's
        // list do not show up in this packet.
        this.displayItems = List.copyOf(displayItems);
        this.totalCapacity = totalCapacity;
        this.usedCapacity = usedCapacity;
        // A null sort key becomes an empty string so writeUtf can write it.
        this.sortType = sortType == null ? "" : sortType;
        this.sortAscending = sortAscending;
    }

    public static void encode(WarehouseDataSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        // The item count comes first so decode knows how many WarehouseItemData entries to read.
        buf.writeVarInt(packet.displayItems.size());
        for (WarehouseItemData item : packet.displayItems) {
            item.encode(buf);
        }
        buf.writeVarInt(packet.totalCapacity);
        buf.writeVarInt(packet.usedCapacity);
        buf.writeUtf(packet.sortType);
        buf.writeBoolean(packet.sortAscending);
    }

    public static WarehouseDataSyncPacket decode(FriendlyByteBuf buf) {
        BlockPos blockPos = buf.readBlockPos();
        int count = buf.readVarInt();
        // The starting capacity is capped at 4096, so a large count does not reserve that much
        // room up front; the list still grows to hold every item read.
        List<WarehouseItemData> items = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            items.add(WarehouseItemData.decode(buf));
        }
        // Java evaluates arguments left to right, so the capacities, sort key and direction are
        // read in the same order encode wrote them.
        return new WarehouseDataSyncPacket(blockPos, items, buf.readVarInt(), buf.readVarInt(), buf.readUtf(),
                buf.readBoolean());
    }

    public static void handle(WarehouseDataSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The handler runs only on the client; on a dedicated server the queued work does nothing.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onWarehouseDataSync(packet)));
        context.setPacketHandled(true);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public List<WarehouseItemData> getDisplayItems() {
        return displayItems;
    }

    public int getTotalCapacity() {
        return totalCapacity;
    }

    public int getUsedCapacity() {
        return usedCapacity;
    }

    public String getSortType() {
        return sortType;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }
}
