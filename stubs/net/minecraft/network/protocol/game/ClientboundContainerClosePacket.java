// Stand-in for net.minecraft.network.protocol.game.ClientboundContainerClosePacket: the server closed the player's menu, so the client closes its screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    /** The client closes whatever menu it shows, so the closed menu's id is not kept. */
    public ClientboundContainerClosePacket(int containerId) { }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleContainerClose(this); }
}
