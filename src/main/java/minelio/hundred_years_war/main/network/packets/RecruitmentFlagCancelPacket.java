/*
 * The owner of a red war flag cancels the recruitment order behind it. The order manager of the
 * sender's level refuses orders of other players and refunds what was paid.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;

public class RecruitmentFlagCancelPacket {
    private final UUID orderId;

    public RecruitmentFlagCancelPacket(UUID orderId) {
        this.orderId = orderId;
    }

    public static void encode(RecruitmentFlagCancelPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.orderId);
    }

    public static RecruitmentFlagCancelPacket decode(FriendlyByteBuf buf) {
        return new RecruitmentFlagCancelPacket(buf.readUUID());
    }

    public static void handle(RecruitmentFlagCancelPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                RecruitmentOrderManager.get(player.serverLevel()).cancelOrder(player, packet.orderId);
            }
        });
        context.setPacketHandled(true);
    }
}
