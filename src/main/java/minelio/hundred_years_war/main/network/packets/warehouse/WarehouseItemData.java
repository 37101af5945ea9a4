/*
 * One line of a warehouse's item list: a single-item template of the stack and how many of it the
 * warehouse's storage holds in total, which may exceed a stack's size. Written on the wire as the
 * template followed by the count.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;

public class WarehouseItemData {
    private final ItemStack item;
    private final int count;

    public WarehouseItemData(ItemStack item, int count) {
        this.item = item.copyWithCount(1);
        this.count = count;
    }

    public void encode(FriendlyByteBuf buf) {
        LegacyItemStackBuffer.writeItem(buf, item);
        buf.writeVarInt(count);
    }

    public static WarehouseItemData decode(FriendlyByteBuf buf) {
        return new WarehouseItemData(LegacyItemStackBuffer.readItem(buf), buf.readVarInt());
    }

    public ItemStack getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }
}
