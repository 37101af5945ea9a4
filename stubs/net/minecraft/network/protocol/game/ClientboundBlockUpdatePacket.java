// Stand-in for net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket: (one block position and its new state).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the position and state in memory only; the public packet also has a stream codec.
 */
public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) { this.pos = pos; this.blockState = blockState; }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return blockState; }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleBlockUpdate(this); }
}
