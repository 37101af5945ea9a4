/*
 * The route list of a transport order: each route names a target container position, optionally
 * an item filter (an empty stack moves anything) and how many items one run moves (0 = as many
 * as fit). The same data lives on a transport order item and on the transport workstation it is
 * bound to, and travels between client and server as NBT: "Routes", a list of {Target (long),
 * Filter (item stack, omitted when empty), Amount}. Item stacks need the registry provider, hence
 * the provider arguments.
 */
package minelio.hundred_years_war.main.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class TransportData {
    /** One stop of the order. */
    public record Route(BlockPos target, ItemStack filter, int amount) {
        public Route {
            target = target.immutable();
            filter = filter == null ? ItemStack.EMPTY : filter.copy();
            amount = Math.max(0, amount);
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public TransportData() {
    }

    /** The routes in run order; the list is live, so edits change this data. */
    public List<Route> getRoutes() {
        return routes;
    }

    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Route route : routes) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Target", route.target().asLong());
            if (!route.filter().isEmpty()) {
                entry.put("Filter", route.filter().save(provider));
            }
            entry.putInt("Amount", route.amount());
            list.add(entry);
        }
        tag.put("Routes", list);
        return tag;
    }

    /** Replaces the routes with those in the tag; unreadable filters load as empty. */
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        routes.clear();
        ListTag list = tag.getList("Routes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ItemStack filter = entry.contains("Filter", Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(provider, entry.getCompound("Filter")) : ItemStack.EMPTY;
            routes.add(new Route(BlockPos.of(entry.getLong("Target")), filter, entry.getInt("Amount")));
        }
    }
}
