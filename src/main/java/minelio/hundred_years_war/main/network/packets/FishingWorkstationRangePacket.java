/*
 * Carries a fishing workstation's left, right, up and down work range plus a show-range flag from
 * a client to the server, and writes them into the block entity at the given position. encode and
 * decode handle the fields in one fixed order, with rangeDown placed between rangeUp and the flag.
 * handle pulls the sending player from the network context and hands the packet to handlePacket,
 * which queues a task on the server executor. That task applies nothing unless the player may
 * build and is within 8 blocks of the block's centre.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 钓鱼工作站范围更新网络包
 */
public class FishingWorkstationRangePacket {
    /**
     * Identifier for this packet in the hundred_years_war namespace.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "fishing_workstation_range");
    
    private final BlockPos pos;
    private final int rangeLeft;
    private final int rangeRight;
    private final int rangeUp;
    private final int rangeDown;
    private final boolean showRange;
    
    public FishingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, int rangeDown, boolean showRange) {
        this.pos = pos;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
        this.rangeUp = rangeUp;
        this.rangeDown = rangeDown;
        this.showRange = showRange;
    }
    
    /**
     * Layout: block position, four 4-byte ints (left, right, up, down), then the flag.
     */
    public static void encode(FishingWorkstationRangePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        buf.writeInt(packet.rangeLeft);
        buf.writeInt(packet.rangeRight);
        buf.writeInt(packet.rangeUp);
        buf.writeInt(packet.rangeDown);
        buf.writeBoolean(packet.showRange);
    }
    
    public static FishingWorkstationRangePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int rangeLeft = buf.readInt();
        int rangeRight = buf.readInt();
        int rangeUp = buf.readInt();
        int rangeDown = buf.readInt(); // 注意读取顺序必须跟写入一致
        boolean showRange = buf.readBoolean();
        return new FishingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, rangeDown, showRange);
    }
    
    /**
     * Work goes through enqueueWork while the packet is marked handled immediately; a missing
     * sender skips the update.
     */
    public static void handle(FishingWorkstationRangePacket packet, Supplier<minelio.hundred_years_war.main.network.PacketContext> ctx) {
        minelio.hundred_years_war.main.network.PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
    
    public static void handlePacket(ServerPlayer player, FishingWorkstationRangePacket packet) {
        // The checks and writes are scheduled on the server executor, so they touch the level from
        // the server thread.
        player.server.execute(() -> {
            // A player without build permission cannot alter the range.
            if (!player.mayBuild()) {
                return;
            }
            
            // Squared distance to the block centre; the 64.0 limit equals 8 squared, e.g. a player
            // 7 blocks away (49) passes while one 9 blocks away (81) is refused.
            double distanceSq = player.distanceToSqr(
                packet.pos.getX() + 0.5,
                packet.pos.getY() + 0.5,
                packet.pos.getZ() + 0.5
            );
            if (distanceSq > 64.0) {
                return;
            }
            
            BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
            // A missing block entity or one of another type leaves the packet without effect; the
            // five values reach the setters unchanged.
            if (blockEntity instanceof FishingWorkstationBlockEntity fishingWorkstation) {
                fishingWorkstation.setWorkRangeLeft(packet.rangeLeft);
                fishingWorkstation.setWorkRangeRight(packet.rangeRight);
                fishingWorkstation.setWorkRangeUp(packet.rangeUp);
                fishingWorkstation.setWorkRangeDown(packet.rangeDown);
                fishingWorkstation.setShowRange(packet.showRange);
            }
        });
    }
}
