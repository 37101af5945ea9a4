// Stand-in for net.minecraft.world.item.ProjectileWeaponItem: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
}
