/*
 * The client asks for the team it belongs to; the server answers with TeamInfoResponsePacket,
 * which has no team UUID when the player is in no team.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class TeamInfoRequestPacket {

    public TeamInfoRequestPacket() {
    }

    public static void encode(TeamInfoRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static TeamInfoRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamInfoRequestPacket();
    }

    public static void handle(TeamInfoRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                ServerPacketHandler.sendToPlayer(TeamInfoResponsePacket.create(player.getUUID()), player);
            }
        });
        context.setPacketHandled(true);
    }
}
