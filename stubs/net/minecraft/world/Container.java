// Stand-in for net.minecraft.world.Container: the host type the mod compiles and runs against.
package net.minecraft.world;

public interface Container {
}
