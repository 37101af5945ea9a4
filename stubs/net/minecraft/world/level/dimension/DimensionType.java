// Stand-in for net.minecraft.world.level.dimension.DimensionType: the host type the mod compiles and runs against.
package net.minecraft.world.level.dimension;

public record DimensionType() {
}
