/*
 * Slotless menu behind the transport order screen: the held order, the workstation it is bound to
 * and its routes. The server builds it from the held stack; the client reads the same three parts
 * from the extra data written by ServerPacketHandler.writeTransportOrderMenuData (the stack, a
 * flag and the bound position, a flag and the routes as NBT). When the buffer is missing, the
 * stack handed over by setClientItemStack during the open handshake stands in. It stays valid
 * while the player still holds a transport order.
 */
package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;

public class TransportOrderScreenHandler extends AbstractContainerMenu {
    public static final MenuType<TransportOrderScreenHandler> TYPE = IMenuTypeExtension.create(TransportOrderScreenHandler::clientCreate);

    // Stack handed to the next client-side handler creation, then cleared
    private static ItemStack clientItemStack = ItemStack.EMPTY;
    public static void setClientItemStack(ItemStack stack) { clientItemStack = stack == null ? ItemStack.EMPTY : stack.copy(); }

    private final ItemStack itemStack;
    private final BlockPos boundWorkstation;
    private final TransportData transportData;

    public TransportOrderScreenHandler(int syncId, Inventory playerInventory, ItemStack stack) {
        this(syncId, stack, TransportOrderItem.getBoundWorkstation(stack), TransportOrderItem.getTransportData(stack));
    }

    private TransportOrderScreenHandler(int syncId, ItemStack stack, BlockPos boundWorkstation, TransportData transportData) {
        super(TYPE, syncId);
        this.itemStack = stack;
        this.boundWorkstation = boundWorkstation;
        this.transportData = transportData;
    }

    public static TransportOrderScreenHandler clientCreate(int syncId, Inventory inv, RegistryFriendlyByteBuf buf) {
        if (buf == null) {
            ItemStack stack = clientItemStack;
            clientItemStack = ItemStack.EMPTY;
            return new TransportOrderScreenHandler(syncId, inv, stack);
        }
        ItemStack stack = LegacyItemStackBuffer.readItem(buf);
        BlockPos bound = buf.readBoolean() ? buf.readBlockPos() : null;
        TransportData data = new TransportData();
        if (buf.readBoolean()) {
            CompoundTag tag = buf.readNbt();
            if (tag != null) {
                data.deserializeNBT(LegacyItemStackBuffer.registryAccess(), tag);
            }
        }
        clientItemStack = ItemStack.EMPTY;
        return new TransportOrderScreenHandler(syncId, stack, bound, data);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** The bound transport workstation, or null for an unbound order. */
    public BlockPos getBoundWorkstation() {
        return boundWorkstation;
    }

    public TransportData getTransportData() {
        return transportData;
    }

    @Override
    public boolean stillValid(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof TransportOrderItem) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
