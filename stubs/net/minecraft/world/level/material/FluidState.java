// Stand-in for net.minecraft.world.level.material.FluidState: a fluid with its amount (8 for a source, 0 for empty).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) { this.fluid = fluid; this.amount = amount; }

    public Fluid getType() { return fluid; }

    public int getAmount() { return amount; }

    public boolean isSource() { return fluid.isSource(this); }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(Holder<Fluid> holder) { return holder.value() == fluid; }

    public float getOwnHeight() { return fluid.getOwnHeight(this); }

    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Shapes.empty();
        float h = getHeight(level, pos);
        return h >= 1.0F ? Shapes.block() : Shapes.box(0.0, 0.0, 0.0, 1.0, h, 1.0);
    }

    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(this); }

    /**
     * Always false here, while vanilla lava ticks randomly to spread fire.
     */
    public boolean isRandomlyTicking() { return false; }

    @Override public boolean equals(Object o) { return this == o || o instanceof FluidState f && f.fluid == fluid && f.amount == amount; }

    @Override public int hashCode() { return fluid.hashCode() * 31 + amount; }

    @Override public String toString() { return "FluidState{" + Fluids.nameOf(fluid) + ", amount=" + amount + "}"; }
}
