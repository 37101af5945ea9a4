/*
 * Menu shared by the workstations that show their store: the 27 slots of the block entity in
 * three chest rows at y 18, then the player inventory at y 85 and the hotbar at y 143, the layout
 * the workstation screens draw from the vanilla chest texture. The server builds it around the
 * block entity itself; on the client the block entity is looked up at the position the open
 * request carried, and a blank 27-slot container stands in when none is loaded, so both sides
 * always have the same slots. Shift-clicking moves a stack between the store and the inventory.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class WorkstationScreenHandler<T extends BlockEntity> extends AbstractContainerMenu {
    private final T blockEntity;
    private final BlockPos blockPos;
    private final int storeSlots;

    protected WorkstationScreenHandler(MenuType<?> type, int syncId, Inventory playerInventory, T blockEntity, BlockPos pos) {
        super(type, syncId);
        this.blockEntity = blockEntity;
        this.blockPos = pos;
        Container store = blockEntity instanceof Container container ? container : new SimpleContainer(WorkstationBlockEntity.CONTAINER_SIZE);
        this.storeSlots = store.getContainerSize();
        store.startOpen(playerInventory.player);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(store, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        addPlayerInventory(this::addSlot, playerInventory, 85);
    }

    /**
     * Adds the player inventory rows from y and the hotbar 58 below; menus pass their own
     * addSlot.
     */
    public static void addPlayerInventory(java.util.function.Function<Slot, Slot> addSlot, Inventory playerInventory, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot.apply(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot.apply(new Slot(playerInventory, col, 8 + col * 18, y + 58));
        }
    }

    /**
     * The block entity of the type this menu was opened for, or null when the client has none
     * loaded at the position.
     */
    public T getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public boolean stillValid(Player player) {
        if (blockEntity == null) {
            return player.level().isClientSide;
        }
        return Container.stillValidBlockEntity(blockEntity, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMove(this.slots, this::moveItemStackTo, index, storeSlots);
    }

    /**
     * Moves the stack in slot index between the first storeSlots slots and the player slots after
     * them; returns the original stack, or EMPTY when nothing moved.
     */
    public static ItemStack quickMove(java.util.List<Slot> slots, Mover mover, int index, int storeSlots) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < storeSlots
                ? mover.move(stack, storeSlots, slots.size(), true)
                : mover.move(stack, 0, storeSlots, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    /** A menu's own moveItemStackTo, passed in by the menu. */
    public interface Mover {
        boolean move(ItemStack stack, int start, int end, boolean reverse);
    }
}
