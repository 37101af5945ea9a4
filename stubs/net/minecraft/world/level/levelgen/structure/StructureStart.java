// Stand-in for net.minecraft.world.level.levelgen.structure.StructureStart: a placed structure: its pieces and their bounds.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.pieceContainer = pieces;
    }

    /**
     * Ignores the tag and always returns INVALID_START, while vanilla rebuilds the start and its
     * pieces from the saved tag.
     */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) { return INVALID_START; }

    public BoundingBox getBoundingBox() {
        BoundingBox box = pieceContainer.calculateBoundingBox();
        // With no pieces this falls back to a flat chunk-wide box, where vanilla throws
        // IllegalStateException.
        return box == null ? new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(), chunkPos.getMaxBlockX(), 0, chunkPos.getMaxBlockZ()) : box;
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos pos) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) { tag.putString("id", "INVALID"); return tag; }
        tag.putInt("ChunkX", pos.x);
        tag.putInt("ChunkZ", pos.z);
        tag.putInt("references", references);
        return tag;
    }

    public boolean isValid() { return !pieceContainer.isEmpty(); }

    public ChunkPos getChunkPos() { return chunkPos; }

    public Structure getStructure() { return structure; }

    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }
}
