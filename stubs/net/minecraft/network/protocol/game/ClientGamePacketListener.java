// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener: the client side of the play protocol.
package net.minecraft.network.protocol.game;

/**
 * Just eight handlers and no parent listener interface here, unlike the public listener.
 */
public interface ClientGamePacketListener {
    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleChunkBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet);

    void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet);

    void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);
}
