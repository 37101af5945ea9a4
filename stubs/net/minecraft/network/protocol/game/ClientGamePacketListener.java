// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener: the host type the mod compiles and runs against.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
