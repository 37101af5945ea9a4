// Stand-in for net.minecraft.world.entity.projectile.Arrow: the host type the mod compiles and runs against.
package net.minecraft.world.entity.projectile;

public class Arrow extends AbstractArrow {
}
