// Stand-in for net.minecraft.world.level.material.Fluids: the host type the mod compiles and runs against.
package net.minecraft.world.level.material;

public class Fluids {
}
