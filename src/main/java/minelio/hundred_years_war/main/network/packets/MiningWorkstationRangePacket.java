/*
 * Work range of a mining workstation from its range screen: left, right, forward and height reach
 * and whether the range is drawn. Applied like the fishing workstation's range: the player must be
 * allowed to build and stand within 8 blocks of the workstation, which clamps the values itself.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * A client request that sets a mining workstation's range, including how far down it reaches. No
 * reply is sent back.
 */
public class MiningWorkstationRangePacket {
    private final BlockPos pos;
    private final int rangeLeft;
    private final int rangeRight;
    private final int rangeUp;
    /**
     * The fourth range value. Like the others, this class passes it on without bounds.
     */
    private final int rangeDown;
    private final boolean showRange;

    public MiningWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, int rangeDown,
                                       boolean showRange) {
        this.pos = pos;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
        this.rangeUp = rangeUp;
        this.rangeDown = rangeDown;
        this.showRange = showRange;
    }

    public static void encode(MiningWorkstationRangePacket packet, FriendlyByteBuf buf) {
        // Order on the wire: position, left, right, up, down as four-byte ints, then the flag.
        // Decode reads in the same order, so adding a field means changing both methods.
        buf.writeBlockPos(packet.pos);
        buf.writeInt(packet.rangeLeft);
        buf.writeInt(packet.rangeRight);
        buf.writeInt(packet.rangeUp);
        buf.writeInt(packet.rangeDown);
        buf.writeBoolean(packet.showRange);
    }

    public static MiningWorkstationRangePacket decode(FriendlyByteBuf buf) {
        return new MiningWorkstationRangePacket(buf.readBlockPos(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readBoolean());
    }

    public static void handle(MiningWorkstationRangePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The sender lookup and the world change happen inside the queued task.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * A request fails quietly at the first check it misses: the player may not build, the player
     * is too far away, or the block entity is not a mining workstation.
     */
    public static void handlePacket(ServerPlayer player, MiningWorkstationRangePacket packet) {
        if (!player.mayBuild()) {
            return;
        }
        // Distance is taken from the player to the block center. The 64.0 limit is 8 blocks
        // squared, so offsets of 4, 4 and 4 give 48 and pass, while 5, 5 and 5 give 75 and are
        // rejected.
        double distanceSq = player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5,
                packet.pos.getZ() + 0.5);
        if (distanceSq > 64.0) {
            return;
        }
        BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
        // Any other block entity at the position, or none, leaves the world as it is.
        if (blockEntity instanceof MiningWorkstationBlockEntity miningWorkstation) {
            // All five values reach the block entity's setters unchanged.
            miningWorkstation.setWorkRangeLeft(packet.rangeLeft);
            miningWorkstation.setWorkRangeRight(packet.rangeRight);
            miningWorkstation.setWorkRangeUp(packet.rangeUp);
            miningWorkstation.setWorkRangeDown(packet.rangeDown);
            miningWorkstation.setShowRange(packet.showRange);
        }
    }
}
