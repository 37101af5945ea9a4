/*
 * Range screen of the warehouse: how far the control block looks for storage blocks in each
 * direction and whether the range is drawn. The player must be allowed to build and stand within
 * 8 blocks, as for the workstations' ranges; the block entity clamps the values to its maxima and
 * rescans its storage. The screen data is resent afterwards.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

public class WarehouseRangeUpdatePacket {
    private final BlockPos blockPos;
    private final int left;
    private final int right;
    private final int up;
    private final int down;
    private final boolean canSeeRange;

    public WarehouseRangeUpdatePacket(BlockPos blockPos, int left, int right, int up, int down, boolean canSeeRange) {
        this.blockPos = blockPos;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
        this.canSeeRange = canSeeRange;
    }

    public static void encode(WarehouseRangeUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        buf.writeInt(packet.left);
        buf.writeInt(packet.right);
        buf.writeInt(packet.up);
        buf.writeInt(packet.down);
        buf.writeBoolean(packet.canSeeRange);
    }

    public static WarehouseRangeUpdatePacket decode(FriendlyByteBuf buf) {
        return new WarehouseRangeUpdatePacket(buf.readBlockPos(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readBoolean());
    }

    public static void handle(WarehouseRangeUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !player.mayBuild()) {
                return;
            }
            double distanceSq = player.distanceToSqr(packet.blockPos.getX() + 0.5, packet.blockPos.getY() + 0.5,
                    packet.blockPos.getZ() + 0.5);
            if (distanceSq > 64.0) {
                return;
            }
            if (player.level().getBlockEntity(packet.blockPos) instanceof WarehouseControlBlockEntity warehouse) {
                warehouse.setWorkRangeLeft(packet.left);
                warehouse.setWorkRangeRight(packet.right);
                warehouse.setWorkRangeUp(packet.up);
                warehouse.setWorkRangeDown(packet.down);
                warehouse.setShowRange(packet.canSeeRange);
                warehouse.syncAllDataToClient(player);
            }
        });
        context.setPacketHandled(true);
    }
}
