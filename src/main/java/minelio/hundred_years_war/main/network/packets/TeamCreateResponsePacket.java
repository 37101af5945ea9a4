/*
 * Result of a team creation request: success, a translation key describing the outcome and, on
 * success, the new team's UUID. Only an open team creation screen receives it.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class TeamCreateResponsePacket {
    private final boolean success;
    private final String messageKey;
    private final UUID teamUUID;

    public TeamCreateResponsePacket(boolean success, String messageKey, UUID teamUUID) {
        this.success = success;
        // A null key becomes an empty string, because writeUtf cannot write null.
        this.messageKey = messageKey == null ? "" : messageKey;
        this.teamUUID = teamUUID;
    }

    public static void encode(TeamCreateResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.success);
        buf.writeUtf(packet.messageKey);
        // The UUID is optional on the wire and a boolean flag comes before it; a failure with no
        // team writes only success, the key and false, and decode then leaves the UUID null.
        buf.writeBoolean(packet.teamUUID != null);
        if (packet.teamUUID != null) {
            buf.writeUUID(packet.teamUUID);
        }
    }

    public static TeamCreateResponsePacket decode(FriendlyByteBuf buf) {
        boolean success = buf.readBoolean();
        String messageKey = buf.readUtf();
        // The flag is read first, and only a true flag consumes the following 16 bytes as a UUID,
        // mirroring encode.
        UUID teamUUID = buf.readBoolean() ? buf.readUUID() : null;
        return new TeamCreateResponsePacket(success, messageKey, teamUUID);
    }

    public static void handle(TeamCreateResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTeamCreateResponse(packet)));
        // The packet is marked handled as soon as the work is queued; the client callback runs
        // later, from the queued work.
        context.setPacketHandled(true);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }
}
