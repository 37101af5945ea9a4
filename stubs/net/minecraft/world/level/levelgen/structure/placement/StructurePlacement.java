// Stand-in for net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: where a structure set may start (nowhere here).
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public abstract class StructurePlacement {
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) { return false; }
}
