/*
 * The recruitment cart asks for the unit types the sender may recruit, for one category or, with
 * no category, for all of them. The server answers with one RecruitmentDataResponsePacket per
 * category; an unknown category id is ignored.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.recruitment.RecruitmentCategory;
import minelio.hundred_years_war.main.recruitment.RecruitmentConfigManager;

/**
 * A nullable category id travels behind a presence flag, so the no-argument constructor and the
 * one-id constructor produce the two request shapes. handle queues handlePacket for a known
 * sender. handlePacket turns the request into a list of categories and, for each one, sends a
 * RecruitmentDataResponsePacket through ServerPacketHandler.sendRecruitmentData. Each response
 * carries the unit types that RecruitmentConfigManager.getAvailableUnitTypes returns for that
 * player and category.
 */
public class RecruitmentDataRequestPacket {
    /**
     * Null asks for every category.
     */
    private final String categoryId;

    public RecruitmentDataRequestPacket() {
        this(null);
    }

    public RecruitmentDataRequestPacket(String categoryId) {
        this.categoryId = categoryId;
    }

    public static void encode(RecruitmentDataRequestPacket packet, FriendlyByteBuf buf) {
        // The boolean tells decode whether a string follows, and decode reads the string only when
        // it is true, so a null id comes back as null. A request for one category writes true and
        // then the id; the no-argument form writes only false.
        buf.writeBoolean(packet.categoryId != null);
        if (packet.categoryId != null) {
            buf.writeUtf(packet.categoryId);
        }
    }

    public static RecruitmentDataRequestPacket decode(FriendlyByteBuf buf) {
        return new RecruitmentDataRequestPacket(buf.readBoolean() ? buf.readUtf() : null);
    }

    public static void handle(RecruitmentDataRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, RecruitmentDataRequestPacket packet) {
        List<RecruitmentCategory> categories;
        if (packet.categoryId == null) {
            categories = RecruitmentConfigManager.getAllCategories();
        } else {
            RecruitmentCategory category = RecruitmentCategory.fromId(packet.categoryId);
            // When fromId returns null for an unknown id, the method sends nothing, so the client
            // gets no response at all for that request.
            if (category == null) {
                return;
            }
            categories = List.of(category);
        }
        for (RecruitmentCategory category : categories) {
            ServerPacketHandler.sendRecruitmentData(player, new RecruitmentDataResponsePacket(
                    category.getId(), RecruitmentConfigManager.getAvailableUnitTypes(player, category)));
        }
    }
}
