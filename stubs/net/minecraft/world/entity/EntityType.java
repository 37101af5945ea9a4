// Stand-in for net.minecraft.world.entity.EntityType: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
