/*
 * Turns the server side of freecam on or off when the client toggles it, carrying a single
 * boolean. Turning it on requires RtsFreecamServerConfig.canUse; a refused player is forced out of
 * freecam, sent the freecam settings again and shown a message. Enabling stores the player's
 * clamped position as the starting camera position and starts FreecamViewTracker. When the server
 * config enables puppets, it also creates a puppet. FreecamPositionPacket calls the public
 * disableServerFreecam as well.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.FreecamTrackingHelper;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.PuppetManager;

/**
 * Freecam数据包 - 用于同步自由视角状态
 */

public class FreecamTogglePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
                                                                                        "freecam_toggle_packet");
    private final boolean isEnabled;

    public FreecamTogglePacket(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public static void encode(FreecamTogglePacket packet, FriendlyByteBuf buf){
        buf.writeBoolean(packet.isEnabled);
    }

    public static FreecamTogglePacket decode(FriendlyByteBuf buf){
        boolean isEnabled = buf.readBoolean();
        return new FreecamTogglePacket(isEnabled);
    }

    public static void handle(FreecamTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() ->{
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    // 在服务端处理，开启或关闭自由视角并创建或移除假人
    public static void handlePacket(ServerPlayer player, FreecamTogglePacket packet){
        // This guard covers direct calls, since the method is public and can be reached without
        // going through handle.
        if (player == null || player.level().isClientSide()) {
            return;
        }

        if (packet.isEnabled) {
            if (!RtsFreecamServerConfig.canUse(player)) {
                rejectFreecam(player);
                return;
            }

            enableServerFreecam(player);
        } else {
            // A switch-off requested by the client passes keepTravel as true, which routes the
            // puppet through PuppetManager.exitFreecam.
            disableServerFreecam(player, true);
        }
    }

    private static void enableServerFreecam(ServerPlayer player) {
        // The camera starts at the player's own position, clamped to the allowed range.
        Vec3 initialPosition = FreecamTrackingHelper.clampToAllowedRange(player, player.position());
        FreecamStateManager.setPlayerFreecamState(player, true);
        FreecamStateManager.setPlayerFreecamPosition(player, initialPosition);
        FreecamViewTracker.enable(player, initialPosition);

        if (ServerModConfig.INSTANCE.isEnablePlayerPuppets()) {
            PuppetManager.createPuppetForPlayer(player);
        }
    }

    /**
     * Switch-offs forced by the server use this overload, which removes the player's puppet with
     * PuppetManager.removePuppetForPlayer instead of calling exitFreecam.
     */
    public static void disableServerFreecam(ServerPlayer player) {
        disableServerFreecam(player, false);
    }

    private static void disableServerFreecam(ServerPlayer player, boolean keepTravel) {
        FreecamStateManager.setPlayerFreecamState(player, false);
        if (keepTravel) {
            PuppetManager.exitFreecam(player);
        } else {
            PuppetManager.removePuppetForPlayer(player);
        }
        // The state flag is cleared first, and entity tracking is refreshed last, after the view
        // tracker has been disabled.
        FreecamViewTracker.disable(player);
        FreecamViewTracker.refreshEntityTracking(player);
    }

    private static void rejectFreecam(ServerPlayer player) {
        disableServerFreecam(player);
        // The settings are sent again so the client gets the current permission along with the
        // refusal; the message is shown in the action bar.
        ServerPacketHandler.sendFreecamSettingsSync(player);
        player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.restrictedByServer"), true);
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
