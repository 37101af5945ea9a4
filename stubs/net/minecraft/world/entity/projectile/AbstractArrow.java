// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow: the host type the mod compiles and runs against.
package net.minecraft.world.entity.projectile;

public abstract class AbstractArrow extends Projectile {
}
