// Stand-in for net.minecraft.world.level.material.Fluid: a fluid type (empty, water, lava) with its source and flowing states.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final Set<TagKey<Fluid>> tags = new HashSet<>();
    private final boolean source;
    private final Supplier<Fluid> sourceFluid;
    private final Supplier<Fluid> flowingFluid;
    private final Supplier<BlockState> legacyBlock;
    private final FluidState defaultState;

    public Fluid(boolean source, Supplier<Fluid> sourceFluid, Supplier<Fluid> flowingFluid, Supplier<BlockState> legacyBlock) {
        this.source = source; this.sourceFluid = sourceFluid; this.flowingFluid = flowingFluid; this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this, source ? 8 : 0);
    }

    @SafeVarargs
    final Fluid tagged(TagKey<Fluid>... keys) { tags.addAll(java.util.List.of(keys)); return this; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    public final FluidState defaultFluidState() { return defaultState; }

    public boolean isSource(FluidState state) { return source; }

    public Fluid getSource() { return sourceFluid.get(); }

    public Fluid getFlowing() { return flowingFluid.get(); }

    /**
     * Ignores falling, which vanilla stores in the fluid state's FALLING property.
     */
    public FluidState getSource(boolean falling) { return getSource().defaultFluidState(); }

    /**
     * Also ignores falling, unlike vanilla.
     */
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount); }

    public boolean isSame(Fluid other) { return other != null && (other == this || other.getSource() == getSource()); }

    /**
     * Always the block's default state; vanilla sets the block's level from the fluid amount.
     */
    public BlockState createLegacyBlock(FluidState state) { return legacyBlock.get(); }

    public int getAmount(FluidState state) { return state.getAmount(); }

    public float getOwnHeight(FluidState state) { return state.getAmount() / 9.0F; }

    /** Ticks between flow updates: 5 for water, 30 for lava (vanilla overworld values). */
    public int getTickDelay(net.minecraft.world.level.LevelReader level) { return is(net.minecraft.tags.FluidTags.LAVA) ? 30 : 5; }

    public boolean isEmpty() { return this == Fluids.EMPTY; }
}
