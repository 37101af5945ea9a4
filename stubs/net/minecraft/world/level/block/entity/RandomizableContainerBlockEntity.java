// Stand-in for net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: a container block entity that may still hold an unrolled loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    protected ResourceKey<LootTable> lootTable;
    protected long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    public void setLootTable(ResourceKey<LootTable> lootTable) { this.lootTable = lootTable; }

    public void setLootTable(ResourceKey<LootTable> lootTable, long seed) { this.lootTable = lootTable; this.lootTableSeed = seed; }

    public boolean canOpen(Player player) { return true; }

    @Override public int getContainerSize() { return getItems().size(); }

    @Override public boolean isEmpty() {
        for (ItemStack s : getItems()) if (!s.isEmpty()) return false;
        return true;
    }

    /**
     * Reads the slot as it is, while Minecraft's container first rolls any pending loot table into
     * the items, which nothing here does.
     */
    @Override public ItemStack getItem(int slot) { return getItems().get(slot); }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItems().get(slot);
        ItemStack part = s.isEmpty() || amount <= 0 ? ItemStack.EMPTY : s.split(amount);
        if (!part.isEmpty()) setChanged();
        return part;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return s;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        stack.limitSize(getMaxStackSize());
        setChanged();
    }

    /**
     * Always true here, while Minecraft checks that the block entity is still in place and the
     * player is near enough.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override public void clearContent() { getItems().clear(); }
}
