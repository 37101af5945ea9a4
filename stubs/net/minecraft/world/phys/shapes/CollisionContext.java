// Stand-in for net.minecraft.world.phys.shapes.CollisionContext: who is colliding (shapes may depend on it).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    /**
     * Null gives the empty context here, whereas vanilla throws on null.
     */
    static CollisionContext of(Entity entity) { return entity == null ? empty() : new EntityCollisionContext(entity); }

    boolean isDescending();
    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);
    boolean canStandOnFluid(FluidState above, FluidState fluid);
}
