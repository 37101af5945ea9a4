// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; what is sent to it goes to the in-process client's listener when this process plays the client, else nowhere.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    /** The client end of the single-player game's in-process connection; null when no client plays here. */
    public ClientGamePacketListener client;
    private double firstGoodX, firstGoodY, firstGoodZ;
    private double lastGoodX, lastGoodY, lastGoodZ;
    private net.minecraft.world.phys.Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    /** A failure of the client's handling is reported and leaves the server running, as a real client's would. */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        try {
            if (client != null) ((Packet<ClientGamePacketListener>) packet).handle(client);
        } catch (RuntimeException e) {
            System.out.println("[start] client-side handling of " + packet.getClass().getSimpleName() + " failed: " + e);
        }
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) { }

    /** The set-carried-item packet's slot: a main-hand use stops at once when the slot changes, then the player holds that slot. */
    public void handleSetCarriedItem(int slot) {
        if (player.getInventory().selected != slot && player.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND) player.stopUsingItem();
        player.getInventory().selected = slot;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
    }
}
