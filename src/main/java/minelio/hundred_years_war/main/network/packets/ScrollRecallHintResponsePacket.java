/*
 * Answer to a recall hint request: the unit asked about and whether it can be recalled now. The
 * client caches it for its sneak-look hint.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Client-bound reply: decode reads the fields in the same order encode writes them (UUID first,
 * then the boolean), so the two must change together.
 */
public class ScrollRecallHintResponsePacket {
    private final UUID targetEntityUUID;
    private final boolean canRecall;

    public ScrollRecallHintResponsePacket(UUID targetEntityUUID, boolean canRecall) {
        this.targetEntityUUID = targetEntityUUID;
        this.canRecall = canRecall;
    }

    public static void encode(ScrollRecallHintResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.targetEntityUUID);
        buf.writeBoolean(packet.canRecall);
    }

    public static ScrollRecallHintResponsePacket decode(FriendlyByteBuf buf) {
        return new ScrollRecallHintResponsePacket(buf.readUUID(), buf.readBoolean());
    }

    /**
     * The client call sits in the innermost of two nested lambdas, so ClientPacketHandler is only
     * reached when NeoForgeDistExecutor runs both suppliers for Dist.CLIENT, and then only inside
     * the work queued by enqueueWork.
     */
    public static void handle(ScrollRecallHintResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onScrollRecallHintResponse(packet)));
        // Marked handled straight away, before the queued work has run.
        context.setPacketHandled(true);
    }

    public UUID getTargetEntityUUID() {
        return targetEntityUUID;
    }

    /**
     * Read by the client handler together with getTargetEntityUUID to know which unit the recall
     * answer is for.
     */
    public boolean canRecall() {
        return canRecall;
    }
}
