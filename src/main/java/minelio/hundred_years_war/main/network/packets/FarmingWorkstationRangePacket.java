/*
 * Carries a farming workstation's left, right and up work range plus a show-range flag from a
 * client to the server, and applies them to the block entity at the given position. encode and
 * decode move the fields through the buffer in one fixed order. handle takes the sending player
 * from the network context and passes the packet to handlePacket, which runs a task on the server
 * executor. That task drops the update unless the player may build and stands within 8 blocks of
 * the block's centre.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 耕作工作站范围更新网络包
 */
public class FarmingWorkstationRangePacket {
    /**
     * Identifier for this packet in the hundred_years_war namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "farming_workstation_range");
    
    private final BlockPos pos;
    private final int rangeLeft;
    private final int rangeRight;
    private final int rangeUp;
    private final boolean showRange;
    
    public FarmingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange) {
        this.pos = pos;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
        this.rangeUp = rangeUp;
        this.showRange = showRange;
    }
    
    /**
     * Writes the position, then the three ranges as 4-byte ints, then the flag; decode must read
     * in exactly this order or every later field shifts.
     */
    public static void encode(FarmingWorkstationRangePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        buf.writeInt(packet.rangeLeft);
        buf.writeInt(packet.rangeRight);
        buf.writeInt(packet.rangeUp);
        buf.writeBoolean(packet.showRange);
    }
    
    public static FarmingWorkstationRangePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int rangeLeft = buf.readInt();
        int rangeRight = buf.readInt();
        int rangeUp = buf.readInt();
        boolean showRange = buf.readBoolean();
        return new FarmingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange);
    }
    
    /**
     * The work is deferred through enqueueWork while the packet is marked handled at once; a null
     * sender means nothing is applied.
     */
    public static void handle(FarmingWorkstationRangePacket packet, Supplier<minelio.hundred_years_war.main.network.PacketContext> ctx) {
        minelio.hundred_years_war.main.network.PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
    
    public static void handlePacket(ServerPlayer player, FarmingWorkstationRangePacket packet) {
        // The checks and writes run as a task on the server's executor, the thread that owns the
        // level.
        player.server.execute(() -> {
            // Players who are not allowed to build cannot change the range.
            if (!player.mayBuild()) {
                return;
            }
            
            // Distance is measured to the block's centre (+0.5 on each axis); 64.0 is 8 squared,
            // so a player 8 blocks away passes and one 8.1 blocks away (65.61 squared) is ignored.
            double distanceSq = player.distanceToSqr(
                packet.pos.getX() + 0.5,
                packet.pos.getY() + 0.5,
                packet.pos.getZ() + 0.5
            );
            if (distanceSq > 64.0) {
                return;
            }
            
            BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
            // If the position holds no block entity or one of another type, the packet is silently
            // ignored; otherwise the values go to the setters exactly as received.
            if (blockEntity instanceof FarmingWorkstationBlockEntity farmingWorkstation) {
                farmingWorkstation.setWorkRangeLeft(packet.rangeLeft);
                farmingWorkstation.setWorkRangeRight(packet.rangeRight);
                farmingWorkstation.setWorkRangeUp(packet.rangeUp);
                farmingWorkstation.setShowRange(packet.showRange);
            }
        });
    }
}
