// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket: an inert packet type (only named in client mixin signatures).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
}
