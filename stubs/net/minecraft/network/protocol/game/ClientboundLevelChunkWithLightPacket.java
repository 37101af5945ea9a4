// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: a chunk for the client, its data taken when the packet is made (no light data; nothing goes over a wire).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;
    private final ClientboundLevelChunkPacketData chunkData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this.chunk = chunk;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    public int getX() { return chunk.getPos().x; }

    public int getZ() { return chunk.getPos().z; }

    public ClientboundLevelChunkPacketData getChunkData() { return chunkData; }

    public LevelChunk getChunk() { return chunk; }
}
