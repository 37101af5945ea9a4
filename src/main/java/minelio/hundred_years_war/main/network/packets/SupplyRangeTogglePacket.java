/*
 * Range screen of a supply point: the supply range (clamped by the block entity) and whether it is
 * drawn. The player must be allowed to use the point and stand near it.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

/**
 * Server-bound packet from the range screen; the server applies it only after checking the sender
 * against the block entity.
 */
public class SupplyRangeTogglePacket {
    private final BlockPos blockPos;
    private final int supplyRange;
    private final boolean showRange;

    public SupplyRangeTogglePacket(BlockPos blockPos, int supplyRange, boolean showRange) {
        this.blockPos = blockPos;
        this.supplyRange = supplyRange;
        this.showRange = showRange;
    }

    public static void encode(SupplyRangeTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        // The range is sent as a fixed 4-byte int, with no limits applied on either side of the
        // wire.
        buf.writeInt(packet.supplyRange);
        buf.writeBoolean(packet.showRange);
    }

    public static SupplyRangeTogglePacket decode(FriendlyByteBuf buf) {
        return new SupplyRangeTogglePacket(buf.readBlockPos(), buf.readInt(), buf.readBoolean());
    }

    public static void handle(SupplyRangeTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Work queued without a sending player does nothing.
            if (player == null) {
                return;
            }
            // The position is looked up in the sender's current level; unless it holds a supply
            // point that passes both stillValid and canPlayerAccess for this player, nothing
            // changes.
            if (player.level().getBlockEntity(packet.blockPos) instanceof SupplyPointBlockEntity supplyPoint
                    && supplyPoint.stillValid(player) && supplyPoint.canPlayerAccess(player)) {
                // The range goes to the block entity unchanged, so any limit on it comes from
                // setSupplyRange; the display flag is set right after it.
                supplyPoint.setSupplyRange(packet.supplyRange);
                supplyPoint.setShowRange(packet.showRange);
            }
        });
        // Marked handled straight away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
