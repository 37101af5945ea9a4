/*
 * Routes edited in a transport screen for the transport workstation at a position. The routes
 * travel as the transport data's NBT. The server stores them on the workstation when the player
 * may still use it, and copies them onto every transport order the player holds that is bound to
 * that workstation, syncing the held stack to the client.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * The position is used twice: to find the workstation to update, and to decide which held
 * transport orders receive the same routes.
 */
public class TransportDataUpdatePacket {
    private final BlockPos pos;
    private final TransportData transportData;

    public TransportDataUpdatePacket(BlockPos pos, TransportData transportData) {
        this.pos = pos;
        this.transportData = transportData;
    }

    public static void encode(TransportDataUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        // The routes go out as NBT built with LegacyItemStackBuffer's registry access, and decode
        // reads them back with that same access.
        buf.writeNbt(packet.transportData.serializeNBT(LegacyItemStackBuffer.registryAccess()));
    }

    public static TransportDataUpdatePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // If readNbt returns null, the packet carries a new, empty TransportData, and the handler
        // stores that on the workstation like any other routes.
        CompoundTag tag = buf.readNbt();
        TransportData data = new TransportData();
        if (tag != null) {
            data.deserializeNBT(LegacyItemStackBuffer.registryAccess(), tag);
        }
        return new TransportDataUpdatePacket(pos, data);
    }

    public static void handle(TransportDataUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The workstation and inventory are only read and changed inside the queued work; the
        // packet is marked handled straight away, outside that work.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, TransportDataUpdatePacket packet) {
        BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
        // Container.stillValidBlockEntity also fails when the workstation has been removed or the
        // player is out of reach. In those cases nothing is stored, and no held order is touched.
        if (!(blockEntity instanceof TransportWorkstationBlockEntity workstation)
                || !Container.stillValidBlockEntity(workstation, player)) {
            return;
        }
        workstation.setTransportData(packet.transportData);
        boolean changed = false;
        // Both hands are checked, so if each hand holds an order bound to this workstation, both
        // receive the routes.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            // equals is called on the packet's position, so an unbound order, whose bound
            // workstation may be null, just compares false.
            if (held.getItem() instanceof TransportOrderItem
                    && packet.pos.equals(TransportOrderItem.getBoundWorkstation(held))) {
                TransportOrderItem.setTransportData(held, packet.transportData);
                changed = true;
            }
        }
        // The client sync is sent only when a held order changed; an update that only reaches the
        // workstation sends nothing from here.
        if (changed) {
            player.getInventory().setChanged();
            TransportOrderItem.syncStackToClient(player);
        }
    }
}
