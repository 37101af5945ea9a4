// Stand-in for net.minecraft.world.level.StructureManager: structure starts of a level (none are generated here).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;
    private final WorldOptions worldOptions;

    public StructureManager(LevelAccessor level, WorldOptions worldOptions, Object structureCheck) {
        this.level = level; this.worldOptions = worldOptions;
    }

    public boolean shouldGenerateStructures() { return worldOptions != null && worldOptions.generateStructures(); }

    /**
     * Always the invalid start in this stub, whereas Minecraft looks up the structure's starts at
     * pos.
     */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) { return StructureStart.INVALID_START; }

}
