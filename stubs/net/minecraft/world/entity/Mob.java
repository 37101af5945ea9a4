// Stand-in for net.minecraft.world.entity.Mob: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public abstract class Mob extends LivingEntity {
}
