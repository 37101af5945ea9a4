// Stand-in for net.minecraft.world.phys.shapes.ArrayVoxelShape: the concrete box-list shape.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class ArrayVoxelShape extends VoxelShape {
    ArrayVoxelShape(List<AABB> boxes) { super(boxes); }
}
