/*
 * Carries the client's free camera position to the server, which keeps its own copy while the
 * player is in freecam. The position is sent as three doubles in x, y, z order. handlePacket drops
 * the update for players not in freecam, and turns freecam off through
 * FreecamTogglePacket.disableServerFreecam when the server config no longer allows it. Otherwise
 * it clamps the position with FreecamTrackingHelper, stores it and updates FreecamViewTracker.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.FreecamTrackingHelper;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * 用于从客户端到服务端同步自由视角位置的数据包
 */
public class FreecamPositionPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "freecam_position");

    private final Vec3 position;

    public FreecamPositionPacket(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public static void encode(FreecamPositionPacket packet, FriendlyByteBuf buf) {
        buf.writeDouble(packet.position.x);
        buf.writeDouble(packet.position.y);
        buf.writeDouble(packet.position.z);
    }

    public static FreecamPositionPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        return new FreecamPositionPacket(new Vec3(x, y, z));
    }

    private static void handlePacket(ServerPlayer player, FreecamPositionPacket packet) {
        if (player == null || player.level().isClientSide()) {
            return;
        }

        // A player who lost permission while in freecam is switched out here, so a refused
        // position update also ends the session; for a player not in freecam the update is only
        // dropped.
        if (!RtsFreecamServerConfig.canUse(player)) {
            if (FreecamStateManager.isPlayerInFreecam(player)) {
                FreecamTogglePacket.disableServerFreecam(player);
            }
            return;
        }

        if (!FreecamStateManager.isPlayerInFreecam(player)) {
            return;
        }

        // The clamped value, not the one sent, is what gets stored and tracked.
        Vec3 clampedPosition = FreecamTrackingHelper.clampToAllowedRange(player, packet.getPosition());
        Vec3 previousPosition = FreecamStateManager.getPlayerFreecamPosition(player);
        FreecamStateManager.setPlayerFreecamPosition(player, clampedPosition);
        FreecamViewTracker.update(player, clampedPosition);

        // Entity tracking is refreshed only for the first stored position or for a move of more
        // than 0.01 blocks, because 1.0e-4 is compared against the squared distance.
        if (previousPosition == null || previousPosition.distanceToSqr(clampedPosition) > 1.0e-4D) {
            FreecamViewTracker.refreshEntityTracking(player);
        }
    }

    public static void handle(FreecamPositionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
