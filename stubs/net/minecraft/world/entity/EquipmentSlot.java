// Stand-in for net.minecraft.world.entity.EquipmentSlot: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public enum EquipmentSlot {
}
