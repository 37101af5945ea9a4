// Stand-in for net.minecraft.network.protocol.game.ClientboundLightUpdatePacket: an inert value holder (nothing is sent over a wire).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.network.protocol.Packet;

public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x, z;

    /**
     * Engine and bit sets are ignored; the real packet reads them.
     */
    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this.x = pos.x;
        this.z = pos.z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
}
