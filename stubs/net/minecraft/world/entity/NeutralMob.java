// Stand-in for net.minecraft.world.entity.NeutralMob: the host type the mod compiles and runs against.
package net.minecraft.world.entity;

public interface NeutralMob {
}
