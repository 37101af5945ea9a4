// Stand-in for net.minecraft.world.level.block.state.properties.DoubleBlockHalf: upper or lower half of a two-block-tall block.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER;

    public String getSerializedName() { return this == UPPER ? "upper" : "lower"; }

    @Override public String toString() { return getSerializedName(); }
}
