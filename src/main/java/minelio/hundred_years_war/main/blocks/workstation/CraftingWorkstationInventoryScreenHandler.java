/*
 * Store menu of the crafting workstation, reached from the recipe screen's inventory button: the
 * 27 slots of materials and products above the player inventory, in the chest layout of the
 * other workstation menus.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public class CraftingWorkstationInventoryScreenHandler extends WorkstationScreenHandler<CraftingWorkstationBlockEntity> {
    public static final MenuType<CraftingWorkstationInventoryScreenHandler> TYPE = IMenuTypeExtension.create(CraftingWorkstationInventoryScreenHandler::clientCreate);

    // Position handed to the next client-side handler creation, then cleared
    private static BlockPos clientPos = null;
    public static void setClientBlockPos(BlockPos pos) { clientPos = pos; }

    public CraftingWorkstationInventoryScreenHandler(int syncId, Inventory playerInventory, CraftingWorkstationBlockEntity blockEntity) {
        this(syncId, playerInventory, blockEntity, blockEntity.getBlockPos());
    }

    private CraftingWorkstationInventoryScreenHandler(int syncId, Inventory playerInventory, CraftingWorkstationBlockEntity blockEntity, BlockPos pos) {
        super(TYPE, syncId, playerInventory, blockEntity, pos);
    }

    public static CraftingWorkstationInventoryScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        if (buf != null) {
            setClientBlockPos(buf.readBlockPos());
        }
        BlockPos pos = clientPos != null ? clientPos : BlockPos.ZERO;
        clientPos = null;
        CraftingWorkstationBlockEntity blockEntity = inv.player.level().getBlockEntity(pos) instanceof CraftingWorkstationBlockEntity found ? found : null;
        return new CraftingWorkstationInventoryScreenHandler(syncId, inv, blockEntity, pos);
    }
}
