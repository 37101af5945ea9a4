// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; its packets go to the client of a game that also plays one, else nowhere.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private double firstGoodX, firstGoodY, firstGoodZ;
    private double lastGoodX, lastGoodY, lastGoodZ;
    private net.minecraft.world.phys.Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    /** The client at the other end (in a game that also plays the client, set when it logs in), or null. */
    public java.util.function.Consumer<Packet<?>> client;

    public void send(Packet<?> packet) { if (client != null) client.accept(packet); }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) { }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
    }
}
