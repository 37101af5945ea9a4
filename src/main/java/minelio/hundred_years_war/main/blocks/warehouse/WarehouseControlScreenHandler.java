/*
 * Menu of the warehouse control block: the player inventory (y 84, hotbar 142) under the item
 * list the screen draws from WarehouseDataSyncPacket; the list itself holds no slots, withdrawals
 * and deposits travel as packets. The client reads the block position from the open request; the
 * block entity is looked up there when needed.
 */
package minelio.hundred_years_war.main.blocks.warehouse;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

import minelio.hundred_years_war.main.blocks.workstation.WorkstationScreenHandler;

public class WarehouseControlScreenHandler extends AbstractContainerMenu {
    public static final MenuType<WarehouseControlScreenHandler> TYPE = IMenuTypeExtension.create(WarehouseControlScreenHandler::clientCreate);

    private final Player player;
    private final BlockPos blockPos;

    public WarehouseControlScreenHandler(int syncId, Inventory playerInventory, WarehouseControlBlockEntity blockEntity) {
        this(syncId, playerInventory, blockEntity.getBlockPos());
    }

    private WarehouseControlScreenHandler(int syncId, Inventory playerInventory, BlockPos pos) {
        super(TYPE, syncId);
        this.player = playerInventory.player;
        this.blockPos = pos;
        WorkstationScreenHandler.addPlayerInventory(this::addSlot, playerInventory, 84);
    }

    public static WarehouseControlScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new WarehouseControlScreenHandler(syncId, inv, buf != null ? buf.readBlockPos() : BlockPos.ZERO);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    /** The control block entity at the menu's position, or null once it is gone. */
    public WarehouseControlBlockEntity getBlockEntity() {
        return player.level().getBlockEntity(blockPos) instanceof WarehouseControlBlockEntity warehouse ? warehouse : null;
    }

    @Override
    public boolean stillValid(Player player) {
        WarehouseControlBlockEntity warehouse = getBlockEntity();
        return warehouse != null && Container.stillValidBlockEntity(warehouse, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
