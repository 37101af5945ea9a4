// Stand-in for net.minecraft.world.entity.MobCategory: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public enum MobCategory {
}
