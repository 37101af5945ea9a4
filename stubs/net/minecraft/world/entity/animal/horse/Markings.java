// Stand-in for net.minecraft.world.entity.animal.horse.Markings: the host type the mod compiles and runs against.
package net.minecraft.world.entity.animal.horse;

public enum Markings {
}
