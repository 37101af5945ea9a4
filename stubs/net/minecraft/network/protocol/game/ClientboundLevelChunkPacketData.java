// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: the host type the mod compiles and runs against.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
}
