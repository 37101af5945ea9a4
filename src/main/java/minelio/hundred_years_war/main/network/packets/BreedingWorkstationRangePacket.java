/*
 * Applies work-area settings sent by a client to a breeding workstation block entity. The packet
 * carries the block position, left, right and up ranges, a show-range flag and an animal cap.
 * handle queues the work, and for a known sender handlePacket posts a further task to the server.
 * That task checks that the player may build, stands near the block and that the block entity is a
 * breeding workstation before writing the values.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

public class BreedingWorkstationRangePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "ranch_workstation_range");

    private final BlockPos pos;
    private final int rangeLeft;
    private final int rangeRight;
    private final int rangeUp;
    private final boolean showRange;
    private final int maxAnimals;

    public BreedingWorkstationRangePacket(BlockPos pos, int rangeLeft, int rangeRight, int rangeUp, boolean showRange, int maxAnimals) {
        this.pos = pos;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
        this.rangeUp = rangeUp;
        this.showRange = showRange;
        this.maxAnimals = maxAnimals;
    }

    /**
     * Field order here must match decode: position, the three range ints, the flag, then the cap;
     * a change on one side alone shifts every later read.
     */
    public static void encode(BreedingWorkstationRangePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        buf.writeInt(packet.rangeLeft);
        buf.writeInt(packet.rangeRight);
        buf.writeInt(packet.rangeUp);
        buf.writeBoolean(packet.showRange);
        buf.writeInt(packet.maxAnimals);
    }

    public static BreedingWorkstationRangePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int rangeLeft = buf.readInt();
        int rangeRight = buf.readInt();
        int rangeUp = buf.readInt();
        boolean showRange = buf.readBoolean();
        int maxAnimals = buf.readInt();
        return new BreedingWorkstationRangePacket(pos, rangeLeft, rangeRight, rangeUp, showRange, maxAnimals);
    }

    public static void handle(BreedingWorkstationRangePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, BreedingWorkstationRangePacket packet) {
        // The checks and writes run in a task handed to the server's executor, so they happen on
        // the server thread after the enqueued work that posts them.
        player.server.execute(() -> {
            if (!player.mayBuild()) {
                return;
            }

            // Distance is measured to the block's centre, offset by 0.5 on each axis, and compared
            // squared. The limit 64.0 allows 8 blocks: a player 8 blocks away (64.0) passes, and
            // one 8.1 blocks away (65.61) is ignored.
            double distanceSq = player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5);
            if (distanceSq > 64.0) {
                return;
            }

            BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
            // Any other block entity, or none, at the position leaves the packet without effect.
            // The values are written as received, with no clamping in this method.
            if (blockEntity instanceof BreedingWorkstationBlockEntity ranchWorkstation) {
                ranchWorkstation.setWorkRangeLeft(packet.rangeLeft);
                ranchWorkstation.setWorkRangeRight(packet.rangeRight);
                ranchWorkstation.setWorkRangeUp(packet.rangeUp);
                ranchWorkstation.setShowRange(packet.showRange);
                ranchWorkstation.setMaxAnimals(packet.maxAnimals);
            }
        });
    }
}
