// Stand-in for net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: an inert value holder (nothing is sent over a wire).
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.network.protocol.Packet;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final SectionPos sectionPos;
    private final short[] positions;
    private final LevelChunkSection section;

    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
        this.sectionPos = sectionPos;
        this.positions = positions.toShortArray();
        this.section = section;
    }

    public SectionPos getSectionPos() { return sectionPos; }
    public short[] getPositions() { return positions; }
    public LevelChunkSection getSection() { return section; }
}
