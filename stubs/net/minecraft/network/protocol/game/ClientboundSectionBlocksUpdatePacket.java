// Stand-in for net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: (changed positions of one section and their new states).
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final SectionPos sectionPos;
    private final short[] positions;
    private final BlockState[] states;

    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
        this.sectionPos = sectionPos;
        this.positions = positions.toShortArray();
        this.states = new BlockState[this.positions.length];
        for (int i = 0; i < this.positions.length; i++) {
            short p = this.positions[i];
            this.states[i] = section.getBlockState(SectionPos.sectionRelativeX(p), SectionPos.sectionRelativeY(p), SectionPos.sectionRelativeZ(p));
        }
    }

    public void runUpdates(BiConsumer<BlockPos, BlockState> consumer) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < positions.length; i++) {
            short p = positions[i];
            pos.set(sectionPos.relativeToBlockX(p), sectionPos.relativeToBlockY(p), sectionPos.relativeToBlockZ(p));
            consumer.accept(pos, states[i]);
        }
    }

    @Override
    public void handle(ClientGamePacketListener handler) { handler.handleChunkBlocksUpdate(this); }
}
