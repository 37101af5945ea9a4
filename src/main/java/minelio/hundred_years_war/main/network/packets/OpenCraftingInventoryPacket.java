/*
 * Lets a client ask the server to open a crafting workstation's inventory menu at a block
 * position. handle queues the request onto the server thread. handlePacket then checks that the
 * chunk is loaded, that a workstation block entity is there, and that the player may still use it.
 * Only then does it build a menu provider bound to that workstation.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class OpenCraftingInventoryPacket {
    private final BlockPos pos;

    /**
     * The position comes straight from the client and is checked only when the request is handled.
     */
    public OpenCraftingInventoryPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(OpenCraftingInventoryPacket packet, FriendlyByteBuf buf) {
        // decode reads back the single block position written here.
        buf.writeBlockPos(packet.pos);
    }

    public static OpenCraftingInventoryPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return new OpenCraftingInventoryPacket(pos);
    }

    /**
     * Checking isLoaded first means a position in an unloaded area ends the request instead of
     * being looked up.
     */
    public static void handlePacket(ServerPlayer player, BlockPos pos) {
        Level world = player.level();
        if (!world.isLoaded(pos)) {
            return;
        }
        BlockEntity blockEntity = world.getBlockEntity(pos);
        // stillValidBlockEntity also covers the player's distance to the block, so a far-away
        // position opens nothing.
        if (blockEntity instanceof CraftingWorkstationBlockEntity craftingWorkstation
                && Container.stillValidBlockEntity(blockEntity, player)) {
            MenuProvider factory = new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.translatable("block.hundred_years_war.crafting_workstation");
                }

                @Override
                public CraftingWorkstationInventoryScreenHandler createMenu(int syncId, Inventory playerInventory, Player player) {
                    return new CraftingWorkstationInventoryScreenHandler(syncId, playerInventory, craftingWorkstation);
                }
            };
            // This overload also sends the block position to the client alongside the menu.
            player.openMenu(factory, pos);
        }
    }

    /**
     * The sender can be null, and such requests are dropped inside the queued task rather than
     * failing.
     */
    public static void handle(OpenCraftingInventoryPacket packet, java.util.function.Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet.pos);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Read-only access to the decoded position.
     */
    public BlockPos getPos() {
        return pos;
    }
}
