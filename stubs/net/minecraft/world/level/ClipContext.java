// Stand-in for net.minecraft.world.level.ClipContext: a ray from one point to another with the block and fluid shape modes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, net.minecraft.world.phys.shapes.CollisionContext collisionContext) {
        this(from, to, block, fluid, collisionContext instanceof net.minecraft.world.phys.shapes.EntityCollisionContext ec ? ec.getEntity() : null);
    }

    public Vec3 getTo() { return to; }

    public Vec3 getFrom() { return from; }

    public Entity getEntity() { return entity; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return block.get(state, level, pos); }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid.canPick(state) ? state.getShape(level, pos) : Shapes.empty();
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING;

        public VoxelShape get(BlockState state, BlockGetter level, BlockPos pos) {
            // OUTLINE and VISUAL both give the outline shape here, and the other two give the
            // collision shape without any entity context. Minecraft's VISUAL uses the visual
            // shape, and its FALLDAMAGE_RESETTING uses a full or empty cube chosen by block tag.
            return this == OUTLINE || this == VISUAL ? state.getShape(level, pos) : state.getCollisionShape(level, pos);
        }
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(net.minecraft.tags.FluidTags.WATER);
            };
        }
    }
}
