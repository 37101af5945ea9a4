// Stand-in for net.minecraft.tags.FluidTags: the host type the mod compiles and runs against.
package net.minecraft.tags;

public class FluidTags {
}
