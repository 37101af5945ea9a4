// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: a whole chunk sent to the client (its light is not sent: the stand-in has none).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;

    /**
     * Light engine and bit sets are ignored; the real packet builds light data from them.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleLevelChunkWithLight(this); }

    public int getX() { return x; }
    public int getZ() { return z; }
    public ClientboundLevelChunkPacketData getChunkData() { return chunkData; }
}
