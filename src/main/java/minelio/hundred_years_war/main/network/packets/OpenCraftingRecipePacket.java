/*
 * Handles a client request to open a crafting workstation's recipe menu at a block position.
 * Decoding yields only the position. handle moves the work onto the server thread. handlePacket
 * opens the menu only if the chunk is loaded, a workstation block entity is there, and the player
 * can still use it.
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
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class OpenCraftingRecipePacket {
    private final BlockPos pos;

    /**
     * The position is client-supplied; nothing validates it until handlePacket runs.
     */
    public OpenCraftingRecipePacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(OpenCraftingRecipePacket packet, FriendlyByteBuf buf) {
        // Writes only the block position; decode reads it back in the same form.
        buf.writeBlockPos(packet.pos);
    }

    public static OpenCraftingRecipePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return new OpenCraftingRecipePacket(pos);
    }

    /**
     * Runs on the server thread; a request for an unloaded position simply does nothing.
     */
    public static void handlePacket(ServerPlayer player, BlockPos pos) {
        Level world = player.level();
        if (!world.isLoaded(pos)) {
            return;
        }
        BlockEntity blockEntity = world.getBlockEntity(pos);
        // The pattern match both checks the block entity's type and captures it for the provider;
        // stillValidBlockEntity rejects players who are out of range.
        if (blockEntity instanceof CraftingWorkstationBlockEntity craftingWorkstation
                && Container.stillValidBlockEntity(blockEntity, player)) {
            MenuProvider factory = new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.translatable("block.hundred_years_war.crafting_workstation");
                }

                @Override
                public CraftingWorkstationScreenHandler createMenu(int syncId, Inventory playerInventory, Player player) {
                    return new CraftingWorkstationScreenHandler(syncId, playerInventory, craftingWorkstation);
                }
            };
            // Opening with the position lets the client side rebuild the menu for the same block.
            player.openMenu(factory, pos);
        }
    }

    /**
     * The packet is marked handled immediately, and a missing sender quietly skips the queued
     * work.
     */
    public static void handle(OpenCraftingRecipePacket packet, java.util.function.Supplier<PacketContext> ctx) {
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
     * Exposes the decoded position to callers.
     */
    public BlockPos getPos() {
        return pos;
    }
}
