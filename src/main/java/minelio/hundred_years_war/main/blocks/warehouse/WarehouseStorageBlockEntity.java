/*
 * One storage block of a warehouse: a plain 27-slot container, saved like a chest. A warehouse
 * control block counts every storage block in its range and treats their slots as one shared
 * store; breaking the block drops what it holds.
 */
package minelio.hundred_years_war.main.blocks.warehouse;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

/**
 * The only menu-free access is through the Container methods, which the warehouse control block
 * calls directly.
 */
public class WarehouseStorageBlockEntity extends BlockEntity implements Container {
    /**
     * Each storage block adds 27 slots to the capacity the control block reports.
     */
    public static final int CONTAINER_SIZE = 27;

    /**
     * Fixed length with EMPTY in unused slots, never null, so callers can test isEmpty on any slot
     * from 0 to 26.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);

    public WarehouseStorageBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WAREHOUSE_STORAGE.get(), pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The list is rebuilt before loading because loadAllItems fills only the slots present in
        // the tag; the others must become empty rather than keep their old stacks.
        items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Returns the live stack, not a copy. The control block grows it in place and then calls
        // setChanged itself.
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Splits off up to amount from the slot and marks the entity changed only when something
        // was taken.
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // A stack larger than allowed is trimmed in place to the smaller of the container's limit
        // and the item's own.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // The clear keeps all 27 slots and sets each one to EMPTY.
        items.clear();
        setChanged();
    }
}
