// Stand-in for net.minecraft.world.level.block.state.properties.Property: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
}
