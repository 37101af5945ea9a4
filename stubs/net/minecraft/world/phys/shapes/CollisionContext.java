// Stand-in for net.minecraft.world.phys.shapes.CollisionContext: the host type the mod compiles and runs against.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
