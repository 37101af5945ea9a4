/*
 * Opens the red war flag screen for the recruitment order a flag stands for: the order's id, the
 * flag entity's id, the ordered entries (category, unit type, level, quantity, as in
 * RecruitmentOrderPacket) and the ticks left until the recruits arrive. From the screen the owner
 * can cancel the order with RecruitmentFlagCancelPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Holds an order id, a flag entity id, an unmodifiable copy of the entries and a tick count.
 * encode writes them in that order, with the entry count placed between the flag id and the
 * entries, and decode reads them back the same way. handle hands the decoded packet to
 * ClientPacketHandler.onOpenRecruitmentFlagScreen on the client dist, and that handler reads it
 * through the three getters.
 */
public class RecruitmentFlagScreenPacket {
    /**
     * Caps the entries on both sides: encode writes at most this many and decode reads at most
     * this many.
     */
    private static final int MAX_ENTRIES = 128;

    private final UUID orderId;
    private final int flagEntityId;
    private final List<RecruitmentOrderPacket.RecruitmentEntry> entries;
    private final long remainingTicks;

    public RecruitmentFlagScreenPacket(UUID orderId, int flagEntityId,
                                       List<RecruitmentOrderPacket.RecruitmentEntry> entries, long remainingTicks) {
        this.orderId = orderId;
        this.flagEntityId = flagEntityId;
        // List.copyOf throws on a null list or a null entry and makes the stored list
        // unmodifiable, so the list that getEntries returns cannot be changed.
        this.entries = List.copyOf(entries);
        this.remainingTicks = remainingTicks;
    }

    public static void encode(RecruitmentFlagScreenPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.orderId);
        buf.writeInt(packet.flagEntityId);
        // The count and the loop use the same min, so the count always matches the entries
        // written. With 200 entries the count is 128, and entries 128 onward are not sent.
        buf.writeVarInt(Math.min(packet.entries.size(), MAX_ENTRIES));
        for (RecruitmentOrderPacket.RecruitmentEntry entry : packet.entries.subList(0, Math.min(packet.entries.size(), MAX_ENTRIES))) {
            buf.writeUtf(entry.categoryId());
            buf.writeUtf(entry.unitTypeId());
            buf.writeInt(entry.level());
            buf.writeInt(entry.quantity());
        }
        // Written as a var-long after the entries, so decode must read every entry before it reads
        // this value.
        buf.writeVarLong(packet.remainingTicks);
    }

    public static RecruitmentFlagScreenPacket decode(FriendlyByteBuf buf) {
        UUID orderId = buf.readUUID();
        int flagEntityId = buf.readInt();
        // Reading the clamped count also bounds the list's initial capacity to 128.
        int count = Math.min(buf.readVarInt(), MAX_ENTRIES);
        List<RecruitmentOrderPacket.RecruitmentEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new RecruitmentOrderPacket.RecruitmentEntry(buf.readUtf(), buf.readUtf(), buf.readInt(), buf.readInt()));
        }
        return new RecruitmentFlagScreenPacket(orderId, flagEntityId, entries, buf.readVarLong());
    }

    public static void handle(RecruitmentFlagScreenPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onOpenRecruitmentFlagScreen(packet)));
        context.setPacketHandled(true);
    }

    public UUID getOrderId() {
        return orderId;
    }

    public List<RecruitmentOrderPacket.RecruitmentEntry> getEntries() {
        return entries;
    }

    public long getRemainingTicks() {
        return remainingTicks;
    }
}
