// Stand-in for net.minecraft.world.phys.shapes.BooleanOp: the host type the mod compiles and runs against.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
}
