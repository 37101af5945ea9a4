// Stand-in for net.minecraft.world.phys.shapes.EntityCollisionContext: the host type the mod compiles and runs against.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements CollisionContext {
}
