/*
 * Tells the client to open the manual. The packet has no payload. send pushes it from the server
 * to one player, and on receipt handle queues ClientPacketHandler.onOpenManual onto the main
 * thread.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class OpenManualPacket {
    public OpenManualPacket() {
    }

    public static void encode(OpenManualPacket packet, FriendlyByteBuf buf) {
    }

    public static OpenManualPacket decode(FriendlyByteBuf buf) {
        return new OpenManualPacket();
    }

    /**
     * Calls straight into the client handler without any check on which side it is running.
     */
    public static void handlePacket() {
        ClientPacketHandler.onOpenManual();
    }

    /**
     * The method reference is queued rather than run, so the manual opens on the main thread, not
     * the network thread.
     */
    public static void handle(OpenManualPacket packet, java.util.function.Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(OpenManualPacket::handlePacket);
        context.setPacketHandled(true);
    }

    /**
     * The server-side entry point: builds an empty packet and sends it to just this player.
     */
    public static void send(ServerPlayer player) {
        ServerPacketHandler.sendToPlayer(new OpenManualPacket(), player);
    }
}
