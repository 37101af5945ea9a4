// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil: the host type the mod compiles and runs against.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
