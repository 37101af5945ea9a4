// Stand-in for net.minecraft.world.ContainerHelper: the host type the mod compiles and runs against.
package net.minecraft.world;

public class ContainerHelper {
}
