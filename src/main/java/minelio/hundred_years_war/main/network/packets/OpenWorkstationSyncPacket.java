/*
 * First step of opening a workstation menu: the server tells the client which block and which kind
 * of workstation the coming menu belongs to, under a request id. The client stores the position
 * for that workstation's screen handler and acknowledges with OpenWorkstationAckPacket, upon which
 * the server opens the menu.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class OpenWorkstationSyncPacket {
    public enum WorkstationType {
        FARMING,
        MINING,
        TRANSPORT,
        FISHING,
        LUMBER,
        CRAFTING,
        BREEDING,
        WAREHOUSE,
        SUPPLY_POINT,
        SPAWN_POINT
    }

    private final UUID requestId;
    private final BlockPos pos;
    private final WorkstationType type;

    public OpenWorkstationSyncPacket(UUID requestId, BlockPos pos, WorkstationType type) {
        this.requestId = requestId;
        this.pos = pos;
        this.type = type;
    }

    public static void encode(OpenWorkstationSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.requestId);
        buf.writeBlockPos(packet.pos);
        buf.writeEnum(packet.type);
    }

    public static OpenWorkstationSyncPacket decode(FriendlyByteBuf buf) {
        return new OpenWorkstationSyncPacket(buf.readUUID(), buf.readBlockPos(), buf.readEnum(WorkstationType.class));
    }

    public static void handle(OpenWorkstationSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onOpenWorkstationSync(packet)));
        context.setPacketHandled(true);
    }

    public UUID getRequestId() {
        return requestId;
    }

    public BlockPos getPos() {
        return pos;
    }

    public WorkstationType getType() {
        return type;
    }
}
