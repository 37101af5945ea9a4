// Stand-in for net.minecraft.world.phys.shapes.Shapes: the host type the mod compiles and runs against.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
