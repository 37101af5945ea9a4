// Stand-in for net.minecraft.world.entity.LivingEntity: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
