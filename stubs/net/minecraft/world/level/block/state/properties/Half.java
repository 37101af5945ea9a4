// Stand-in for net.minecraft.world.level.block.state.properties.Half: top or bottom half (stairs, trapdoors).
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM;

    @Override public String toString() { return this == TOP ? "top" : "bottom"; }
}
