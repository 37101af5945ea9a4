// Stand-in for net.minecraft.world.level.levelgen.structure.StructurePiece: one piece of a structure with its bounds.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Direction;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected int genDepth;
    private Direction orientation;

    protected StructurePiece(int genDepth, BoundingBox boundingBox) { this.genDepth = genDepth; this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }

    public int getGenDepth() { return genDepth; }

    public void move(int dx, int dy, int dz) { boundingBox.move(dx, dy, dz); }
}
