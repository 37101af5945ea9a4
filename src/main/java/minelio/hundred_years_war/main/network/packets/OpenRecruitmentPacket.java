/*
 * Opens the recruitment screens. The client sends it empty to ask; the server answers with the
 * same packet carrying whether the recruit system is enabled, and the client then opens either
 * the destination screen or the "recruitment unavailable" screen. send pushes that answer to one
 * player, as RecruitmentOrderPacket does when an order arrives while recruiting is off.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class OpenRecruitmentPacket {
    private final boolean recruitSystemEnabled;

    /**
     * The client's request; the flag is not read by the server.
     */
    public OpenRecruitmentPacket() {
        this(true);
    }

    public OpenRecruitmentPacket(boolean recruitSystemEnabled) {
        this.recruitSystemEnabled = recruitSystemEnabled;
    }

    public static void send(ServerPlayer player) {
        ServerPacketHandler.sendToPlayer(new OpenRecruitmentPacket(ServerModConfig.INSTANCE.isEnableRecruitSystem()), player);
    }

    public static void encode(OpenRecruitmentPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.recruitSystemEnabled);
    }

    public static OpenRecruitmentPacket decode(FriendlyByteBuf buf) {
        return new OpenRecruitmentPacket(buf.readBoolean());
    }

    public static void handle(OpenRecruitmentPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        if (context.getDirection().getReceptionSide().isServer()) {
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null) {
                    send(player);
                }
            });
        } else {
            context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientPacketHandler.onOpenRecruitment(packet.recruitSystemEnabled)));
        }
        context.setPacketHandled(true);
    }
}
