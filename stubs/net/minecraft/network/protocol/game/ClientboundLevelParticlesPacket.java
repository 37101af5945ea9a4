// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket: the host type the mod compiles and runs against.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundLevelParticlesPacket implements Packet<ClientGamePacketListener> {
}
