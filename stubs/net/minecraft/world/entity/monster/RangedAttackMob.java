// Stand-in for net.minecraft.world.entity.monster.RangedAttackMob: the host type the mod compiles and runs against.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
