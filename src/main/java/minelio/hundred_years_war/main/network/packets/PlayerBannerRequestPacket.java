/*
 * The banner editor asks for the sender's stored banner; the server answers with
 * PlayerBannerSyncPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * Carries no payload: encode writes nothing and decode returns a fresh instance, so the packet's
 * arrival is the whole request. handle queues work that looks up the sender and, only when there
 * is one, has ServerPacketHandler send that player's banner sync. The packet is marked handled in
 * the same call that queues the work, whether or not a sender is found.
 */
public class PlayerBannerRequestPacket {

    public PlayerBannerRequestPacket() {
    }

    public static void encode(PlayerBannerRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static PlayerBannerRequestPacket decode(FriendlyByteBuf buf) {
        return new PlayerBannerRequestPacket();
    }

    public static void handle(PlayerBannerRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                ServerPacketHandler.sendPlayerBannerSync(player);
            }
        });
        context.setPacketHandled(true);
    }
}
