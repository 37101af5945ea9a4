// Stand-in for net.minecraft.network.protocol.game.ServerboundMovePlayerPacket: the host type the mod compiles and runs against.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<Object> {
}
