/*
 * One pending workstation menu opening between the server's sync packet and the client's
 * acknowledgement: a random request id, the player, the block position and the workstation type.
 * It counts as expired five seconds after creation, so ServerPacketHandler's ten-second cleanup
 * always prunes an unanswered request and a late acknowledgement opens nothing.
 */
package minelio.hundred_years_war.main.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.packets.OpenWorkstationSyncPacket;

public class WorkstationOpenRequest {
    private static final long TIMEOUT_MILLIS = 5_000L;

    private final UUID requestId = UUID.randomUUID();
    private final ServerPlayer player;
    private final BlockPos pos;
    private final OpenWorkstationSyncPacket.WorkstationType type;
    private final long createdAt = System.currentTimeMillis();

    public WorkstationOpenRequest(ServerPlayer player, BlockPos pos, OpenWorkstationSyncPacket.WorkstationType type) {
        this.player = player;
        this.pos = pos;
        this.type = type;
    }

    public UUID getRequestId() {
        return requestId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }

    public OpenWorkstationSyncPacket.WorkstationType getType() {
        return type;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - createdAt > TIMEOUT_MILLIS;
    }
}
