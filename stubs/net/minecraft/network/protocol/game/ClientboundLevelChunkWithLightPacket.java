// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: an inert value holder (nothing is sent over a wire).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() { return chunk; }
}
