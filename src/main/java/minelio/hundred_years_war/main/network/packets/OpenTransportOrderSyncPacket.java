/*
 * First step of opening a transport order menu: the server sends the refreshed order stack under a
 * request id. The client stores the stack for the transport order screen handler and acknowledges
 * with OpenTransportOrderAckPacket, upon which the server opens the menu.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class OpenTransportOrderSyncPacket {
    private final UUID requestId;
    private final ItemStack itemStack;

    public OpenTransportOrderSyncPacket(UUID requestId, ItemStack itemStack) {
        this.requestId = requestId;
        this.itemStack = itemStack == null ? ItemStack.EMPTY : itemStack;
    }

    public static void encode(OpenTransportOrderSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.requestId);
        LegacyItemStackBuffer.writeItem(buf, packet.itemStack);
    }

    public static OpenTransportOrderSyncPacket decode(FriendlyByteBuf buf) {
        return new OpenTransportOrderSyncPacket(buf.readUUID(), LegacyItemStackBuffer.readItem(buf));
    }

    public static void handle(OpenTransportOrderSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onOpenTransportOrderSync(packet)));
        context.setPacketHandled(true);
    }

    public UUID getRequestId() {
        return requestId;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
