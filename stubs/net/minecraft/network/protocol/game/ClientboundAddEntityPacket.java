// Stand-in for net.minecraft.network.protocol.game.ClientboundAddEntityPacket: an inert packet type (only named in client mixin signatures).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
}
