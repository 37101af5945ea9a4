/*
 * Menu of the player's own supply store, opened from the command wheel: nine input slots for food
 * (x 8, y 35) above the player inventory (y 120, hotbar 178). Convert turns the food in the slots
 * into supply of the player's PLAYER source, item by item while the whole value of an item still
 * fits under the maximum, like a supply point does; food that is left goes back to the player when
 * the menu closes. Stored and maximum supply, the number of units the store feeds and their daily
 * consumption reach the client as data slots. Data slots carry 16-bit values, so the consumption
 * is sent in tenths and capped at DAILY_CONSUMPTION_DISPLAY_CAP, and a flag tells the screen it
 * was capped.
 */
package minelio.hundred_years_war.main.supply;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

import minelio.hundred_years_war.main.blocks.workstation.WorkstationScreenHandler;

public class PlayerSupplyScreenHandler extends AbstractContainerMenu {
    private static final int INPUT_SLOTS = 9;
    private static final int DATA_COUNT = 5;
    /** Largest daily consumption the data slots can show, in supply per day. */
    public static final double DAILY_CONSUMPTION_DISPLAY_CAP = 3000.0;
    public static final MenuType<PlayerSupplyScreenHandler> TYPE = IMenuTypeExtension.create((syncId, inv, buf) -> new PlayerSupplyScreenHandler(syncId, inv, new SimpleContainerData(DATA_COUNT)));

    private final SimpleContainer input = new SimpleContainer(INPUT_SLOTS);
    private final ContainerData data;

    public PlayerSupplyScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, playerData(playerInventory.player));
    }

    private PlayerSupplyScreenHandler(int syncId, Inventory playerInventory, ContainerData data) {
        super(TYPE, syncId);
        this.data = data;
        for (int i = 0; i < INPUT_SLOTS; i++) {
            this.addSlot(new Slot(input, i, 8 + i * 18, 35) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.has(DataComponents.FOOD);
                }
            });
        }
        WorkstationScreenHandler.addPlayerInventory(this::addSlot, playerInventory, 120);
        this.addDataSlots(data);
    }

    /**
     * Live values of the player's store: stored, maximum, supplied units, daily consumption in
     * tenths (capped) and the capped flag.
     */
    private static ContainerData playerData(Player player) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                SupplyManager.SupplySource source = SupplyManager.getSupplySource(player.getUUID());
                double daily = SupplyManager.getDailyConsumption(player.getUUID());
                return switch (index) {
                    case 0 -> source == null ? 0 : (int) Math.round(source.getSupplyValue());
                    case 1 -> source == null ? 0 : (int) Math.round(source.getMaxSupply());
                    case 2 -> SupplyManager.getSuppliedEntityCount(player.getUUID());
                    case 3 -> (int) Math.round(Math.min(daily, DAILY_CONSUMPTION_DISPLAY_CAP) * 10.0);
                    default -> daily > DAILY_CONSUMPTION_DISPLAY_CAP ? 1 : 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    public double getStoredSupply() {
        return data.get(0);
    }

    public double getMaxStoredSupply() {
        return data.get(1);
    }

    public int getSuppliedEntityCount() {
        return data.get(2);
    }

    public double getDailyConsumption() {
        return data.get(3) / 10.0;
    }

    public boolean isDailyConsumptionClamped() {
        return data.get(4) != 0;
    }

    public double getDailyConsumptionDisplayCap() {
        return DAILY_CONSUMPTION_DISPLAY_CAP;
    }

    /**
     * Converts the food in the input slots into the player's supply. An item is eaten only when
     * its whole value fits, so a nearly full store keeps the larger food.
     */
    public void convertToSupply(ServerPlayer player) {
        SupplyManager.SupplySource source = SupplyManager.getSupplySource(player.getUUID());
        if (source == null) {
            return;
        }
        double stored = source.getSupplyValue();
        for (int i = 0; i < INPUT_SLOTS; i++) {
            ItemStack stack = input.getItem(i);
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food == null) {
                continue;
            }
            double value = SupplyManager.convertFoodToSupply(food.nutrition());
            while (!stack.isEmpty() && value > 0 && stored + value <= source.getMaxSupply()) {
                stack.shrink(1);
                stored += value;
            }
        }
        source.setSupplyValue(stored);
        input.setChanged();
        broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (index >= INPUT_SLOTS && slot.hasItem() && !slot.getItem().has(DataComponents.FOOD)) {
            return ItemStack.EMPTY;
        }
        return WorkstationScreenHandler.quickMove(this.slots, this::moveItemStackTo, index, INPUT_SLOTS);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Unconverted food goes back to the player, or drops when the inventory is full.
        if (!player.level().isClientSide) {
            this.clearContainer(player, input);
        }
    }
}
