// Stand-in for net.minecraft.world.level.chunk.ChunkGeneratorStructureState: structure placement state of a generator (no structure sets here).
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    public static final ChunkGeneratorStructureState EMPTY = new ChunkGeneratorStructureState();

    public List<Holder<StructureSet>> possibleStructureSets() { return List.of(); }

}
