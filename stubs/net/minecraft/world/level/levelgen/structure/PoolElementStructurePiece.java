// Stand-in for net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a jigsaw piece placed from a pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/**
 * Pieces here keep no ground level delta or junctions, which vanilla pieces carry.
 */
public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;
    protected final Rotation rotation;

    public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, Rotation rotation, BoundingBox box) {
        super(0, box);
        this.element = element; this.position = position; this.rotation = rotation;
    }

    public StructurePoolElement getElement() { return element; }

    public BlockPos getPosition() { return position; }

    public Rotation getRotation() { return rotation; }
}
