// Stand-in for net.minecraft.world.entity.projectile.Projectile: the host type the mod compiles and runs against.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public abstract class Projectile extends Entity {
}
