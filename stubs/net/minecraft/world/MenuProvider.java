// Stand-in for net.minecraft.world.MenuProvider: the host type the mod compiles and runs against.
package net.minecraft.world;

public interface MenuProvider {
}
