/*
 * Client-to-server recruitment request with up to 128 entries, each naming category, unit type,
 * level and quantity, plus an optional army id and formation and resident flags. encode and decode
 * write and read these fields in matching order, and handle queues handlePacket for the sending
 * player. handlePacket first checks the server recruit setting and each entry's quantity. Orders
 * for an army then go to the army manager's recruitment purchase, and all other non-formation
 * orders go to the level's recruitment order manager.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;

/**
 * 单位招募包
 */
public class RecruitmentOrderPacket {
    public record RecruitmentEntry(String categoryId, String unitTypeId, int level, int quantity) {}

    private final List<RecruitmentEntry> entries;
    private final UUID army;
    private final boolean formation;
    private final boolean resident;

    /**
     * Plain order: no army, not a formation, and resident set to true.
     */
    public RecruitmentOrderPacket(List<RecruitmentEntry> entries) {
        this(entries, null, false, true);
    }

    public RecruitmentOrderPacket(
            List<RecruitmentEntry> entries,
            UUID army,
            boolean formation,
            boolean resident) {
        // Same 128 cap that decode enforces, so a packet built here always passes decode's count
        // check.
        if (entries.size() > 128) {
            throw new IllegalArgumentException("Too many recruitment entries");
        }
        // An immutable copy is taken, so later changes to the caller's list don't alter what gets
        // sent.
        this.entries = List.copyOf(entries);
        this.army = army;
        this.formation = formation;
        this.resident = resident;
    }

    public static void encode(RecruitmentOrderPacket msg, FriendlyByteBuf buf) {
        // A presence flag comes before the optional army UUID; decode reads the flag first and
        // reads a UUID only when it is true.
        buf.writeBoolean(msg.army != null);
        if (msg.army != null) buf.writeUUID(msg.army);
        buf.writeBoolean(msg.formation);
        buf.writeBoolean(msg.resident);
        buf.writeInt(msg.entries.size());
        for (RecruitmentEntry entry : msg.entries) {
            buf.writeUtf(entry.categoryId());
            buf.writeUtf(entry.unitTypeId());
            buf.writeInt(entry.level());
            buf.writeInt(entry.quantity());
        }
    }

    public static RecruitmentOrderPacket decode(FriendlyByteBuf buf) {
        UUID army = buf.readBoolean() ? buf.readUUID() : null;
        boolean formation = buf.readBoolean();
        boolean resident = buf.readBoolean();
        int size = buf.readInt();
        // Negative or oversized counts are rejected before any entry is read, so the loop never
        // runs on a bad length.
        if (size < 0 || size > 128) {
            throw new IllegalArgumentException("Invalid recruitment entry count");
        }
        List<RecruitmentEntry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entries.add(new RecruitmentEntry(
                    buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readInt()));
        }
        return new RecruitmentOrderPacket(entries, army, formation, resident);
    }

    public static void handlePacket(ServerPlayer player, RecruitmentOrderPacket msg) {
        // With recruiting disabled, the player is sent an OpenRecruitmentPacket and nothing is
        // ordered.
        if (!ServerModConfig.INSTANCE.isEnableRecruitSystem()) {
            OpenRecruitmentPacket.send(player);
            return;
        }

        if (player == null || !player.isAlive()) return;

        for (RecruitmentEntry entry : msg.entries) {
            // One bad quantity rejects the whole packet without feedback. The allowed range is 1
            // to 500, so a 0 or a 501 in any entry stops everything.
            if (entry.quantity() <= 0 || entry.quantity() > 500) return;
        }
        if (msg.army != null) {
            var result =
                    ArmyManager.get(player.server)
                            .recruitment
                            .buy(
                                    player,
                                    msg.army,
                                    msg.formation,
                                    msg.resident,
                                    msg.entries);
            // Passing false shows the result in chat, unlike the plain-order result below, which
            // goes to the action bar.
            player.displayClientMessage(result.message(), false);
            return;
        }
        // Formation recruitment needs an army; without one the request is dropped.
        if (msg.formation) return;

        var result = RecruitmentOrderManager.get(player.serverLevel()).createOrder(player, msg.entries);
        player.displayClientMessage(result.message(), true);
    }

    public static void handle(RecruitmentOrderPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(
                () -> {
                    ServerPlayer player = context.getSender();
                    // The sender can be absent, and then the request is ignored.
                    if (player != null) {
                        handlePacket(player, msg);
                    }
                });
        context.setPacketHandled(true);
    }

    public List<RecruitmentEntry> getEntries() { return Collections.unmodifiableList(entries); }
}
