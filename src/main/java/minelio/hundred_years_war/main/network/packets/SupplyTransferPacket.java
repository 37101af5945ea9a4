/*
 * Supply point screen transfer: move an amount of supply between the player's own supply and the
 * supply point, into the point when depositing and out of it otherwise. The amount must be a
 * positive finite number and the player must be allowed to use the point and stand near it. What
 * moves is capped by what the giving side holds and the room the receiving side has.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

public class SupplyTransferPacket {
    private final BlockPos blockPos;
    private final double amount;
    private final boolean isDeposit;

    public SupplyTransferPacket(BlockPos blockPos, double amount, boolean isDeposit) {
        this.blockPos = blockPos;
        this.amount = amount;
        this.isDeposit = isDeposit;
    }

    public static void encode(SupplyTransferPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        buf.writeDouble(packet.amount);
        buf.writeBoolean(packet.isDeposit);
    }

    public static SupplyTransferPacket decode(FriendlyByteBuf buf) {
        return new SupplyTransferPacket(buf.readBlockPos(), buf.readDouble(), buf.readBoolean());
    }

    public static void handle(SupplyTransferPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, SupplyTransferPacket packet) {
        if (!Double.isFinite(packet.amount) || packet.amount <= 0) {
            return;
        }
        if (!(player.level().getBlockEntity(packet.blockPos) instanceof SupplyPointBlockEntity supplyPoint)
                || !supplyPoint.stillValid(player) || !supplyPoint.canPlayerAccess(player)) {
            return;
        }
        SupplyManager.SupplySource playerSupply = SupplyManager.getSupplySource(player.getUUID());
        if (playerSupply == null) {
            return;
        }
        double playerValue = playerSupply.getSupplyValue();
        if (packet.isDeposit) {
            double room = supplyPoint.getMaxStoredSupply() - supplyPoint.getStoredSupply();
            double moved = Math.min(packet.amount, Math.min(playerValue, room));
            if (moved <= 0) {
                return;
            }
            playerSupply.setSupplyValue(playerValue - moved);
            supplyPoint.depositSupply(moved);
        } else {
            double room = playerSupply.getMaxSupply() - playerValue;
            double wanted = Math.min(packet.amount, room);
            if (wanted <= 0) {
                return;
            }
            double moved = supplyPoint.withdrawSupply(wanted);
            playerSupply.setSupplyValue(playerValue + moved);
        }
    }
}
