// Stand-in for net.minecraft.world.item.AnimalArmorItem: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class AnimalArmorItem extends ArmorItem {
}
