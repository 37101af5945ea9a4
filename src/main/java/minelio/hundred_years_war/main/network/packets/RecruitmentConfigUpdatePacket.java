/*
 * The player's recruitment choice from the command wheel: category, unit type and recruitment
 * level. The server stores it for the player only when the player may recruit that unit type.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.recruitment.PlayerRecruitmentData;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;

/**
 * The three choices are written as category, unit type, then level, and decode reads them back in
 * that order. handle queues a server-side check with RecruitmentConfigManager.canPlayerAccessUnit
 * on the category and unit type pair. Only when that check passes are the category, unit type and
 * level stored through PlayerRecruitmentData, each with its own call.
 */
public class RecruitmentConfigUpdatePacket {
    private final String categoryId;
    private final String unitTypeId;
    private final int recruitmentLevel;

    public RecruitmentConfigUpdatePacket(String categoryId, String unitTypeId, int recruitmentLevel) {
        // Null ids become empty strings so encode can always write them.
        this.categoryId = categoryId == null ? "" : categoryId;
        this.unitTypeId = unitTypeId == null ? "" : unitTypeId;
        // The level is kept as given; the access check in handle looks only at the category and
        // unit type.
        this.recruitmentLevel = recruitmentLevel;
    }

    public static void encode(RecruitmentConfigUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.categoryId);
        buf.writeUtf(packet.unitTypeId);
        buf.writeInt(packet.recruitmentLevel);
    }

    public static RecruitmentConfigUpdatePacket decode(FriendlyByteBuf buf) {
        return new RecruitmentConfigUpdatePacket(buf.readUtf(), buf.readUtf(), buf.readInt());
    }

    public static void handle(RecruitmentConfigUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null
                    && RecruitmentConfigManager.canPlayerAccessUnit(player, packet.categoryId, packet.unitTypeId)) {
                // The three updates run in this order within the one queued task, and only after
                // the access check has passed.
                PlayerRecruitmentData.updatePlayerCategory(player, packet.categoryId);
                PlayerRecruitmentData.updatePlayerUnitType(player, packet.unitTypeId);
                PlayerRecruitmentData.updatePlayerLevel(player, packet.recruitmentLevel);
            }
        });
        context.setPacketHandled(true);
    }
}
