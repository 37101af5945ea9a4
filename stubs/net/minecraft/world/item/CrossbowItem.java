// Stand-in for net.minecraft.world.item.CrossbowItem: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class CrossbowItem extends ProjectileWeaponItem {
}
