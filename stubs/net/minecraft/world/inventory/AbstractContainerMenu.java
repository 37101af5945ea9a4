// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu: an open container window with its slots and the carried stack.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * A click on a slot: a quick move repeats while the slot still holds the moved item; a pick-up click takes the whole
     * stack (button 0) or half of it (button 1) into the carried stack, or places all (0) or one (1) of the carried stack,
     * or swaps two different stacks.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && slot.getItem().is(moved.getItem()); ) moved = quickMoveStack(player, slotId);
            return;
        }
        ItemStack present = slot.getItem();
        if (carried.isEmpty()) {
            if (!present.isEmpty()) carried = slot.remove(button == 0 ? present.getCount() : (present.getCount() + 1) / 2);
        } else if (slot.mayPlace(carried)) {
            if (present.isEmpty() || ItemStack.isSameItemSameComponents(present, carried)) {
                int count = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - present.getCount());
                if (present.isEmpty()) slot.setByPlayer(carried.split(count));
                else if (count > 0) { present.grow(count); carried.shrink(count); }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack held = carried;
                carried = present;
                slot.setByPlayer(held);
            }
        }
        slot.setChanged();
    }
    public abstract boolean stillValid(Player player);

    /** Merges stack into slots [startIndex, endIndex): first onto equal stacks, then into the first empty slot; true if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack present = slot.getItem();
                if (!present.isEmpty() && ItemStack.isSameItemSameComponents(stack, present)) {
                    int total = present.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(present);
                    if (total <= max) {
                        stack.setCount(0); present.setCount(total); slot.setChanged(); moved = true;
                    } else if (present.getCount() < max) {
                        stack.shrink(max - present.getCount()); present.setCount(max); slot.setChanged(); moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }

    public void broadcastChanges() { }
    public void broadcastFullState() { }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    private final java.util.List<ContainerData> dataSlots = new java.util.ArrayList<>();

    /** Tracks the data for this menu; the stand-in has no client to send it to, so it is only kept. */
    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }

    /** The stand-in's contents and data packets as text: the stacks of the menu's own slots (not the player's inventory) and its data values. */
    public String describeForClient(Player player) {
        StringBuilder text = new StringBuilder();
        for (Slot slot : slots) {
            if (slot.container != player.getInventory() && slot.hasItem()) text.append(text.length() == 0 ? ": " : ", ").append(slot.getItem().getCount()).append(' ')
                    .append(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()));
        }
        for (ContainerData data : dataSlots) {
            text.append(" data");
            for (int i = 0; i < data.getCount(); i++) text.append(i == 0 ? "=" : ",").append(data.get(i));
        }
        return text.toString();
    }

    /** Gives every stack of the container back to the player, dropping what does not fit. */
    protected void clearContainer(Player player, net.minecraft.world.Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }
}
