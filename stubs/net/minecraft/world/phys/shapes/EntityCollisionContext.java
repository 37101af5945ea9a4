// Stand-in for net.minecraft.world.phys.shapes.EntityCollisionContext: the collision context of one entity (or none).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;

public class EntityCollisionContext implements CollisionContext {
    /**
     * The empty context's isAbove is always false here, since no height exceeds its bottom,
     * whereas vanilla's empty context returns the canAscend argument.
     */
    protected static final CollisionContext EMPTY = new EntityCollisionContext(false, -Double.MAX_VALUE, null);
    private final boolean descending;
    private final double entityBottom;
    private final Entity entity;

    protected EntityCollisionContext(boolean descending, double entityBottom, Entity entity) {
        this.descending = descending; this.entityBottom = entityBottom; this.entity = entity;
    }
    @Deprecated
    protected EntityCollisionContext(Entity entity) { this(entity.isShiftKeyDown(), entity.getY(), entity); }

    public Entity getEntity() { return entity; }
    @Override public boolean isDescending() { return descending; }
    @Override public boolean canStandOnFluid(FluidState above, FluidState fluid) {
        return entity instanceof LivingEntity living && living.canStandOnFluid(fluid) && !above.getType().isSame(fluid.getType());
    }
    @Override public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        return entityBottom > pos.getY() + shape.max(Direction.Axis.Y) - 1.0E-5F;
    }
}
