// Stand-in for net.minecraft.world.level.material.FluidState: the host type the mod compiles and runs against.
package net.minecraft.world.level.material;

public class FluidState {
}
