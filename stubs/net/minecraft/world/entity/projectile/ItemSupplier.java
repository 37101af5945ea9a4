// Stand-in for net.minecraft.world.entity.projectile.ItemSupplier: the host type the mod compiles and runs against.
package net.minecraft.world.entity.projectile;

public interface ItemSupplier {
}
