/*
 * Recipe menu of the crafting workstation: no slots of its own, only the player inventory below
 * the template grid (y 84, hotbar 142, the crafting table layout). The template and expected
 * output are read from the block entity, which on the client carries them from its update tag;
 * the screen edits a local copy and sends it back with CraftingRecipeUpdatePacket.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public class CraftingWorkstationScreenHandler extends AbstractContainerMenu {
    public static final MenuType<CraftingWorkstationScreenHandler> TYPE = IMenuTypeExtension.create(CraftingWorkstationScreenHandler::clientCreate);

    // Position handed to the next client-side handler creation, then cleared
    private static BlockPos clientPos = null;
    public static void setClientBlockPos(BlockPos pos) { clientPos = pos; }

    private final CraftingWorkstationBlockEntity blockEntity;

    public CraftingWorkstationScreenHandler(int syncId, Inventory playerInventory, CraftingWorkstationBlockEntity blockEntity) {
        super(TYPE, syncId);
        this.blockEntity = blockEntity;
        WorkstationScreenHandler.addPlayerInventory(this::addSlot, playerInventory, 84);
    }

    public static CraftingWorkstationScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        if (buf != null) {
            setClientBlockPos(buf.readBlockPos());
        }
        BlockPos pos = clientPos != null ? clientPos : BlockPos.ZERO;
        clientPos = null;
        CraftingWorkstationBlockEntity blockEntity = inv.player.level().getBlockEntity(pos) instanceof CraftingWorkstationBlockEntity found ? found : null;
        return new CraftingWorkstationScreenHandler(syncId, inv, blockEntity);
    }

    public CraftingWorkstationBlockEntity getBlockEntity() {
        return blockEntity;
    }

    /** The nine template stacks, or nine empty stacks without a block entity. */
    public ItemStack[] getRecipeTemplate() {
        if (blockEntity == null) {
            ItemStack[] empty = new ItemStack[9];
            java.util.Arrays.fill(empty, ItemStack.EMPTY);
            return empty;
        }
        return blockEntity.getRecipeTemplate();
    }

    public ItemStack getExpectedOutput() {
        return blockEntity == null ? ItemStack.EMPTY : blockEntity.getExpectedOutput();
    }

    @Override
    public boolean stillValid(Player player) {
        return blockEntity == null ? player.level().isClientSide : Container.stillValidBlockEntity(blockEntity, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Only the player inventory is shown, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
