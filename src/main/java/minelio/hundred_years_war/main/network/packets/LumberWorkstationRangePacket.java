/*
 * Work range of a lumber workstation from its range screen: left, right and forward reach and
 * whether the range is drawn. Applied like the farming workstation's range: the player must be
 * allowed to build and stand within 8 blocks of the workstation.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * A client request that sets a lumber workstation's range. Nothing is sent back, whether it is
 * applied or dropped.
 */
public class LumberWorkstationRangePacket {
    private final BlockPos pos;
    private final int rangeLeft;
    private final int rangeRight;
    /**
     * Sent as a plain int like the other two ranges. This class puts no bounds on any of the three
     * values.
     */
    private final int rangeUp;
    private final boolean showRange;

    public LumberWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange) {
        this.pos = pos;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
        this.rangeUp = rangeUp;
        this.showRange = showRange;
    }

    public static void encode(LumberWorkstationRangePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        // Four-byte ints in the order left, right, up, followed by the flag. Decode reads them
        // back in that order.
        buf.writeInt(packet.rangeLeft);
        buf.writeInt(packet.rangeRight);
        buf.writeInt(packet.rangeUp);
        buf.writeBoolean(packet.showRange);
    }

    public static LumberWorkstationRangePacket decode(FriendlyByteBuf buf) {
        return new LumberWorkstationRangePacket(buf.readBlockPos(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readBoolean());
    }

    public static void handle(LumberWorkstationRangePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The world is read and changed inside the queued task, not in handle itself.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Checks run cheapest first: build permission, then distance, then block entity type. Any
     * failed check drops the request without a reply.
     */
    public static void handlePacket(ServerPlayer player, LumberWorkstationRangePacket packet) {
        if (!player.mayBuild()) {
            return;
        }
        // Distance is measured to the block center. 64.0 is 8 squared: standing 6 blocks off on x
        // and 5 on z gives 61 and passes, while 6 and 6 gives 72 and is rejected.
        double distanceSq = player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5,
                packet.pos.getZ() + 0.5);
        if (distanceSq > 64.0) {
            return;
        }
        BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
        // Any other block entity at the position, or none, leaves the world unchanged.
        if (blockEntity instanceof LumberWorkstationBlockEntity lumberWorkstation) {
            // Each value is passed to its setter exactly as received.
            lumberWorkstation.setWorkRangeLeft(packet.rangeLeft);
            lumberWorkstation.setWorkRangeRight(packet.rangeRight);
            lumberWorkstation.setWorkRangeUp(packet.rangeUp);
            lumberWorkstation.setShowRange(packet.showRange);
        }
    }
}
