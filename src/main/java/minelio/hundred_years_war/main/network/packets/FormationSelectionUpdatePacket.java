/*
 * Sends the player's current formation choice, and the last one chosen that was not none, to the
 * server. The server stores both through PlayerSettingsManager, keyed by the sender's UUID. encode
 * and decode handle the two strings in the same order, and handle queues the update for the
 * sending player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.PlayerSettingsManager;

/**
 * 编队选择更新数据包
 * 客户端向服务器发送编队选择的更新
 */
public class FormationSelectionUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                                                                                        "formation_selection_update");

    private final String currentFormation;
    private final String lastNonNoneFormation;

    public FormationSelectionUpdatePacket(String currentFormation, String lastNonNoneFormation) {
        this.currentFormation = currentFormation;
        this.lastNonNoneFormation = lastNonNoneFormation;
    }

    /**
     * The field order here must match decode: the current formation first, then the last non-none
     * one.
     */
    public static void encode(FormationSelectionUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.currentFormation);
        buf.writeUtf(packet.lastNonNoneFormation);
    }

    public static FormationSelectionUpdatePacket decode(FriendlyByteBuf buf) {
        String current = buf.readUtf();
        String last = buf.readUtf();
        return new FormationSelectionUpdatePacket(current, last);
    }

    private static void handlePacket(ServerPlayer player, FormationSelectionUpdatePacket packet) {
        // 更新玩家的编队设置
        PlayerSettingsManager.updateFormation(player.getUUID(), packet.currentFormation, packet.lastNonNoneFormation);
    }

    public static void handle(FormationSelectionUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The update is queued through the context and skipped when there is no sending player;
        // the packet is marked handled at once.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
