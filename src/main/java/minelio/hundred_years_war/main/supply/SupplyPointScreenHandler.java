/*
 * Menu of a supply point: its nine food slots as a 3x3 grid (x 62, y 17, the dispenser layout)
 * above the player inventory (y 84, hotbar 142). Only food goes into the grid. The stored and
 * maximum supply travel as data slots, so the screen follows the balance while food is converted;
 * range, range display and owner are read from the block entity, which the client gets in its
 * update tag. The client reads the block position from the open request.
 */
package minelio.hundred_years_war.main.supply;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

import minelio.hundred_years_war.main.blocks.workstation.WorkstationScreenHandler;

public class SupplyPointScreenHandler extends AbstractContainerMenu {
    /**
     * The client-side factory gets the extra data buffer from the open request, which clientCreate
     * reads the position from.
     */
    public static final MenuType<SupplyPointScreenHandler> TYPE = IMenuTypeExtension.create(SupplyPointScreenHandler::clientCreate);
    /**
     * Grid slots take menu indices 0 to 8; the player inventory starts at index 9, which
     * quickMoveStack uses as its boundary.
     */
    private static final int FOOD_SLOTS = 9;

    private final SupplyPointBlockEntity blockEntity;
    private final BlockPos blockPos;
    private final ContainerData data;

    public SupplyPointScreenHandler(int syncId, Inventory playerInventory, SupplyPointBlockEntity supplyPoint) {
        // The server menu reads its two data values live from the block entity through supplyData.
        this(syncId, playerInventory, supplyPoint, supplyPoint.getBlockPos(), supplyData(supplyPoint));
    }

    private SupplyPointScreenHandler(int syncId, Inventory playerInventory, SupplyPointBlockEntity supplyPoint, BlockPos pos, ContainerData data) {
        super(TYPE, syncId);
        this.blockEntity = supplyPoint;
        this.blockPos = pos;
        this.data = data;
        // When the client cannot find the block entity, a throwaway nine-slot container keeps the
        // slot count and indices identical to the server's, so slot sync still lines up.
        Container food = supplyPoint != null ? supplyPoint : new SimpleContainer(FOOD_SLOTS);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Container index runs row by row; row 1, col 2 gives index 5 at x 98, y 35.
                this.addSlot(new Slot(food, col + row * 3, 62 + col * 18, 17 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // Accepts only stacks with the FOOD data component; shift-clicks go
                        // through moveItemStackTo, which checks this too before filling an empty
                        // slot.
                        return stack.has(DataComponents.FOOD);
                    }
                });
            }
        }
        // Added after the grid, so player slots occupy the menu indices from 9 on.
        WorkstationScreenHandler.addPlayerInventory(this::addSlot, playerInventory, 84);
        // Registers the two values for syncing; on the client they land in the SimpleContainerData
        // passed by clientCreate.
        this.addDataSlots(data);
    }

    /** Stored and maximum supply, whole numbers, read live from the block entity. */
    private static ContainerData supplyData(SupplyPointBlockEntity supplyPoint) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Index 0 is the stored supply, any other index the maximum; both are rounded, so
                // 12.6 stored supply reaches the client as 13.
                return (int) Math.round(index == 0 ? supplyPoint.getStoredSupply() : supplyPoint.getMaxStoredSupply());
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                // Two values: stored and maximum supply.
                return 2;
            }
        };
    }

    public static SupplyPointScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // A null buffer falls back to the origin, where no supply point is normally found, leaving
        // the block entity null.
        BlockPos pos = buf != null ? buf.readBlockPos() : BlockPos.ZERO;
        // Null when the client has no supply point at that position, for example when the chunk is
        // not loaded.
        SupplyPointBlockEntity supplyPoint = inv.player.level().getBlockEntity(pos) instanceof SupplyPointBlockEntity found ? found : null;
        return new SupplyPointScreenHandler(syncId, inv, supplyPoint, pos, new SimpleContainerData(2));
    }

    public SupplyPointBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public double getStoredSupply() {
        // On the client this is the synced, rounded whole number, so fractional supply is never
        // shown.
        return data.get(0);
    }

    public double getMaxStoredSupply() {
        return data.get(1);
    }

    public int getSupplyRange() {
        // The fallbacks keep the screen drawable when the client has no block entity.
        return blockEntity != null ? blockEntity.getSupplyRange() : SupplyPointBlockEntity.DEFAULT_SUPPLY_RANGE;
    }

    public boolean isShowRange() {
        return blockEntity != null && blockEntity.isShowRange();
    }

    public UUID getOwnerUuid() {
        return blockEntity != null ? blockEntity.getOwnerUuid() : null;
    }

    public String getOwnerName() {
        return blockEntity != null ? blockEntity.getOwnerName() : "";
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a block entity the client keeps the menu open while the server side closes it.
        return blockEntity == null ? player.level().isClientSide : blockEntity.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        // A non-food stack shift-clicked from the player inventory goes nowhere; returning EMPTY
        // ends the shift-click loop. Stacks leaving the grid are not filtered.
        if (index >= FOOD_SLOTS && slot.hasItem() && !slot.getItem().has(DataComponents.FOOD)) {
            return ItemStack.EMPTY;
        }
        // The shared helper gets 9 as the boundary between the grid and the player inventory.
        return WorkstationScreenHandler.quickMove(this.slots, this::moveItemStackTo, index, FOOD_SLOTS);
    }
}
