// Stand-in for net.minecraft.world.entity.projectile.ThrowableItemProjectile: the host type the mod compiles and runs against.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableItemProjectile extends Projectile implements ItemSupplier {
}
